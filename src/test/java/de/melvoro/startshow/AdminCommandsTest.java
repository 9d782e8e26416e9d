/*
 * Drives the admin subcommands of /melvoro through the harness and checks both the printed replies
 * and the config they leave behind: spawn point add, list, remove and clear, setstage, the
 * countdown setters, reload and status. Each test starts from ShowHarness.reset, so the config
 * file is rewritten and the named players rejoin as ops before any command runs. A reply to a
 * player shows up as "[chat -> name]" and a reply to the console as "[console]". Refusals are
 * checked by their "(error)" text and by the config being left as it was.
 */
package de.melvoro.startshow;

import static de.melvoro.startshow.ShowHarness.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AdminCommandsTest {
    @Test
    void spawnPointsAreAddedWhereThePlayerStandsListedRemovedAndCleared() throws IOException {
        // Starting from an empty config, a freshly joined player stands at overworld 0.5 80 0.5,
        // which is what point #1 records; the move to the nether gives #2 those exact coordinates.
        ShowHarness harness = ShowHarness.reset("{}", "Alex");
        assertPrinted(harness.run("Alex /melvoro spawnpoint add"), "[chat -> Alex] [Melvoro] Spawnpunkt #1 gespeichert.");
        harness.run("move Alex 4 81 -2 minecraft:the_nether");
        assertPrinted(harness.run("Alex /melvoro spawnpoint add"), "Spawnpunkt #2 gespeichert. Insgesamt sind jetzt 2 Spawnpunkte gesetzt.");
        assertPrinted(harness.run("/melvoro spawnpoint list"), "[console] [Melvoro] Gesetzte Spawnpunkte: 2.",
            "#1: minecraft:overworld | X 0.50 Y 80.00 Z 0.50", "#2: minecraft:the_nether | X 4.00 Y 81.00 Z -2.00");
        // Ids are 1-based positions in the list, so removing #1 shifts the nether point to index
        // 0, as the next assert shows.
        assertPrinted(harness.run("/melvoro spawnpoint remove 1"), "[console] [Melvoro] Spawnpunkt #1 entfernt. Verbleibend: 1.");
        assertEquals("minecraft:the_nether", ShowConfig.get().spawnPoints.get(0).dimension);
        // Clear reports how many points it dropped, here the single one left, and the empty list
        // is read back from the file, not only from memory.
        assertPrinted(harness.run("/melvoro spawnpoint clear"), "[console] [Melvoro] Alle 1 Spawnpunkte wurden gelöscht.");
        assertTrue(ShowConfig.load().spawnPoints.isEmpty());
    }

    @Test
    void spawnPointChangesAreRefusedInTheAirFromTheConsoleForUnknownIdsAndDuringAShow() throws IOException {
        // FAST_SHOW brings two spawn points, which is why the unknown-id message reports 2 and why
        // the count is checked as unchanged at the end.
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex");
        harness.run("jump Alex");
        assertPrinted(harness.run("Alex /melvoro spawnpoint add"), "(error) [Melvoro] Stell dich zum Setzen eines Spawnpunkts");
        assertPrinted(harness.run("/melvoro spawnpoint add"), "[console] (error) [Melvoro] Dieser Befehl muss von einem Spieler");
        assertPrinted(harness.run("/melvoro spawnpoint remove 3"), "(error) [Melvoro] Spawnpunkt #3 existiert nicht. Aktuell gesetzt: 2.");
        // Zero never reaches the mod: the argument's lower bound of 1 rejects it with the parser's
        // own message.
        assertPrinted(harness.run("/melvoro spawnpoint remove 0"), "(error) Integer must not be less than 1, found 0");
        // Landing first takes the air check out of the way, so the three refusals that follow come
        // only from the prepared show.
        harness.run("land Alex", "/melvoro prepare");
        String locked = "Spawnpunkte können während einer vorbereiteten oder laufenden Show nicht geändert werden.";
        assertPrinted(harness.run("Alex /melvoro spawnpoint add"), locked);
        assertPrinted(harness.run("/melvoro spawnpoint remove 1"), locked);
        assertPrinted(harness.run("/melvoro spawnpoint clear"), locked);
        assertEquals(2, ShowConfig.get().spawnPoints.size());
    }

    @Test
    void stageIsSetWhereThePlayerStandsOnTheGround() throws IOException {
        ShowHarness harness = ShowHarness.reset("{}", "Alex");
        // The stage takes the exact position and dimension with no rounding, as the read-back 3.5,
        // 70 and -4.5 show.
        harness.run("move Alex 3.5 70 -4.5 minecraft:the_end");
        assertPrinted(harness.run("Alex /melvoro setstage"), "[chat -> Alex] [Melvoro] Stage-Mittelpunkt gespeichert.");
        ShowConfig.Stage stage = ShowConfig.load().stage;
        assertEquals("minecraft:the_end", stage.dimension);
        assertEquals(3.5D, stage.x);
        assertEquals(70.0D, stage.y);
        assertEquals(-4.5D, stage.z);
        // In the air the same command is refused, the same ground rule that spawn points follow.
        harness.run("jump Alex");
        assertPrinted(harness.run("Alex /melvoro setstage"), "(error) [Melvoro] Stell dich zum Setzen der Stage bitte auf einen festen Boden.");
        assertPrinted(harness.run("/melvoro setstage"), "[console] (error) [Melvoro] Dieser Befehl muss von einem Spieler");
    }

    @Test
    void countdownIsShownAndSetInMinutesSecondsOrTotalSeconds() throws IOException {
        // With an empty config the defaults apply: a 300 second lead, with music and teleport both
        // at 15 seconds left.
        ShowHarness harness = ShowHarness.reset("{}");
        assertPrinted(harness.run("/melvoro countdown"),
            "Vorlauf-Countdown: 05:00. Musik startet bei 00:15, Teleport und Freeze bei 00:15 Restzeit.");
        // set takes minutes and seconds, so 2 30 is 2 × 60 + 30 = 150 seconds; a single number
        // counts whole minutes, while seconds takes the total directly.
        assertPrinted(harness.run("/melvoro countdown set 2 30"), "Vorlauf-Countdown auf 02:30 gesetzt.");
        assertEquals(150, ShowConfig.load().preShowCountdownSeconds);
        assertPrinted(harness.run("/melvoro countdown set 60"), "Vorlauf-Countdown auf 60:00 gesetzt.");
        assertPrinted(harness.run("/melvoro countdown seconds 45"), "Vorlauf-Countdown auf 00:45 gesetzt.");
        assertEquals(45, ShowConfig.load().preShowCountdownSeconds);
    }

    @Test
    void countdownRefusesValuesBelowTheLeadAboveAnHourOutOfRangeAndWhileRunning() throws IOException {
        // Raising musicLeadSeconds to 20 makes 20 the lowest countdown that is accepted, so 19 is
        // refused.
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW.replace("\"musicLeadSeconds\": 3", "\"musicLeadSeconds\": 20"), "Alex");
        assertPrinted(harness.run("/melvoro countdown seconds 19"), "(error) [Melvoro] Der Vorlauf muss mindestens 20 Sekunden lang sein");
        // 60 minutes and 1 second passes both argument bounds but totals 3601, over the one hour
        // limit, so the mod refuses it; the next three are caught by the argument bounds of 60
        // minutes, 59 seconds and 3600 seconds.
        assertPrinted(harness.run("/melvoro countdown set 60 1"), "(error) [Melvoro] Der Countdown darf höchstens 60 Minuten lang sein.");
        assertPrinted(harness.run("/melvoro countdown set 61"), "(error) Integer must not be more than 60, found 61");
        assertPrinted(harness.run("/melvoro countdown set 1 60"), "(error) Integer must not be more than 59, found 60");
        assertPrinted(harness.run("/melvoro countdown seconds 3601"), "(error) Integer must not be more than 3600, found 3601");
        assertPrinted(harness.run("/melvoro countdown set"), "(error) Unknown or incomplete command");
        // Once the countdown runs the duration is locked, and the configured 30 seconds stay in
        // memory.
        harness.run("/melvoro start");
        assertPrinted(harness.run("/melvoro countdown seconds 60"), "(error) [Melvoro] Die Countdown-Dauer kann während");
        assertEquals(30, ShowConfig.get().preShowCountdownSeconds);
    }

    @Test
    void reloadMigratesClampsRepairsWritesBackAndNamesThePath() throws IOException {
        ShowHarness harness = ShowHarness.reset("{}");
        // The file has no configSchemaVersion, so it is treated as old: the soundtrack length
        // becomes 2838, the countdown is clamped to 3600 and the null stage is rebuilt. The result
        // is written back with schema version 2.
        Files.writeString(ShowConfig.getConfigPath(), "{\"soundtrackLengthTicks\": 4702, \"preShowCountdownSeconds\": 5000, \"stage\": null}");
        assertPrinted(harness.run("/melvoro reload"), "[console] [Melvoro] Config neu geladen: " + ShowConfig.getConfigPath());
        assertEquals(2838, ShowConfig.get().soundtrackLengthTicks);
        assertEquals(3600, ShowConfig.get().preShowCountdownSeconds);
        assertNotNull(ShowConfig.get().stage);
        assertPrinted(Files.readString(ShowConfig.getConfigPath()), "\"soundtrackLengthTicks\": 2838", "\"configSchemaVersion\": 2");
    }

    @Test
    void statusReportsStateLeadsPointsMusicAndLightShow() throws IOException {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex", "Bob");
        // The inactive status lists the FAST_SHOW timings together with the defaults for music,
        // light show and effects in one line.
        assertPrinted(harness.run("/melvoro status"), "[console] [Melvoro] Status: inaktiv. Vorlauf: 00:30 (Musik bei 00:03, "
            + "Teleport/Freeze bei 00:05). Spawnpunkte: 2. Musik: aktiv (90 %, Fade 1 s). Lightshow: aktiv mit Beat-Sync "
            + "(245 Beats, ca. 103 BPM). Variation: 12 Muster / Wechsel alle 6 Beats. Custom-Laser: aktiv. "
            + "Mood-Lights: aktiv (8 Quellen). Außenfeuerwerk: aktiv (~50 Blöcke).");
        harness.run("/melvoro prepare");
        assertPrinted(harness.run("/melvoro status"), "Status: vorbereitet; Spieler noch frei beweglich.");
        harness.run("/melvoro start");
        // 21 ticks into a 30 second countdown, the remaining time reads 29 seconds.
        harness.tick(21);
        assertPrinted(harness.run("/melvoro status"), "Status: Countdown läuft (29 Sekunden).");
        harness.run("/melvoro startnow");
        assertPrinted(harness.run("/melvoro status"), "Status: Titel-Show läuft.");
    }
}
