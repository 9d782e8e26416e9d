/*
 * Holds the start show settings as public fields that Gson maps to and from a pretty-printed JSON
 * file in the NeoForge config directory, and shares one instance of them. get() loads on first
 * use. load() reads the file, or writes defaults if there is none, replaces old default values,
 * clamps numeric settings through sanitize() and writes the result back. save() writes the current
 * instance. These three methods are synchronized on the class, and load() swaps in a new object,
 * so a caller that keeps an old reference does not see a reload.
 */
package de.melvoro.startshow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public class ShowConfig {
	/**
	 * Stored in the file so load() can tell old files apart; load() always sets it to 2, and a
	 * file without the key counts as schema 1.
	 */
	public int configSchemaVersion = 2;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FMLPaths.CONFIGDIR.get().resolve("melvoro-startshow.json");
    /**
     * Null until the first get() or load(); every load() replaces it with a new object.
     */
    private static ShowConfig INSTANCE;

    public boolean freezePlayers = true;
    public boolean blockCombatDuringShow = true;
    public boolean blockBreakingDuringShow = true;
    public boolean teleportOnPrepare = false;
    public double stageRadius = 5.0D;
	public boolean preventFlyingKick = true;

	public double minimumStageSpacing = 2.4D;
	public int largeEventThreshold = 25;
	public double largeEventParticleScale = 0.55D;

    public Stage stage = new Stage();
    /**
     * Gson replaces this list with the one from the file; sanitize() turns a null into an empty
     * list and drops null entries.
     */
    public List<SpawnPoint> spawnPoints = new ArrayList<>();

    public String introTitle = "&4&lMELVORO III";
    public String introSubtitle = "&6Eine neue Geschichte beginnt...";
    /**
     * Copied into an ArrayList so the default list can be changed, which a List.of result cannot.
     */
    public List<String> storyLines = new ArrayList<>(List.of(
            "&6Eine neue Welt wartet auf euch.",
            "&6Bildet eure Clans.",
            "&6Findet Verbündete.",
            "&6Errichtet eure Reiche.",
            "&6Verteidigt, was ihr erschaffen habt.",
            "&6Schreibt eure eigene Geschichte."
    ));
    public int introTicks = 260;
    public int storyLineTicks = 110;
    public int preCountdownTicks = 240;
    public int countdownSeconds = 5;
	public boolean preShowCountdown = true;
	public int preShowCountdownSeconds = 300;
	/**
	 * sanitize() keeps this and the two lead values below between 0 and preShowCountdownSeconds.
	 */
	public int preShowAnnouncementSeconds = 120;
	public int musicLeadSeconds = 15;
	public int teleportLeadSeconds = 15;

    public String finalTitle = "&4&lMELVORO III";
    public String finalSubtitle = "&6&lHEBT AB!";
    public int finalTicks = 100;

    public boolean particles = true;
    public boolean lightShow = true;
	public int lightShowIntervalTicks = 6;
    public double lightShowRadius = 4.5D;
    public int laserBeamCount = 6;
    public int laserBeamPoints = 22;
    public double laserHeight = 14.0D;
    public double laserSweepSpeed = 0.045D;
    public boolean laserPulseRing = true;

	// Musiksynchronisierte Lightshow
    public boolean beatSyncLightShow = true;
	public boolean dynamicShowPhases = true;
	public int lightShowPatternBeats = 6;
	public boolean beatDropAccents = true;
	public int beatSyncDelayTicks = 2;
	public float strongBeatThreshold = 0.72F;
    public boolean customLaserTextures = true;
	public boolean moodLights = true;
	public int moodLightCount = 8;
	public double moodLightRadius = 10.0D;
	public boolean distantFireworks = true;
	public double distantFireworkRadius = 50.0D;
	public int distantFireworkRockets = 4;
	public int distantFireworkFlightDuration = 2;
    public boolean ambientAnimation = true;
    public boolean fireworks = true;
    public boolean sounds = true;

	// Startshow-Musik
	public boolean music = true;
	public float soundtrackVolume = 0.9F;
	public int soundtrackLengthTicks = 2838;
	public int musicFadeOutSeconds = 8;

	// cinematicTeleports ist standardmäßig AUS.
	public boolean cinematicTeleports = false;
	public double cinematicTeleportRadius = 7.0D;
	public double cinematicTeleportHeight = 0.0D;
	public boolean launchPlayers = true;
	public int launchIntervalTicks = 4;
	public double launchUpVelocity = 4.55D;
	public int glideDelayTicks = 52;
	public double glideBoostHorizontal = 3.0D;
	public double glideBoostVertical = 0.25D;
	public int boostHintRefreshTicks = 10;
	public boolean giveElytra = true;
	public boolean giveElytraInTestMode = false;
	public int minimumElytraTicks = 100;
    public boolean finalChatMessage = true;
    public String finalChatText = "&6Melvoro III hat begonnen. Viel Spaß!";

    /**
     * Position and rotation in a dimension given by its ID string; sanitize() replaces a null
     * stage with these defaults but does not check the fields.
     */
    public static class Stage {
        public String dimension = "minecraft:overworld";
        public double x = 0.5D;
        public double y = 80.0D;
        public double z = 0.5D;
        public float yaw = 0.0F;
        public float pitch = 0.0F;
    }

    /**
     * The no-argument constructor gives Gson these defaults for keys missing from an entry in the
     * file.
     */
    public static class SpawnPoint {
        public String dimension = "minecraft:overworld";
        public double x = 0.5D;
        public double y = 80.0D;
        public double z = 0.5D;
        public float yaw = 0.0F;
        public float pitch = 0.0F;

        public SpawnPoint() {
        }

        public SpawnPoint(String dimension, double x, double y, double z, float yaw, float pitch) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * The first call loads; later calls return the same object until load() runs again. A call
     * made while another thread is loading waits for it.
     */
    public static synchronized ShowConfig get() {
        if (INSTANCE == null) {
            load();
        }
        return INSTANCE;
    }

    public static synchronized ShowConfig load() {
        // Set only when reading throws, so the write-back at the end leaves a file that failed to
        // parse untouched.
        boolean readFailed = false;
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
			boolean migrateTo145 = false;
            if (Files.exists(CONFIG_PATH)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                    JsonObject raw = JsonParser.parseReader(reader).getAsJsonObject();
					// Read from the raw JSON before Gson maps it, because a missing key would
					// otherwise keep the field's default of 2 and an old file would look current.
					int previousSchema = raw.has("configSchemaVersion") ? raw.get("configSchemaVersion").getAsInt() : 1;
                    // Keys absent from the file keep the initial values of a new ShowConfig, so
                    // settings added later get their defaults in old files.
                    ShowConfig loaded = GSON.fromJson(raw, ShowConfig.class);
                    INSTANCE = loaded != null ? loaded : new ShowConfig();
					migrateTo145 = previousSchema < 2;
					INSTANCE.configSchemaVersion = 2;
					// Migration: alte Standardwerte auf die neuen Standardwerte anheben,
					// ohne andere Admin-Einstellungen wie Stage oder SpawnPoints zu verändern.
					if (Math.abs(INSTANCE.launchUpVelocity - 3.2D) < 0.0001D && INSTANCE.glideDelayTicks == 30) {
						INSTANCE.launchUpVelocity = 4.55D;
						INSTANCE.glideDelayTicks = 52;
						INSTANCE.glideBoostVertical = 0.25D;
					}
					if (Math.abs(INSTANCE.cinematicTeleportHeight - 0.5D) < 0.0001D) {
						INSTANCE.cinematicTeleportHeight = 0.0D;
					}
					// Alte Soundtrack-Längen werden auf 2838 Ticks migriert.
					if (INSTANCE.soundtrackLengthTicks == 1400 || INSTANCE.soundtrackLengthTicks == 2840 || INSTANCE.soundtrackLengthTicks == 4702) {
						INSTANCE.soundtrackLengthTicks = 2838;
					}
					if (Math.abs(INSTANCE.lightShowRadius - 2.8D) < 0.0001D) {
						INSTANCE.lightShowRadius = 4.5D;
					}
					if (INSTANCE.lightShowIntervalTicks == 8) {
						INSTANCE.lightShowIntervalTicks = 6;
					}
					if (INSTANCE.laserBeamCount == 4) {
						INSTANCE.laserBeamCount = 6;
					}
					if (INSTANCE.laserBeamPoints == 18) {
						INSTANCE.laserBeamPoints = 22;
					}
					if (Math.abs(INSTANCE.laserHeight - 11.0D) < 0.0001D) {
						INSTANCE.laserHeight = 14.0D;
					}
                    // Migration: alte 10/30-Sekunden-Musikvorläufe werden
                    // auf den 15-Sekunden-Vorlauf angepasst.
                    if (migrateTo145 && (INSTANCE.musicLeadSeconds == 10 || INSTANCE.musicLeadSeconds == 30)) {
                        INSTANCE.musicLeadSeconds = 15;
                    }
                    // A zero or negative lead from the file becomes 15 here, because sanitize()
                    // alone would keep 0.
                    if (INSTANCE.teleportLeadSeconds <= 0) {
                        INSTANCE.teleportLeadSeconds = 15;
                    }
                }
            } else {
                // No file yet: the defaults are written so there is a complete file to edit.
                INSTANCE = new ShowConfig();
                save();
            }
        } catch (Exception e) {
            INSTANCE = new ShowConfig();
            System.err.println("[Melvoro Startshow] Config konnte nicht geladen werden: " + e.getMessage());
            readFailed = true;
        }
        // Runs on every path, including the fallback defaults, so callers only ever see clamped
        // values.
        sanitize();
		// Writing back adds new keys to an existing file and stores the migrated and clamped
		// values. A file that could not be read is left as it is.
		if (!readFailed && Files.exists(CONFIG_PATH)) {
			save();
		}
        return INSTANCE;
    }

    /**
     * Changes INSTANCE in place and expects load() to have set it first.
     */
    private static void sanitize() {
        ShowConfig c = INSTANCE;
        if (c.storyLines == null) c.storyLines = new ArrayList<>();
        if (c.stage == null) c.stage = new Stage();
        if (c.spawnPoints == null) c.spawnPoints = new ArrayList<>();
        c.spawnPoints.removeIf(point -> point == null);
        // Tick counts such as this one only get a lower bound, with no upper limit.
        c.introTicks = Math.max(40, c.introTicks);
        c.storyLineTicks = Math.max(30, c.storyLineTicks);
        c.preCountdownTicks = Math.max(0, Math.min(400, c.preCountdownTicks));
        c.countdownSeconds = Math.max(1, Math.min(30, c.countdownSeconds));
		// Hauptcountdown: mindestens 30 Sekunden.
		c.preShowCountdownSeconds = Math.max(30, Math.min(3600, c.preShowCountdownSeconds));
		// Needs the line above to run first: a countdown of 20 is raised to 30, and an
		// announcement of 120 is then cut to 30. The music and teleport leads follow the same
		// rule.
		c.preShowAnnouncementSeconds = Math.max(0, Math.min(c.preShowCountdownSeconds, c.preShowAnnouncementSeconds));
		c.musicLeadSeconds = Math.max(0, Math.min(c.preShowCountdownSeconds, c.musicLeadSeconds));
		c.teleportLeadSeconds = Math.max(0, Math.min(c.preShowCountdownSeconds, c.teleportLeadSeconds));
		c.lightShowIntervalTicks = Math.max(4, Math.min(40, c.lightShowIntervalTicks));
        c.lightShowRadius = Math.max(2.0D, Math.min(16.0D, c.lightShowRadius));
		c.laserBeamCount = Math.max(2, Math.min(8, c.laserBeamCount));
		c.laserBeamPoints = Math.max(8, Math.min(32, c.laserBeamPoints));
		c.laserHeight = Math.max(5.0D, Math.min(24.0D, c.laserHeight));
		c.laserSweepSpeed = Math.max(0.01D, Math.min(0.18D, c.laserSweepSpeed));
		c.lightShowPatternBeats = Math.max(2, Math.min(24, c.lightShowPatternBeats));
		c.beatSyncDelayTicks = Math.max(-20, Math.min(20, c.beatSyncDelayTicks));
		c.strongBeatThreshold = Math.max(0.25F, Math.min(0.95F, c.strongBeatThreshold));
		c.moodLightCount = Math.max(4, Math.min(16, c.moodLightCount));
		c.moodLightRadius = Math.max(4.0D, Math.min(24.0D, c.moodLightRadius));
		c.distantFireworkRadius = Math.max(20.0D, Math.min(96.0D, c.distantFireworkRadius));
		c.distantFireworkRockets = Math.max(2, Math.min(12, c.distantFireworkRockets));
		c.distantFireworkFlightDuration = Math.max(1, Math.min(3, c.distantFireworkFlightDuration));
        c.finalTicks = Math.max(20, c.finalTicks);
		c.stageRadius = Math.max(0.0D, Math.min(50.0D, c.stageRadius));
		c.minimumStageSpacing = Math.max(1.8D, Math.min(6.0D, c.minimumStageSpacing));
		c.largeEventThreshold = Math.max(10, Math.min(100, c.largeEventThreshold));
		c.largeEventParticleScale = Math.max(0.20D, Math.min(1.0D, c.largeEventParticleScale));
		c.cinematicTeleportRadius = Math.max(1.0D, Math.min(50.0D, c.cinematicTeleportRadius));
		c.cinematicTeleportHeight = Math.max(-2.0D, Math.min(10.0D, c.cinematicTeleportHeight));
		c.soundtrackVolume = Math.max(0.05F, Math.min(1.0F, c.soundtrackVolume));
		c.soundtrackLengthTicks = Math.max(200, Math.min(6000, c.soundtrackLengthTicks));
		c.musicFadeOutSeconds = Math.max(0, Math.min(30, c.musicFadeOutSeconds));
		c.launchIntervalTicks = Math.max(1, Math.min(40, c.launchIntervalTicks));
		c.glideDelayTicks = Math.max(4, Math.min(100, c.glideDelayTicks));
		c.launchUpVelocity = Math.max(0.20D, Math.min(7.0D, c.launchUpVelocity));
		c.glideBoostHorizontal = Math.max(0.10D, Math.min(5.0D, c.glideBoostHorizontal));
		c.glideBoostVertical = Math.max(-1.0D, Math.min(2.0D, c.glideBoostVertical));
		c.boostHintRefreshTicks = Math.max(1, Math.min(40, c.boostHintRefreshTicks));
		c.minimumElytraTicks = Math.max(20, Math.min(600, c.minimumElytraTicks));
    }

    /**
     * Writes the object from get(), so a save before any load triggers a load first. An
     * IOException is printed, not thrown.
     */
    public static synchronized void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(get(), writer);
            }
        } catch (IOException e) {
            System.err.println("[Melvoro Startshow] Config konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    public static Path getConfigPath() {
        return CONFIG_PATH;
    }
}
