/*
 * Runs the show end to end through the admin commands: prepare, start with its countdown,
 * startnow, abort and the single-player test mode. Timing follows FAST_SHOW: a 30 second countdown
 * of 600 ticks, teleport and freeze with 5 seconds left and music with 3 left, then LAUNCH_TICK
 * ticks of titles before the first launch. Each step is checked by the lines the host prints, such
 * as teleports, titles, payloads and ability changes, and by the ShowController state.
 */
package de.melvoro.startshow;

import static de.melvoro.startshow.ShowHarness.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ShowFlowTest {
    @Test
    void prepareMakesEveryOnlinePlayerAParticipantWithoutMovingThem() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex", "Bob");
        // Prepare only registers participants and announces it; nobody is teleported before the
        // teleport lead.
        String printed = harness.run("/melvoro prepare");
        assertPrinted(printed, "[console] [Melvoro] Vorbereitung abgeschlossen.",
            "[chat -> Alex] [Melvoro] Die Startshow wurde vorbereitet.", "[chat -> Bob] [Melvoro] Die Startshow wurde vorbereitet.");
        assertFalse(printed.contains("[teleport]"));
        assertTrue(ShowController.isPrepared());
    }

    @Test
    void prepareIsRefusedWithoutPlayersWithTooFewPointsOrAnUnknownDimension() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW);
        assertPrinted(harness.run("/melvoro prepare"), "[console] (error) [Melvoro] Es ist kein Spieler online.");
        harness.run("join Alex", "join Bob", "join Carl");
        // Three online players need three points, and FAST_SHOW has only two.
        assertPrinted(harness.run("/melvoro prepare"), "(error) [Melvoro] Zu wenige Spawnpunkte: 2 gesetzt, aber 3 Spieler sind online.");
        // A point in a dimension the server has not loaded stops prepare, and no show becomes
        // active.
        harness = ShowHarness.reset("{\"spawnPoints\": [{\"dimension\": \"minecraft:moon\"}]}", "Alex");
        assertPrinted(harness.run("/melvoro prepare"), "(error) [Melvoro] Mindestens ein verwendeter Spawnpunkt verweist auf eine nicht geladene Dimension.");
        assertFalse(ShowController.isActive());
    }

    @Test
    void startRunsCountdownTeleportMusicTitlesLaunchAndFinish() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex", "Bob");
        // start prepares the show and begins the countdown at 00:30; a second start while it runs
        // is refused.
        assertPrinted(harness.run("/melvoro start"), "[actionbar -> Alex] SHOW BEGINNT IN 00:30", "[chat -> Bob] [Melvoro] Die Startshow wurde vorbereitet.");
        assertPrinted(harness.run("/melvoro start"), "(error) [Melvoro] Die Startshow konnte nicht gestartet werden oder ein Countdown läuft bereits.");
        // 501 ticks leave five seconds, the teleport lead. Players are moved to their points and
        // given mayfly, but no music payload goes out yet, because music comes at three seconds.
        String teleportLead = harness.tick(501);
        assertPrinted(teleportLead, "[actionbar -> Bob] SHOW BEGINNT IN 00:05", "[teleport] Alex -> minecraft:overworld 10.50 80.00 0.50",
            "[teleport] Bob -> minecraft:overworld -9.50 80.00 0.50", "[abilities] Alex mayfly=true flying=false");
        assertFalse(teleportLead.contains("[payload"));
        // Participants are frozen, so Bob is put back on his point on the very next tick.
        harness.run("move Bob 0.5 80 0.5");
        assertPrinted(harness.tick(1), "[teleport] Bob -> minecraft:overworld -9.50 80.00 0.50");
        // After 502 ticks, these 98 bring the count to 600 and pass the three-second mark at 540,
        // where music starts at volume 0.9.
        assertPrinted(harness.tick(98), "[payload -> Alex] MusicControlPayload[command=1, volume=0.9");
        // One more tick ends the countdown, LAUNCH_TICK ticks reach the first launch, and ten more
        // cover the glide delay of 4 and the boost hint.
        String show = harness.tick(1 + ShowHarness.LAUNCH_TICK + 10);
        assertPrinted(show, "[title -> Alex] MELVORO III", "[subtitle -> Bob] Eine neue Geschichte beginnt...",
            "[title -> Bob] Eine Zeile", "[title -> Alex] MACHT EUCH BEREIT", "[title -> Bob] 1", "[subtitle -> Alex] HEBT AB!",
            "[chat -> Bob] [Melvoro] Melvoro III hat begonnen. Viel Spaß!", "minecraft:firework_rocket=",
            "[payload -> Bob] MusicControlPayload[command=2, volume=0.0, fadeMillis=1000",
            "[chest] Alex: minecraft:elytra \"Melvoro Flug-Elytra\"", "[velocity] Bob (0.00, 4.55, 0.00)",
            "[glide] Alex starts gliding", "[actionbar -> Bob] Sneaken = BOOST (1x)");
        assertTrue(ShowController.isRunning());
        // 50 further ticks run past the final titles. After them the show is over and the freeze
        // no longer applies.
        harness.tick(50);
        assertFalse(ShowController.isActive());
        harness.run("move Bob 3 80 3");
        assertFalse(harness.tick(1).contains("[teleport]"));
    }

    @Test
    void startNowCancelsTheCountdownAndStartsTheTitlesAtOnce() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex", "Bob");
        harness.run("/melvoro start");
        harness.tick(40);
        // startnow skips the rest of the countdown: it clears the action bar, teleports at once
        // and starts the music, and the titles begin on the next tick.
        assertPrinted(harness.run("/melvoro startnow"), "[console] [Melvoro] Vorlauf übersprungen. Die Titel-Show startet sofort.",
            "[actionbar -> Alex] \n", "[teleport] Bob -> minecraft:overworld -9.50", "[payload -> Alex] MusicControlPayload[command=1");
        assertPrinted(harness.tick(1), "[title -> Alex] MELVORO III");
        assertFalse(harness.tick(40).contains("SHOW BEGINNT"));
        // With the title show already running, a second startnow is refused.
        assertPrinted(harness.run("/melvoro startnow"), "(error) [Melvoro] Die Startshow konnte nicht sofort gestartet werden.");
    }

    @Test
    void abortStopsShowAndMusicClearsTitlesAndRestoresChestAndFlight() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex", "Bob");
        harness.run("/melvoro startnow");
        harness.tick(ShowHarness.LAUNCH_TICK + 2);
        // Carl joins after the launches, yet abort still sends him the stop command along with the
        // participants.
        harness.run("join Carl");
        // Abort also blanks the titles, returns Alex's chest slot to empty and takes flight away.
        assertPrinted(harness.run("/melvoro abort"), "[payload -> Carl] MusicControlPayload[command=0",
            "[payload -> Alex] MusicControlPayload[command=0", "[title -> Bob] \n", "[chest] Alex: empty",
            "[abilities] Bob mayfly=false flying=false", "[chat -> Carl] [Melvoro] Die Startshow wurde von einem Admin abgebrochen.");
        assertFalse(ShowController.isActive());
        // No titles follow from the stopped show.
        assertFalse(harness.tick(20).contains("[title"));
        assertPrinted(harness.run("/melvoro abort"), "[console] (error) [Melvoro] Aktuell ist keine Startshow aktiv.");
    }

    @Test
    void testModeRunsTheShowForTheCallingPlayerAloneWhereTheyStand() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex", "Bob");
        // Test mode runs where the caller stands, so the show sound plays at this spot rather than
        // on a spawn point.
        harness.run("move Alex 2 64 3");
        String started = harness.run("Alex /melvoro test");
        assertPrinted(started, "[chat -> Alex] [Melvoro] Testmodus gestartet. Nur du siehst die Show.", "[payload -> Alex] MusicControlPayload[command=1");
        assertFalse(started.contains("[payload -> Bob]"));
        // While Alex's test runs, nobody else may start one.
        assertPrinted(harness.run("Bob /melvoro test"), "(error) [Melvoro] Test nicht möglich");
        String show = harness.tick(ShowHarness.LAUNCH_TICK + 5);
        assertPrinted(show, "[title -> Alex] MELVORO III", "[velocity] Alex (0.00, 4.55, 0.00)", "[sound @ minecraft:overworld 2.5 64.5 3.5]");
        assertFalse(show.contains("[title -> Bob]"));
        // Test mode leaves the chest slot alone, so no elytra is put on Alex.
        assertFalse(show.contains("[chest] Alex"));
    }

    @Test
    void testModeIsRefusedFromTheConsoleAndWhilePrepared() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex");
        // Test mode needs a player to run around, so the console is refused, and so is any test
        // while a show is prepared.
        assertPrinted(harness.run("/melvoro test"), "[console] (error) [Melvoro] Der Testmodus muss von einem Spieler gestartet werden.");
        harness.run("/melvoro prepare");
        assertPrinted(harness.run("Alex /melvoro test"), "(error) [Melvoro] Test nicht möglich, solange eine Show vorbereitet wird oder läuft.");
    }
}
