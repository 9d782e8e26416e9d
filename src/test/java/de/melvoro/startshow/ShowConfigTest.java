/*
 * Tests ShowConfig.load against files written by hand: defaults for a missing file, migration of
 * files without a schema version, clamping and null repair, and the fallback for unparsable JSON.
 * Each case writes the single config file found through ShowHarness.boot and loads it. Where load
 * rewrites the file, the test reads it back as JSON.
 */
package de.melvoro.startshow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ShowConfigTest {
    private static Path file;

    @BeforeAll
    static void bootForTheConfigDirectory() {
        // boot builds the harness at most once per JVM, so these tests share the running mod and
        // config path with the other test classes.
        ShowHarness.boot();
        file = ShowConfig.getConfigPath();
    }

    private static ShowConfig loadFrom(String json) throws IOException {
        Files.writeString(file, json);
        return ShowConfig.load();
    }

    private static JsonObject written() throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void missingFileIsWrittenWithDefaults() throws IOException {
        Files.deleteIfExists(file);
        ShowConfig config = ShowConfig.load();
        assertEquals(300, config.preShowCountdownSeconds);
        assertEquals(300, written().get("preShowCountdownSeconds").getAsInt());
        assertEquals(2, written().get("configSchemaVersion").getAsInt());
    }

    @Test
    void oldDefaultsAreMigratedAndTheMusicLeadOnlyFromSchemaOne() throws IOException {
        // With no configSchemaVersion these values count as old defaults and are replaced. 3.2
        // becomes 4.55, 30 glide ticks become 52, a 0.1 boost becomes 0.25, 1400 soundtrack ticks
        // become 2838, an interval of 8 becomes 6 and a music lead of 30 becomes 15. The partial
        // stage keeps its x.
        ShowConfig old = loadFrom("""
            {"launchUpVelocity": 3.2, "glideDelayTicks": 30, "glideBoostVertical": 0.1, "soundtrackLengthTicks": 1400,
             "lightShowIntervalTicks": 8, "musicLeadSeconds": 30, "stage": {"x": 7.5}}""");
        assertEquals(4.55D, old.launchUpVelocity);
        assertEquals(52, old.glideDelayTicks);
        assertEquals(0.25D, old.glideBoostVertical);
        assertEquals(2838, old.soundtrackLengthTicks);
        assertEquals(6, old.lightShowIntervalTicks);
        assertEquals(15, old.musicLeadSeconds);
        assertEquals(7.5D, old.stage.x);
        assertEquals(2838, written().get("soundtrackLengthTicks").getAsInt());

        // At schema 2, the same music lead and glide delay of 30 are kept as given.
        ShowConfig current = loadFrom("{\"configSchemaVersion\": 2, \"musicLeadSeconds\": 30, \"glideDelayTicks\": 30}");
        assertEquals(30, current.musicLeadSeconds);
        assertEquals(30, current.glideDelayTicks);
    }

    @Test
    void rangesAreClampedNullsRepairedAndWrittenBack() throws IOException {
        // The countdown of 10 is raised to 30, the music lead of 45 is brought down to 30 and the
        // teleport lead of 0 becomes 15. The 20 beams are cut to 8 and a delay of -50 rises to
        // -20. The null stage and story lines are replaced, the null spawn point is dropped and
        // the partial one is given the overworld.
        ShowConfig config = loadFrom("""
            {"configSchemaVersion": 2, "preShowCountdownSeconds": 10, "musicLeadSeconds": 45, "teleportLeadSeconds": 0,
             "laserBeamCount": 20, "beatSyncDelayTicks": -50, "stage": null, "storyLines": null,
             "spawnPoints": [null, {"x": 3.0}]}""");
        assertEquals(30, config.preShowCountdownSeconds);
        assertEquals(30, config.musicLeadSeconds);
        assertEquals(15, config.teleportLeadSeconds);
        assertEquals(8, config.laserBeamCount);
        assertEquals(-20, config.beatSyncDelayTicks);
        assertNotNull(config.stage);
        assertTrue(config.storyLines.isEmpty());
        assertEquals(1, config.spawnPoints.size());
        assertEquals("minecraft:overworld", config.spawnPoints.get(0).dimension);

        JsonObject written = written();
        assertEquals(30, written.get("preShowCountdownSeconds").getAsInt());
        assertEquals(80.0D, written.getAsJsonObject("stage").get("y").getAsDouble());
        assertEquals(1, written.getAsJsonArray("spawnPoints").size());
    }

    @Test
    void unreadableFileFallsBackToDefaultsAndIsLeftAsItIs() throws IOException {
        // A trailing comma and stray text make the JSON unreadable, so load falls back to defaults
        // and leaves the file untouched.
        ShowConfig config = loadFrom("{\"preShowCountdownSeconds\": 600,}x");
        assertEquals(300, config.preShowCountdownSeconds);
        assertEquals("{\"preShowCountdownSeconds\": 600,}x", Files.readString(file));
    }
}
