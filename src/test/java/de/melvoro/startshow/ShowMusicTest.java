/*
 * Drives the mod through ShowHarness to check its music control: the player-only musictest and
 * musicstop commands, the music payloads sent during a timed show, and the particle pulses that
 * follow the beat map. Each test starts with ShowHarness.reset. It then alternates harness.run for
 * command lines with harness.tick for ticks, and assertPrinted compares the printed lines.
 * particlesAt reads particles straight from the client particle engine, so the last test compares
 * sets of live particles between ticks instead of printed text.
 */
package de.melvoro.startshow;

import static de.melvoro.startshow.ShowHarness.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;

import org.junit.jupiter.api.Test;

class ShowMusicTest {
    /** Live client particles at the given height above the default stage at y 80. */
    private static Set<Particle> particlesAt(double height) {
        // Keeps only particles within 1.0E-9 of y = 80 + height, so particlesAt(0.32) matches y
        // 80.32 and nothing a block above or below it.
        List<Particle> alive = Minecraft.getInstance().particleEngine.getParticles();
        return alive.stream().filter(particle -> Math.abs(particle.getPos().y - (80.0 + height)) < 1.0E-9)
            .collect(Collectors.toSet());
    }

    @Test
    void musicTestPlaysTheBundledWavAndMusicStopStopsIt() throws Exception {
        ShowHarness harness = ShowHarness.reset("{}", "Alex");
        // A line that starts with a name runs as that player; the same commands without a name run
        // from the console and are refused further down.
        assertPrinted(harness.run("Alex /melvoro musictest"),
            "[payload -> Alex] MusicControlPayload[command=1, volume=0.9, fadeMillis=0, diagnostic=true]",
            "[chat -> Alex] [Melvoro] Musiktest gestartet. Stoppen mit /melvoro musicstop.");
        // tickUntil waits for a text rather than a fixed tick count, so the test does not depend
        // on how many ticks the client needs before it reports audio output.
        assertPrinted(harness.tickUntil("Audioausgabe"), "[client chat] [Melvoro] Musiksignal empfangen. Java-Audio wird gestartet",
            "[client chat] [Melvoro] Audioausgabe läuft: 22050 Hz, Mono, Lautstärke 90 %.");
        assertPrinted(harness.run("Alex /melvoro musicstop"), "[chat -> Alex] [Melvoro] Melvoro-Musik gestoppt.");
        // The stop reaches the client one tick after the command.
        assertPrinted(harness.tick(1), "[client chat] [Melvoro] Java-Audio wurde gestoppt.");
        assertPrinted(harness.run("/melvoro musictest"), "[console] (error) [Melvoro] Der Musiktest muss von einem Spieler gestartet werden.");
        assertPrinted(harness.run("/melvoro musicstop"), "[console] (error) [Melvoro] Der Musiktest muss von einem Spieler gestoppt werden.");
    }

    @Test
    void showMusicPlaysAtTheMusicLeadFadesAtTheLaunchAndStopsOnAbort() throws Exception {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex");
        harness.run("/melvoro start");
        // Nothing is sent for 540 ticks, and the play payload (command 1) arrives on tick 541, so
        // that tick is where the music lead ends.
        assertFalse(harness.tick(540).contains("[payload"));
        assertPrinted(harness.tick(1), "[payload -> Alex] MusicControlPayload[command=1, volume=0.9, fadeMillis=0, diagnostic=false]");
        // Music started on tick 541, and the fade (command 2) arrives 60 + LAUNCH_TICK ticks
        // later, on tick 601 + LAUNCH_TICK.
        String show = harness.tick(59 + ShowHarness.LAUNCH_TICK);
        assertFalse(show.contains("[payload"));
        assertPrinted(harness.tick(1), "[payload -> Alex] MusicControlPayload[command=2, volume=0.0, fadeMillis=1000, diagnostic=false]");
        // Aborting sends the stop payload (command 0) during the command itself, with no tick in
        // between.
        assertPrinted(harness.run("/melvoro abort"), "[payload -> Alex] MusicControlPayload[command=0, volume=0.0, fadeMillis=0, diagnostic=false]");
    }

    @Test
    void beatsFromTheBeatMapDrivePulsesAndItsIntensitiesTheAccents() throws Exception {
        ShowHarness harness = ShowHarness.reset(ShowHarness.FAST_SHOW, "Alex");
        assertEquals(245, BeatMap.beatCount());
        // startnow skips the music lead, so the first tick already plays beat 0.
        harness.run("/melvoro startnow");
        harness.tick(1);
        // Beat 0 pulses a ring 0.32 above the stage; its intensity of 96 % adds the crown at 0.78 of the laser height.
        Set<Particle> firstRing = particlesAt(0.32);
        Set<Particle> crown = particlesAt(14.0 * 0.78);
        assertFalse(firstRing.isEmpty());
        assertFalse(crown.isEmpty());
        harness.tick(1);
        // Equal sets after one more tick mean no new ring appeared and the beat-0 rings are still
        // alive.
        assertEquals(firstRing, particlesAt(0.32));
        // Beat 1 lies 581 ms in, and the light show follows the music 100 ms late.
        Thread.sleep(800);
        harness.tick(1);
        Set<Particle> secondRing = particlesAt(0.32);
        // What remains is only the rings created after beat 0.
        secondRing.removeAll(firstRing);
        assertFalse(secondRing.isEmpty());
        // Beat 1 has 44 %, below the accent threshold, so no new crown appears.
        assertTrue(crown.containsAll(particlesAt(14.0 * 0.78)));
    }
}
