package de.melvoro.startshow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Launcher;
import net.minecraft.server.level.ServerPlayer;

/**
 * One boot of the mod per test JVM, the way the console launcher does it; tests type launcher lines and tick by hand.
 * Everything the host prints is captured and handed back by run and tick.
 */
final class ShowHarness {
    /** A show of about 160 ticks after the countdown, with two spawn points on the overworld. */
    static final String FAST_SHOW = """
        {"preShowCountdownSeconds": 30, "musicLeadSeconds": 3, "teleportLeadSeconds": 5,
         "introTicks": 40, "storyLines": ["&6Eine Zeile"], "storyLineTicks": 30, "preCountdownTicks": 20,
         "countdownSeconds": 1, "finalTicks": 20, "glideDelayTicks": 4, "launchIntervalTicks": 1,
         "minimumElytraTicks": 20, "musicFadeOutSeconds": 1,
         "spawnPoints": [{"x": 10.5, "y": 80.0, "z": 0.5}, {"x": -9.5, "y": 80.0, "z": 0.5}]}""";

    /** Show ticks from the start of the title show to the launch of the first participant. */
    static final int LAUNCH_TICK = 110;

    private static ShowHarness instance;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Launcher launcher;

    private ShowHarness() {
        Launcher.out = new PrintStream(output, true, StandardCharsets.UTF_8);
        launcher = new Launcher(Path.of("target", "test-run"));
    }

    static synchronized ShowHarness boot() {
        if (instance == null) {
            instance = new ShowHarness();
        }
        return instance;
    }

    /** Ends any show, lets everyone leave, writes the config file and reloads it; then the named players join as ops. */
    static ShowHarness reset(String configJson, String... ops) throws IOException {
        ShowHarness harness = boot();
        if (ShowController.isActive()) {
            harness.run("/melvoro abort");
        }
        for (ServerPlayer player : List.copyOf(harness.launcher.server.getPlayerList().getPlayers())) {
            harness.run("leave " + player.getScoreboardName());
        }
        Files.createDirectories(ShowConfig.getConfigPath().getParent());
        Files.writeString(ShowConfig.getConfigPath(), configJson);
        harness.run("/melvoro reload");
        for (String name : ops) {
            harness.run("join " + name + " op");
        }
        harness.take();
        return harness;
    }

    /** Types the lines into the launcher and returns what it printed. */
    String run(String... lines) {
        for (String line : lines) {
            launcher.handle(line);
        }
        String printed = take();
        assertFalse(printed.contains("[host] cannot run"), printed);
        return printed;
    }

    String tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            launcher.tick();
        }
        return take();
    }

    /** Ticks until the text is printed, giving threads such as the music player up to ten seconds. */
    String tickUntil(String text) throws InterruptedException {
        StringBuilder printed = new StringBuilder();
        for (int i = 0; i < 500 && !printed.toString().contains(text); i++) {
            printed.append(tick(1));
            Thread.sleep(20);
        }
        return printed.toString();
    }

    static void assertPrinted(String printed, String... lines) {
        for (String line : lines) {
            assertTrue(printed.contains(line), () -> "missing '" + line + "' in:\n" + printed);
        }
    }

    ServerPlayer player(String name) {
        return launcher.player(name).orElseThrow();
    }

    private String take() {
        String printed = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return printed;
    }
}
