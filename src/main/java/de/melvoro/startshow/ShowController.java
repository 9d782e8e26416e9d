/*
 * Runs a scripted server-side show in three phases: preparation, an optional pre-show countdown
 * and a running phase. Preparation gives each online player a distinct spawn-point index. During
 * the countdown, participants are teleported to their points, frozen and sent music shortly before
 * the show begins. In the running phase, tick advances a show tick and fires a prebuilt timeline
 * of titles, sounds, particle lasers and fireworks, ending with players launched into the air with
 * a temporary elytra and one sneak-triggered boost. All state lives in static flags and
 * collections shared by every method, and abort or finish reset it. The elytra, flight-ability and
 * boost state outlives the show and is undone per player on landing or logout.
 */
package de.melvoro.startshow;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Every member is static and the private constructor blocks instances, so the fields below form a
 * single show state per server process; nothing in this class synchronizes access to them.
 */
public final class ShowController {
    /**
     * This exact name text is the only marker isTemporaryElytra uses to tell a show elytra from
     * any other elytra, so changing it leaves elytras already handed out unrecognized.
     */
    private static final String TEMP_ELYTRA_NAME = "Melvoro Flug-Elytra";

    /**
     * The first three arguments are the red, green and blue components in the 0 to 1 range and the
     * fourth is the particle scale, passed through dust.
     */
    private static final DustParticleOptions LASER_CYAN = dust(0.10F, 0.95F, 1.00F, 1.10F);
    private static final DustParticleOptions LASER_GREEN = dust(0.18F, 1.00F, 0.32F, 1.05F);
    private static final DustParticleOptions LASER_GOLD = dust(1.00F, 0.68F, 0.08F, 1.15F);
    private static final DustParticleOptions LASER_PURPLE = dust(0.72F, 0.28F, 1.00F, 1.05F);
    /**
     * The order of these four entries matches cases 0 to 3 of texturedLaserParticle, so a color
     * index gives the same hue whether dust or textured particles are drawn.
     */
    private static final DustParticleOptions[] LASER_COLORS = new DustParticleOptions[]{
        LASER_CYAN, LASER_GREEN, LASER_GOLD, LASER_PURPLE
    };

    /**
     * Packed RGB integers for firework explosions; launchDistantFireworkWave indexes them with
     * floorMod, so any offset wraps into range.
     */
    private static final int[] MELVORO_FIREWORK_COLORS = new int[]{
        0x6BFC5C,
        0x37FDB5,
        0x2BFEE4,
        0xFFD05A,
        0xB85CFF
    };

    /**
     * Position and view each frozen participant is pulled back to by enforceFreeze; a participant
     * without an entry is frozen where they stand the next time enforceFreeze runs with freezing
     * enabled.
     */
    private static final Map<UUID, FrozenPosition> FROZEN = new HashMap<>();
    /**
     * Insertion order decides spawn indices, launch order and particle alternation; logged-out
     * players are kept here so a reconnect restores their place.
     */
    private static final Set<UUID> PARTICIPANTS = new LinkedHashSet<>();
    /**
     * Maps a participant to an index into config.spawnPoints; each index is held by at most one
     * player because assignSpawnPoints numbers sequentially and firstUnusedSpawnPointIndex skips
     * taken indices.
     */
    private static final Map<UUID, Integer> SPAWN_ASSIGNMENTS = new HashMap<>();
    /**
     * Players already thrown into the air; freezing, repeat launches and the laser effects, which
     * are drawn only around players not yet launched, all skip them.
     */
    private static final Set<UUID> LAUNCHED = new LinkedHashSet<>();
    /**
     * Players still holding their single unused boost; handleManualBoosts polls only these.
     */
    private static final Set<UUID> BOOST_AVAILABLE = new LinkedHashSet<>();
    /**
     * Players who spent their boost; entries are added on use and cleared together with the rest
     * of the boost state.
     */
    private static final Set<UUID> BOOST_USED = new LinkedHashSet<>();
    /**
     * Sneak state from the previous poll, so a boost reacts only to the tick sneaking starts and
     * not to holding the key.
     */
    private static final Map<UUID, Boolean> LAST_SNEAK_STATE = new HashMap<>();
    /**
     * Chest item worn before the temporary elytra; having a key here also means the player
     * currently owns a show elytra that enforceTemporaryElytras keeps in place.
     */
    private static final Map<UUID, ItemStack> ORIGINAL_CHEST = new HashMap<>();
    /**
     * serverTickCounter value at equip time, compared with minimumElytraTicks to decide when a
     * landing counts.
     */
    private static final Map<UUID, Long> TEMP_ELYTRA_EQUIPPED_AT = new HashMap<>();
    /**
     * Flight abilities from before enableFlightSafety changed them; restoreFlightSafety writes
     * them back and removes the entry.
     */
    private static final Map<UUID, FlightAbilityState> ORIGINAL_FLIGHT_ABILITIES = new HashMap<>();

    /**
     * After any transition method returns, at most one of prepared, countdownActive and running is
     * true.
     */
    private static boolean prepared = false;
    private static boolean countdownActive = false;
    private static boolean running = false;
    /**
     * Set only by startTest; it limits elytra handout to giveElytraInTestMode and makes
     * addLateJoiner ignore joiners.
     */
    private static boolean testMode = false;
    /**
     * True once play packets have gone out for the current show; it decides whether reconnecting
     * players get the music and whether beginShow still has to start it. fadeOutSoundtrack and
     * stopSoundtrack reset it.
     */
    private static boolean soundtrackStarted = false;
    /**
     * True once participants were teleported to their spawn points; lockParticipantsForShow checks
     * it to teleport only once, and shouldBlockPlayer and addLateJoiner branch on it.
     */
    private static boolean participantsLocked = false;
    /**
     * Decremented by one per server tick during the countdown; displayed seconds are derived from
     * it by rounding up.
     */
    private static int countdownTicksRemaining = 0;
    private static int countdownTotalTicks = 0;
    /**
     * -1 never equals a real seconds value, so the next countdown tick always refreshes the
     * display and re-checks teleport and music.
     */
    private static int lastCountdownSecond = -1;
    /**
     * Show tick, reset to 0 at each start and matched against TimelineAction.tick;
     * serverTickCounter below never resets and measures elytra age and hint refresh instead.
     */
    private static int tick = 0;
    /**
     * Last show tick that still runs; finish is called right after the actions of this tick.
     */
    private static int totalTicks = 0;
    private static long serverTickCounter = 0L;
    /**
     * System.nanoTime at soundtrack start, or -1 when none has started; currentBeatState treats
     * any non-positive value as no music.
     */
    private static long soundtrackStartNanos = -1L;
    /**
     * Highest beat index already pulsed, so each beat fires beatPulse once although several server
     * ticks fall inside one beat.
     */
    private static int lastProcessedBeatIndex = -1;
    /**
     * Immutable action list built by buildTimeline; replaced by an empty list on finish and abort.
     */
    private static List<TimelineAction> timeline = List.of();
    /**
     * Reason for the last failed prepare; reset to empty at the start of every attempt, so a
     * success leaves it empty.
     */
    private static String lastPrepareError = "";

    private ShowController() {
    }

    public static boolean isPrepared() {
        return prepared;
    }

    public static boolean isCountdownActive() {
        return countdownActive;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Gate used by abort, addLateJoiner and shouldBlockPlayer; true in any of the three phases.
     */
    public static boolean isActive() {
        return prepared || countdownActive || running;
    }

    public static int getCountdownSecondsRemaining() {
        if (!countdownActive) {
            return 0;
        }
        // Rounds up to whole seconds: 41 remaining ticks give (41 + 19) / 20 = 3, 40 give 2 and 1
        // gives 1, so the display shows 0 only when no tick is left.
        return Math.max(0, (countdownTicksRemaining + 19) / 20);
    }

    public static String getLastPrepareError() {
        return lastPrepareError;
    }

    /**
     * Announcing entry point; start uses the silent variant because it sends its own feedback.
     */
    public static boolean prepare(MinecraftServer server) {
        return prepare(server, true);
    }

    private static boolean prepare(MinecraftServer server, boolean announce) {
        lastPrepareError = "";
        // Refused mid-show because the cleanup below would strip elytras and flight abilities from
        // players who are still in the air or frozen.
        if (running || countdownActive) {
            lastPrepareError = "Es läuft bereits eine Startshow oder ein Start-Countdown.";
            return false;
        }

        ShowConfig config = ShowConfig.load();
        // Leftover elytras and flight changes from an earlier run are undone before the
        // participant set is rebuilt; both cleanup loops reach only players still listed in their
        // own maps.
        cleanupAllTemporaryElytras(server);
        restoreAllFlightSafety(server);
        PARTICIPANTS.clear();
        prepared = false;
        SPAWN_ASSIGNMENTS.clear();
        LAUNCHED.clear();
        clearBoostState();
        // Every online player becomes a participant in player-list order, which then fixes their
        // spawn index.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PARTICIPANTS.add(player.getUUID());
        }

        if (PARTICIPANTS.isEmpty()) {
            lastPrepareError = "Es ist kein Spieler online.";
            return false;
        }

        int required = PARTICIPANTS.size();
        int available = config.spawnPoints == null ? 0 : config.spawnPoints.size();
        // Each participant needs a distinct point: with 5 players online and 3 points set,
        // preparation fails here and the participant set is emptied again.
        if (available < required) {
            lastPrepareError = "Zu wenige Spawnpunkte: "
                + available
                + " gesetzt, aber "
                + required
                + " Spieler sind online. Setze mindestens "
                + required
                + " Spawnpunkte.";
            PARTICIPANTS.clear();
            return false;
        }

        // Players receive indices 0, 1, 2 … in participant order; if any used point names a
        // dimension that is not loaded, both collections are rolled back.
        assignSpawnPoints();
        if (!validateAssignedSpawnPoints(server, config)) {
            lastPrepareError = "Mindestens ein verwendeter Spawnpunkt verweist auf eine nicht geladene Dimension.";
            PARTICIPANTS.clear();
            SPAWN_ASSIGNMENTS.clear();
            return false;
        }

        // Nobody is teleported or frozen yet; lockParticipantsForShow does that shortly before the
        // show, so participants can move freely until then.
        FROZEN.clear();
        participantsLocked = false;
        prepared = true;
        testMode = false;
        if (announce) {
            broadcast(server, ShowText.melvoroMessage("Die Startshow wurde vorbereitet."));
            playSound(server, SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.0F);
        }
        return true;
    }

    /**
     * Works from the idle or prepared state, preparing silently when needed, then starts either
     * the countdown or the show at once. Returns whether a phase is now active, which is false if
     * locking onto spawn points aborted the show.
     */
    public static boolean start(MinecraftServer server) {
        if (running || countdownActive) {
            return false;
        }
        if (!prepared && !prepare(server, false)) {
            return false;
        }

        ShowConfig config = ShowConfig.load();

        // A countdown length of zero or less skips the countdown as if it were disabled.
        if (config.preShowCountdown && config.preShowCountdownSeconds > 0) {
            startPreShowCountdown(server, config);
            broadcast(server, ShowText.melvoroMessage("Die Startshow wurde vorbereitet."));
            playSound(server, SoundEvents.BEACON_POWER_SELECT, 0.8F, 1.0F);
        } else {
            beginShow(server, config);
        }
        return countdownActive || running;
    }

    /**
     * Startet die Show ohne Pre-Show-Countdown; ein laufender Countdown wird abgebrochen.
     * Falls weder vorbereitet noch ein Countdown aktiv ist, wird automatisch vorbereitet.
     */
    public static boolean startNow(MinecraftServer server) {
        // A running show cannot be restarted; unlike start, an active countdown is accepted here
        // and cut short.
        if (running) {
            return false;
        }
        // Uses the announcing prepare, so an automatic preparation from this path is reported in
        // chat.
        if (!prepared && !countdownActive && !prepare(server)) {
            return false;
        }

        ShowConfig config = ShowConfig.load();
        // Clears the countdown action bar and counters; beginShow then locks participants, which
        // teleports them now if the countdown had not yet reached teleportLeadSeconds.
        if (countdownActive) {
            restoreCountdownDisplay(server);
            countdownActive = false;
            countdownTicksRemaining = 0;
            countdownTotalTicks = 0;
            lastCountdownSecond = -1;
        }
        beginShow(server, config);
        return running;
    }

    /**
     * Converts seconds to ticks with a floor of one second: 10 seconds give 200 ticks and 0
     * seconds would still give 20. Participants stay unlocked, and the frozen map is emptied so
     * nobody stays pinned from earlier state.
     */
    private static void startPreShowCountdown(MinecraftServer server, ShowConfig config) {
        countdownTotalTicks = Math.max(20, config.preShowCountdownSeconds * 20);
        countdownTicksRemaining = countdownTotalTicks;
        lastCountdownSecond = -1;
        countdownActive = true;
        prepared = false;
        running = false;
        testMode = false;
        soundtrackStarted = false;
        soundtrackStartNanos = -1L;
        lastProcessedBeatIndex = -1;
        participantsLocked = false;
        FROZEN.clear();
        tick = 0;
        updateCountdownDisplay(server, config.preShowCountdownSeconds);
    }

    /**
     * Reached from start, startNow or the end of the countdown. Locking is skipped if the
     * countdown already did it; if locking fails the show has already been aborted and no timeline
     * is built. The launch schedule uses the participant count at this moment.
     */
    private static void beginShow(MinecraftServer server, ShowConfig config) {
        restoreCountdownDisplay(server);
        countdownActive = false;
        countdownTicksRemaining = 0;
        countdownTotalTicks = 0;
        lastCountdownSecond = -1;

        if (!lockParticipantsForShow(server, config)) {
            return;
        }

        buildTimeline(config, PARTICIPANTS.size());
        running = true;
        prepared = false;
        testMode = false;
        tick = 0;
        LAUNCHED.clear();
        clearBoostState();
        // Music normally starts during the countdown at musicLeadSeconds; it starts here at show
        // tick 0 when there was no countdown or that lead time was never reached.
        if (!soundtrackStarted) {
            startSoundtrack(server); // Fallback, falls die Musik nicht bereits im Countdown gestartet wurde.
        }
    }

    /**
     * Runs a one-player show at the player's current position, only while no phase is active, with
     * no spawn points, countdown or preparation. The player is locked immediately, so freezing
     * applies from the first show tick.
     */
    public static boolean startTest(ServerPlayer player) {
        if (running || prepared || countdownActive) {
            return false;
        }
        ShowConfig config = ShowConfig.load();
        cleanupTemporaryElytra(player);
        PARTICIPANTS.clear();
        SPAWN_ASSIGNMENTS.clear();
        PARTICIPANTS.add(player.getUUID());
        LAUNCHED.clear();
        clearBoostState();
        FROZEN.clear();
        if (config.preventFlyingKick) {
            enableFlightSafety(player);
        }
        if (config.freezePlayers) {
            freezeAtCurrentPosition(player);
        }
        // Marking the single player as locked makes shouldBlockPlayer apply and keeps
        // lockParticipantsForShow from teleporting them.
        participantsLocked = true;
        buildTimeline(config, 1);
        running = true;
        testMode = true;
        // Reset so startSoundtrack below sends play packets; it stays false if music is disabled.
        soundtrackStarted = false;
        tick = 0;
        startSoundtrack(player.getServer());
        player.sendSystemMessage(ShowText.melvoroMessage("Testmodus gestartet. Nur du siehst die Show."));
        return true;
    }

    /**
     * Returns silently when idle. Otherwise it resets all show state, stops music for every online
     * player and undoes elytras and flight changes for the players who are online. The reason, or
     * a default text when null or blank, is sent to everyone.
     */
    public static void abort(MinecraftServer server, String reason) {
        if (!isActive()) {
            return;
        }
        // The action bar is cleared while PARTICIPANTS is still filled, because
        // restoreCountdownDisplay reaches only participants.
        restoreCountdownDisplay(server);
        running = false;
        countdownActive = false;
        prepared = false;
        countdownTicksRemaining = 0;
        countdownTotalTicks = 0;
        lastCountdownSecond = -1;
        tick = 0;
        timeline = List.of();
        stopSoundtrack(server);
        unfreezeAll();
        participantsLocked = false;
        LAUNCHED.clear();
        clearBoostState();
        cleanupAllTemporaryElytras(server);
        restoreAllFlightSafety(server);
        testMode = false;
        // Titles are cleared for every online player, not just participants.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            clearTitle(player);
        }
        PARTICIPANTS.clear();
        SPAWN_ASSIGNMENTS.clear();
        broadcast(server, ShowText.melvoroMessage(reason == null || reason.isBlank() ? "Startshow abgebrochen." : reason));
    }

    /**
     * Expects one call per server tick. Flight, elytra and boost handling run first and in every
     * phase, because players keep the elytra and boost after the show finishes until they land.
     */
    public static void tick(MinecraftServer server) {
        serverTickCounter++;
        enforceFlightSafety(server);
        enforceTemporaryElytras(server);
        handleManualBoosts(server);

        // The show tick does not advance during the countdown; freezing applies only once
        // participants were locked at teleportLeadSeconds.
        if (countdownActive) {
            if (participantsLocked) {
                enforceFreeze(server);
            }
            tickPreShowCountdown(server);
            return;
        }

        if (!running) {
            return;
        }

        enforceFreeze(server);
        ShowConfig config = ShowConfig.get();
        BeatMap.State beatState = currentBeatState(config);

        // A pulse fires on the first server tick whose beat index exceeds the last processed one;
        // if several beats pass between two ticks, only the newest one is pulsed.
        if (config.particles && config.lightShow && config.beatSyncLightShow && beatState.valid() && beatState.index() > lastProcessedBeatIndex) {
            beatPulse(server, beatState);
            lastProcessedBeatIndex = beatState.index();
        }
        // lightShowIntervalTicks sets how often lasers redraw: with 4, show ticks 0, 4, 8 … draw a
        // frame.
        if (config.particles && config.lightShow && (tick % config.lightShowIntervalTicks) == 0) {
            lightShowAnimation(server, tick, beatState);
        }
        if (config.particles && config.ambientAnimation && (tick % 10) == 0) {
            ambientAnimation(server, tick, beatState);
        }

        // Every action whose tick equals the current show tick runs, in list order; several can
        // share a tick, such as the finale and the first launch.
        for (TimelineAction action : timeline) {
            if (action.tick == tick) {
                action.action.run(server);
            }
        }

        // Incrementing after the actions means an action scheduled at totalTicks still runs before
        // finish is called in this same server tick.
        tick++;
        if (tick > totalTicks) {
            finish(server);
        }
    }

    /**
     * True for participants only after locking; a joiner who merely reserved a point before the
     * lock is not blocked yet.
     */
    public static boolean shouldBlockPlayer(ServerPlayer player) {
        // Teilnehmer werden erst gesperrt, sobald sie an ihre Startshow-Positionen versetzt wurden.
        return isActive() && participantsLocked && PARTICIPANTS.contains(player.getUUID());
    }

    /**
     * Ignored in test mode and when idle. A returning participant keeps the index they already
     * hold. A new player during a running show is turned away. Otherwise the new player takes the
     * lowest free index, is teleported and frozen if participants are already locked, and gets the
     * countdown display and music if those are active.
     */
    public static void addLateJoiner(ServerPlayer player) {
        if (testMode || !(prepared || countdownActive || running)) {
            return;
        }

        UUID uuid = player.getUUID();
        ShowConfig config = ShowConfig.get();

        // onPlayerLogout keeps PARTICIPANTS and SPAWN_ASSIGNMENTS, so a reconnecting player lands
        // here and takes back the same point.
        if (PARTICIPANTS.contains(uuid) && SPAWN_ASSIGNMENTS.containsKey(uuid)) {
            // Der Spieler war schon beim Countdown-Start dabei und hat bereits seinen festen Spawnpunkt.
            // Er bekommt seinen Spawn daher nicht doppelt zugewiesen.
            if (participantsLocked && !LAUNCHED.contains(uuid)) {
                // Launched players are not pulled back to the start; otherwise the freeze is
                // captured afresh at the spawn point, since logout removed the old frozen entry.
                teleportPlayerToAssignedSpawnPoint(player, config);
                if (config.preventFlyingKick) {
                    enableFlightSafety(player);
                }
                if (config.freezePlayers) {
                    freezeAtCurrentPosition(player);
                }
            }
            // The action bar and music are resent on reconnect; music goes out only if it already
            // started, and otherwise startSoundtrack reaches this player later as a participant.
            if (countdownActive) {
                updateCountdownDisplay(player, getCountdownSecondsRemaining());
                if (soundtrackStarted) {
                    sendSoundtrackStart(player, config);
                }
            }
            player.sendSystemMessage(ShowText.melvoroMessage(participantsLocked
                ? "Du wurdest wieder deiner Startshow-Position zugeordnet."
                : "Dein Startshow-Platz ist weiterhin reserviert. Bis zum Musikstart kannst du dich frei bewegen."));
            return;
        }

        if (running) {
            // Nachträgliche Joiner dürfen nicht in eine schon laufende Sequenz geworfen werden.
            player.sendSystemMessage(ShowText.melvoroMessage("Die Melvoro-Startshow läuft bereits. Du wirst nicht mehr in die laufende Startformation aufgenommen."));
            return;
        }

        // Lowest index not held by any assignment, including logged-out participants: with 0, 1
        // and 3 taken the joiner gets 2.
        int freeIndex = firstUnusedSpawnPointIndex(config);
        if (freeIndex < 0) {
            player.sendSystemMessage(ShowText.melvoroMessage("Für dich ist aktuell kein freier Startshow-Spawnpunkt mehr verfügbar."));
            return;
        }

        // The player is added before the dimension check so assignedSpawnPoint can resolve the
        // index; both entries are rolled back if the dimension is not loaded.
        PARTICIPANTS.add(uuid);
        SPAWN_ASSIGNMENTS.put(uuid, freeIndex);

        ShowConfig.SpawnPoint reservedPoint = assignedSpawnPoint(uuid, config);
        if (reservedPoint == null || findLevelExact(player.getServer(), reservedPoint.dimension) == null) {
            PARTICIPANTS.remove(uuid);
            SPAWN_ASSIGNMENTS.remove(uuid);
            player.sendSystemMessage(ShowText.melvoroMessage("Dein reservierter Spawnpunkt konnte nicht geladen werden."));
            return;
        }

        // Before locking, the point is only reserved; lockParticipantsForShow will teleport this
        // player along with everyone else.
        if (participantsLocked) {
            teleportPlayerToAssignedSpawnPoint(player, config);
            if (config.preventFlyingKick) {
                enableFlightSafety(player);
            }
            if (config.freezePlayers) {
                freezeAtCurrentPosition(player);
            }
        }

        if (countdownActive) {
            updateCountdownDisplay(player, getCountdownSecondsRemaining());
            if (soundtrackStarted) {
                sendSoundtrackStart(player, config);
            }
        }

        // Indices are shown one-based, so index 2 is announced as #3.
        player.sendSystemMessage(ShowText.melvoroMessage(participantsLocked
            ? "Du wurdest als weiterer Teilnehmer auf Spawnpunkt #" + (freeIndex + 1) + " aufgenommen."
            : "Spawnpunkt #" + (freeIndex + 1) + " ist für dich reserviert. Bis zum Musikstart kannst du dich frei bewegen."));
    }

    /**
     * Restores the original chest item and flight abilities while the player object is still
     * reachable, and forgets boost and freeze state; participation and the spawn reservation stay.
     */
    public static void onPlayerLogout(ServerPlayer player) {
        cleanupTemporaryElytra(player);
        restoreFlightSafety(player);
        clearBoostState(player.getUUID());
        FROZEN.remove(player.getUUID());
    }

    /**
     * Places actions by advancing a cursor through the intro, one slot per story line, a ready
     * title, one 20-tick slot per countdown number, then the finale and launches. With introTicks
     * 60, two story lines of 80 ticks, preCountdownTicks 40 and countdownSeconds 3: intro at 0,
     * story lines at 60 and 140, ready at 220, numbers 3, 2, 1 at 260, 280 and 300, and
     * launchStart 320. The lambdas capture this config object, so later config changes do not
     * alter the script.
     */
    private static void buildTimeline(ShowConfig config, int participantCount) {
        List<TimelineAction> actions = new ArrayList<>();
        int cursor = 0;

        // The title stays for the slot minus its 12-tick fade in and 12-tick fade out, at least 1
        // tick: a 60-tick intro stays 36 ticks.
        int introStay = Math.max(1, config.introTicks - 24);
        actions.add(new TimelineAction(cursor, server -> {
            showTitle(server, ShowText.parse(config.introTitle), ShowText.parse(config.introSubtitle), 12, introStay, 12);
            playTransitionSound(server, 0.7F);
            introParticles(server);
            fireworkWave(server);
        }));
        cursor += config.introTicks;

        int lineIndex = 0;
        for (String storyLine : config.storyLines) {
            // Copies the running index into a final variable for the lambda; odd-indexed lines
            // also fire a firework wave.
            final int index = lineIndex++;
            // The slot minus an 8-tick fade in and a 12-tick fade out, at least 1 tick.
            int stay = Math.max(1, config.storyLineTicks - 20);
            actions.add(new TimelineAction(cursor, server -> {
                showTitle(server, ShowText.parse(storyLine), Component.empty(), 8, stay, 12);
                // Pitch rises 0.06 per line: 0.82, 0.88, 0.94 …
                playTransitionSound(server, 0.82F + index * 0.06F);
                storyParticles(server, index);
                if (index % 2 == 1) {
                    fireworkWave(server);
                }
            }));
            cursor += config.storyLineTicks;
        }

        int readyTick = cursor;
        actions.add(new TimelineAction(readyTick, server -> {
            // The stay is at least 20 ticks; preCountdownTicks 40 gives 24.
            showTitle(server,
                ShowText.melvoroGradient("MACHT EUCH BEREIT", true),
                ShowText.melvoroGradient("Der Start steht kurz bevor", false),
                8, Math.max(20, config.preCountdownTicks - 16), 8);
            playSound(server, SoundEvents.BEACON_ACTIVATE, 1.0F, 0.85F);
            fireworkWave(server);
        }));
        cursor += config.preCountdownTicks;

        for (int n = config.countdownSeconds; n >= 1; n--) {
            int number = n;
            // Pitch climbs 0.10 per number: with 3 seconds, numbers 3, 2, 1 play at 0.80, 0.90 and
            // 1.00.
            float pitch = 0.80F + (config.countdownSeconds - n) * 0.10F;
            actions.add(new TimelineAction(cursor, server -> {
                showTitle(server, ShowText.parse("&6&l" + number), ShowText.parse("&8Projektstart"), 2, 15, 3);
                countdownPulse(server, number);
                if (config.sounds) {
                    for (ServerPlayer player : getParticipants(server)) {
                        player.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1.0F, pitch);
                    }
                }
                // Only the last three numbers add fireworks.
                if (number <= 3) {
                    fireworkWave(server);
                }
            }));
            // Each number occupies exactly one second, whatever the config says.
            cursor += 20;
        }

        int launchStart = cursor;
        actions.add(new TimelineAction(launchStart, server -> {
            // The soundtrack fade begins at the finale tick, not at the end of the show.
            fadeOutSoundtrack(server, config.musicFadeOutSeconds);
            showTitle(server, ShowText.parse(config.finalTitle), ShowText.parse(config.finalSubtitle), 3, 55, 12);
            if (config.sounds) {
                playSound(server, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
            }
            finaleParticles(server);
            fireworkFinale(server);
            if (config.finalChatMessage) {
                broadcastToParticipants(server, ShowText.melvoroMessage(config.finalChatText));
            }
        }));

        if (config.launchPlayers) {
            // Launch order follows PARTICIPANTS, so late joiners go last. With interval 10 and
            // glide delay 15, three players launch at 320, 330 and 340 and are armed at 335, 345
            // and 355.
            List<UUID> launchOrder = new ArrayList<>(PARTICIPANTS);
            for (int i = 0; i < launchOrder.size(); i++) {
                UUID uuid = launchOrder.get(i);
                int launchTick = launchStart + i * config.launchIntervalTicks;
                actions.add(new TimelineAction(launchTick, server -> launchPlayer(server, uuid, config)));
                actions.add(new TimelineAction(launchTick + config.glideDelayTicks, server -> armGlideAndBoost(server, uuid, config)));
            }
        } else {
            // Without launching, players are released 5 ticks after the finale and marked
            // launched, so freezing and lasers stop for them.
            actions.add(new TimelineAction(launchStart + 5, server -> {
                unfreezeAll();
                LAUNCHED.addAll(PARTICIPANTS);
            }));
        }

        // Ticks from the first launch to the last glide arming: three players with interval 10 and
        // delay 15 give 2 * 10 + 15 = 35; zero participants count as one.
        int launchDuration = config.launchPlayers
            ? Math.max(0, (Math.max(1, participantCount) - 1) * config.launchIntervalTicks + config.glideDelayTicks)
            : 0;

        timeline = List.copyOf(actions);
        // The show lasts at least finalTicks after the finale and at least 40 ticks past the last
        // glide arming; in the example totalTicks = 320 + max(finalTicks, 75).
        totalTicks = launchStart + Math.max(config.finalTicks, launchDuration + 40);
    }

    /**
     * Ignores offline or already launched players. When elytras are handed out, the elytra goes on
     * before the freeze is lifted, so the player never leaves the ground without it.
     */
    private static void launchPlayer(MinecraftServer server, UUID uuid, ShowConfig config) {
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null || LAUNCHED.contains(uuid)) {
            return;
        }

        // In test mode the elytra is given only if giveElytraInTestMode also allows it.
        if (config.giveElytra && (!testMode || config.giveElytraInTestMode)) {
            equipTemporaryElytra(player);
        }

        FROZEN.remove(uuid);
        LAUNCHED.add(uuid);

        // Clearing fall distance drops any fall counted before the launch; hurtMarked makes the
        // server push the overwritten velocity to the client.
        player.fallDistance = 0.0F;
        player.setDeltaMovement(0.0, config.launchUpVelocity, 0.0);
        player.hurtMarked = true;

        if (config.particles) {
            ServerLevel level = player.serverLevel();
            level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.15, player.getZ(),
                scaledParticleCount(12), 0.45, 0.14, 0.45, 0.08);
            level.sendParticles(ParticleTypes.FIREWORK, player.getX(), player.getY() + 0.80, player.getZ(),
                scaledParticleCount(18), 0.70, 1.20, 0.70, 0.13);
            level.sendParticles(LASER_GOLD, player.getX(), player.getY() + 0.6, player.getZ(),
                scaledParticleCount(8), 0.35, 0.90, 0.35, 0.035);
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (config.sounds) {
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.MASTER, 1.5F, 0.90F);
        }
    }

    /**
     * Acts only for launched players wearing an elytra in the chest. Seeding LAST_SNEAK_STATE with
     * the current sneak state means a player already holding sneak must release and press again
     * before the boost fires.
     */
    private static void armGlideAndBoost(MinecraftServer server, UUID uuid, ShowConfig config) {
        ServerPlayer player = server.getPlayerList().getPlayer(uuid);
        if (player == null || !LAUNCHED.contains(uuid)) {
            return;
        }

        if (isTemporaryElytra(player.getItemBySlot(EquipmentSlot.CHEST)) || player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) {
            tryStartFallFlying(player);
            BOOST_AVAILABLE.add(uuid);
            BOOST_USED.remove(uuid);
            LAST_SNEAK_STATE.put(uuid, player.isShiftKeyDown());
            showBoostHint(player);
            if (config.sounds) {
                player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.MASTER, 0.9F, 1.35F);
            }
        }
    }

    /**
     * Iterates over a copy because spent boosts are removed inside the loop; offline players keep
     * their entry and are checked again once they return.
     */
    private static void handleManualBoosts(MinecraftServer server) {
        if (BOOST_AVAILABLE.isEmpty()) {
            return;
        }

        ShowConfig config = ShowConfig.get();
        for (UUID uuid : new ArrayList<>(BOOST_AVAILABLE)) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                continue;
            }

            // An airborne player with an elytra who is not gliding is pushed into gliding again
            // each tick, so the upward launch turns into flight.
            if (!player.isFallFlying() && !player.onGround() && (isTemporaryElytra(player.getItemBySlot(EquipmentSlot.CHEST)) || player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA))) {
                tryStartFallFlying(player);
            }

            boolean sneaking = player.isShiftKeyDown();
            boolean wasSneaking = LAST_SNEAK_STATE.getOrDefault(uuid, false);

            // Fires only on the tick sneaking starts while gliding; the boost then moves from
            // available to used and the action bar shows it as spent.
            if (sneaking && !wasSneaking && player.isFallFlying()) {
                performManualBoost(player, config);
                BOOST_AVAILABLE.remove(uuid);
                BOOST_USED.add(uuid);
                LAST_SNEAK_STATE.remove(uuid);
                player.displayClientMessage(ShowText.parse("&8Boost: &c&lVERBRAUCHT"), true);
                continue;
            }

            LAST_SNEAK_STATE.put(uuid, sneaking);
            // The hint is resent every boostHintRefreshTicks server ticks, at least once per tick,
            // so the action bar text stays visible while the boost is unused.
            if ((serverTickCounter % Math.max(1, config.boostHintRefreshTicks)) == 0L) {
                showBoostHint(player);
            }
        }
    }

    /**
     * Keeps a quarter of the current velocity and adds the unit look direction times
     * glideBoostHorizontal plus glideBoostVertical upward. Example: velocity (0.4, −0.2, 0), look
     * (1, 0, 0), horizontal 1.5 and vertical 0.3 give (0.1, −0.05, 0) + (1.5, 0, 0) + (0, 0.3, 0)
     * = (1.6, 0.25, 0).
     */
    private static void performManualBoost(ServerPlayer player, ShowConfig config) {
        Vec3 look = player.getLookAngle();
        // A near-zero look vector is replaced by +Z so the boost always has a direction to push
        // along.
        if (look.lengthSqr() < 0.0001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        look = look.normalize();

        Vec3 current = player.getDeltaMovement();
        Vec3 boost = current.scale(0.25)
            .add(look.scale(config.glideBoostHorizontal))
            .add(0.0, config.glideBoostVertical, 0.0);
        player.setDeltaMovement(boost);
        player.fallDistance = 0.0F;
        player.hurtMarked = true;

        if (config.particles) {
            ServerLevel level = player.serverLevel();
            level.sendParticles(ParticleTypes.FIREWORK, player.getX(), player.getY() + 0.80, player.getZ(),
                scaledParticleCount(24), 0.80, 0.80, 0.80, 0.20);
            level.sendParticles(LASER_CYAN, player.getX(), player.getY() + 0.8, player.getZ(),
                scaledParticleCount(10), 0.55, 0.55, 0.55, 0.07);
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (config.sounds) {
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.MASTER, 2.0F, 0.92F);
            player.playNotifySound(SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.MASTER, 1.2F, 1.20F);
        }
    }

    /**
     * Sent as an action bar overlay, replacing whatever action bar text is shown.
     */
    private static void showBoostHint(ServerPlayer player) {
        player.displayClientMessage(ShowText.parse("&6Sneaken &8= &4&lBOOST &8(&f1x&8)"), true);
    }

    private static void clearBoostState() {
        BOOST_AVAILABLE.clear();
        BOOST_USED.clear();
        LAST_SNEAK_STATE.clear();
    }

    /**
     * Per-player variant used on logout and elytra cleanup.
     */
    private static void clearBoostState(UUID uuid) {
        BOOST_AVAILABLE.remove(uuid);
        BOOST_USED.remove(uuid);
        LAST_SNEAK_STATE.remove(uuid);
    }

    /**
     * Looks up a public no-argument method by name at run time and calls it; if it is missing or
     * the call fails, the player simply does not start gliding automatically.
     */
    private static void tryStartFallFlying(ServerPlayer player) {
        try {
            player.getClass().getMethod("tryToStartFallFlying").invoke(player);
        } catch (ReflectiveOperationException ignored) {
            // Ohne diese Methode bleibt der Gleitflug dem Spieler überlassen.
        }
    }

    /**
     * Horizontal unit vector from the stage to the player when teleportOnPrepare is set and the
     * player stands more than 0.1 blocks away from it; otherwise the player's horizontal look
     * direction, or +Z when looking straight up or down.
     */
    private static Vec3 outwardDirection(ServerPlayer player, ShowConfig config) {
        Vec3 outward = new Vec3(player.getX() - config.stage.x, 0.0, player.getZ() - config.stage.z);
        if (config.teleportOnPrepare && outward.lengthSqr() > 0.01) {
            return outward.normalize();
        }
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        if (horizontal.lengthSqr() < 0.01) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return horizontal.normalize();
    }

    /**
     * The original chest item is stored only on the first equip, so a second equip does not
     * overwrite it with the show elytra itself. Stray show elytras elsewhere in the inventory are
     * removed, leaving only the worn copy.
     */
    private static void equipTemporaryElytra(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (!ORIGINAL_CHEST.containsKey(uuid)) {
            ORIGINAL_CHEST.put(uuid, player.getItemBySlot(EquipmentSlot.CHEST).copy());
        }
        TEMP_ELYTRA_EQUIPPED_AT.put(uuid, serverTickCounter);
        removeTemporaryElytraFromLooseInventory(player);
        player.setItemSlot(EquipmentSlot.CHEST, createTemporaryElytra(player));
        player.containerMenu.broadcastChanges();
    }

    /**
     * Adds the marker name plus Curse of Binding, which keeps players from taking it out of the
     * armor slot, and Curse of Vanishing, which deletes it on death. If the enchantment lookup
     * fails, the named elytra is still returned.
     */
    private static ItemStack createTemporaryElytra(ServerPlayer player) {
        ItemStack stack = new ItemStack(Items.ELYTRA);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(TEMP_ELYTRA_NAME)
            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        try {
            HolderLookup.RegistryLookup<Enchantment> enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            stack.enchant(enchantments.getOrThrow(Enchantments.BINDING_CURSE), 1);
            stack.enchant(enchantments.getOrThrow(Enchantments.VANISHING_CURSE), 1);
        } catch (Exception ignored) {
            // Die Flüche sind optional; die Elytra wird auch ohne sie vergeben.
        }
        return stack;
    }

    /**
     * Null, empty and non-elytra stacks are rejected first; a match then requires the custom
     * name's plain text to equal TEMP_ELYTRA_NAME exactly.
     */
    private static boolean isTemporaryElytra(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(Items.ELYTRA)) {
            return false;
        }
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        return customName != null && TEMP_ELYTRA_NAME.equals(customName.getString());
    }

    /**
     * Runs every server tick in any phase for each online holder of a show elytra: it keeps fall
     * damage off, holds the elytra in the chest slot and removes it once the player has landed.
     */
    private static void enforceTemporaryElytras(MinecraftServer server) {
        if (ORIGINAL_CHEST.isEmpty()) {
            return;
        }
        for (UUID uuid : new ArrayList<>(ORIGINAL_CHEST.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                continue;
            }
            player.fallDistance = 0.0F;
            removeTemporaryElytraFromLooseInventory(player);

            // Offene Container werden geschlossen, damit die Elytra nicht herausgenommen werden kann;
            // danach wird der Brust-Slot autoritativ wiederhergestellt.
            if (player.containerMenu != player.inventoryMenu) {
                player.closeContainer();
            }

            // If the chest slot no longer holds the show elytra, whatever is there goes to the
            // inventory, or is dropped when the inventory is full, and a fresh elytra is put back.
            ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
            if (!isTemporaryElytra(chest)) {
                if (!chest.isEmpty()) {
                    ItemStack displaced = chest.copy();
                    if (!player.getInventory().add(displaced)) {
                        player.drop(displaced, false);
                    }
                }
                player.setItemSlot(EquipmentSlot.CHEST, createTemporaryElytra(player));
            }

            // A missing timestamp counts as equipped now, giving age 0. Example: equipped at
            // counter 1000 with minimumElytraTicks 60, a landing at 1040 is ignored, while one at
            // 1060 or later removes the elytra if the player is on the ground, not gliding and
            // moving vertically slower than 0.08 per tick.
            long equippedAt = TEMP_ELYTRA_EQUIPPED_AT.getOrDefault(uuid, serverTickCounter);
            long age = serverTickCounter - equippedAt;
            boolean safelyLanded = age >= ShowConfig.get().minimumElytraTicks
                && player.onGround()
                && !player.isFallFlying()
                && Math.abs(player.getDeltaMovement().y) < 0.08;
            if (safelyLanded) {
                cleanupTemporaryElytra(player);
                player.sendSystemMessage(ShowText.melvoroMessage("Du bist gelandet. Die Startshow-Elytra wurde entfernt."));
                continue;
            }

            // Serverseitig erzwungene Slot-Änderungen müssen dem Client explizit bestätigt werden.
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Clears show elytras from the main inventory, the offhand and the stack on the cursor; armor
     * slots are left alone, so the worn copy stays.
     */
    private static void removeTemporaryElytraFromLooseInventory(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().items.size(); i++) {
            if (isTemporaryElytra(player.getInventory().items.get(i))) {
                player.getInventory().items.set(i, ItemStack.EMPTY);
            }
        }
        for (int i = 0; i < player.getInventory().offhand.size(); i++) {
            if (isTemporaryElytra(player.getInventory().offhand.get(i))) {
                player.getInventory().offhand.set(i, ItemStack.EMPTY);
            }
        }
        if (isTemporaryElytra(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
    }

    /**
     * Also runs for players without a show elytra. Then original is null, the chest slot changes
     * only if it holds a show elytra, and only boost, action bar and flight state are reset.
     */
    private static void cleanupTemporaryElytra(ServerPlayer player) {
        UUID uuid = player.getUUID();
        clearBoostState(uuid);
        player.displayClientMessage(Component.empty(), true);
        ItemStack original = ORIGINAL_CHEST.remove(uuid);
        TEMP_ELYTRA_EQUIPPED_AT.remove(uuid);

        removeTemporaryElytraFromLooseInventory(player);

        // Liegt statt der Elytra ein anderer Gegenstand im Brust-Slot, wandert er ins Inventar,
        // bevor das ursprüngliche Brustteil zurückgelegt wird.
        ItemStack currentChest = player.getItemBySlot(EquipmentSlot.CHEST);
        // A show elytra is simply removed. Another item in the chest while an original exists is
        // moved aside so the original can go back. Without an original, a non-elytra chest item
        // stays in place.
        if (isTemporaryElytra(currentChest)) {
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        } else if (original != null && !currentChest.isEmpty()) {
            ItemStack displaced = currentChest.copy();
            if (!player.getInventory().add(displaced)) {
                player.drop(displaced, false);
            }
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        }

        // An empty original leaves the chest slot empty.
        if (original != null && !original.isEmpty()) {
            player.setItemSlot(EquipmentSlot.CHEST, original);
        }

        player.containerMenu.broadcastChanges();
        restoreFlightSafety(player);
    }

    /**
     * Only online players are cleaned; offline ones keep their ORIGINAL_CHEST entry until they log
     * out through onPlayerLogout or come back. Timestamps without a matching ORIGINAL_CHEST entry
     * are dropped.
     */
    private static void cleanupAllTemporaryElytras(MinecraftServer server) {
        for (UUID uuid : new ArrayList<>(ORIGINAL_CHEST.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                cleanupTemporaryElytra(player);
            }
        }
        TEMP_ELYTRA_EQUIPPED_AT.keySet().removeIf(uuid -> !ORIGINAL_CHEST.containsKey(uuid));
    }

    /**
     * Ends the timeline normally. Players still wearing a show elytra keep their flight safety and
     * boost state, because enforceTemporaryElytras removes the elytra and restores flight when
     * they land.
     */
    private static void finish(MinecraftServer server) {
        running = false;
        countdownActive = false;
        prepared = false;
        tick = 0;
        timeline = List.of();

        unfreezeAll();
        for (ServerPlayer player : getParticipants(server)) {
            if (!ORIGINAL_CHEST.containsKey(player.getUUID())) {
                restoreFlightSafety(player);
            }
        }
        LAUNCHED.clear();
        PARTICIPANTS.clear();
        SPAWN_ASSIGNMENTS.clear();
        soundtrackStarted = false;
        soundtrackStartNanos = -1L;
        lastProcessedBeatIndex = -1;
        participantsLocked = false;
        testMode = false;
    }

    /**
     * Sends timing, then subtitle, then title; the client displays a title when the title packet
     * arrives, so the subtitle has to be set first.
     */
    private static void showTitle(MinecraftServer server, Component title, Component subtitle, int fadeIn, int stay, int fadeOut) {
        for (ServerPlayer player : getParticipants(server)) {
            player.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    /**
     * Zero fades and a one-tick stay make any current title disappear at once.
     */
    private static void clearTitle(ServerPlayer player) {
        player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 1, 0));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.empty()));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
    }

    /**
     * Seconds are recomputed every tick, but the display, teleport and music decisions run only
     * when the value changes, so once per second. With 10 seconds, musicLeadSeconds 5 and
     * teleportLeadSeconds 3, music starts when the display reaches 5 and players are locked at 3.
     */
    private static void tickPreShowCountdown(MinecraftServer server) {
        ShowConfig config = ShowConfig.get();
        // Handles a countdown that has no ticks left on entry.
        if (countdownTicksRemaining <= 0) {
            beginShow(server, config);
            return;
        }

        int secondsRemaining = Math.max(0, (countdownTicksRemaining + 19) / 20);
        if (secondsRemaining != lastCountdownSecond) {
            lastCountdownSecond = secondsRemaining;
            updateCountdownDisplay(server, secondsRemaining);

            // Locking happens once, when the displayed seconds first reach teleportLeadSeconds or
            // fewer.
            if (!participantsLocked && secondsRemaining <= config.teleportLeadSeconds) {
                // Die Teilnehmer bleiben bis hierhin frei.
                // Erst kurz vor Showbeginn werden alle gleichzeitig genau einmal an ihre festen Positionen versetzt.
                if (!lockParticipantsForShow(server, config)) {
                    // Returning stops the countdown here because abort, called during the failed
                    // lock, has already reset every flag.
                    return;
                }
            }

            if (!soundtrackStarted && config.music && secondsRemaining <= config.musicLeadSeconds) {
                startSoundtrack(server);
            }
        }

        // beginShow runs in the same tick the counter hits zero, so a 200-tick countdown begins
        // the show on its 200th tick.
        countdownTicksRemaining--;
        if (countdownTicksRemaining <= 0) {
            beginShow(server, config);
        }
    }

    /**
     * Only participants see the countdown; other online players get nothing.
     */
    private static void updateCountdownDisplay(MinecraftServer server, int secondsRemaining) {
        for (ServerPlayer player : getParticipants(server)) {
            updateCountdownDisplay(player, secondsRemaining);
        }
    }

    private static void updateCountdownDisplay(ServerPlayer player, int secondsRemaining) {
        player.connection.send(new ClientboundSetActionBarTextPacket(
            ShowText.parse("&6&lSHOW BEGINNT IN " + formatCountdown(secondsRemaining))
        ));
    }

    private static void restoreCountdownDisplay(MinecraftServer server) {
        for (ServerPlayer player : getParticipants(server)) {
            player.connection.send(new ClientboundSetActionBarTextPacket(Component.empty()));
        }
    }

    /**
     * Two-digit minutes and seconds, so 75 becomes 01:15; negatives show as 00:00, and Locale.ROOT
     * keeps the digits independent of the server locale.
     */
    private static String formatCountdown(int totalSeconds) {
        int safeSeconds = Math.max(0, totalSeconds);
        int minutes = safeSeconds / 60;
        int seconds = safeSeconds % 60;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    /**
     * The chime plays 0.35 higher than the pling, capped at 2.0: pitch 1.8 gives a chime at 2.0.
     */
    private static void playTransitionSound(MinecraftServer server, float pitch) {
        if (!ShowConfig.get().sounds) {
            return;
        }
        for (ServerPlayer player : getParticipants(server)) {
            player.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 0.70F, pitch);
            player.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.MASTER, 0.25F, Math.min(2.0F, pitch + 0.35F));
        }
    }

    /**
     * Sendet dem anfragenden Client direkt ein Soundtrack-Testsignal.
     * Das umgeht den Server-Countdown.
     */
    public static void playMusicTest(ServerPlayer player) {
        // The test signal plays at a volume of at least 0.85, so it is audible even when the show
        // volume is set low.
        ShowConfig config = ShowConfig.get();
        float volume = Math.max(0.85F, config.soundtrackVolume);
        PacketDistributor.sendToPlayer(player, MusicControlPayload.play(volume, true));
        player.sendSystemMessage(ShowText.melvoroMessage("Java-Audio-Testsignal an deinen Client gesendet. Achte auf die Diagnosemeldungen im Chat."));
    }

    /**
     * Stoppt nur den lokalen Java-Audio-Test des anfragenden Clients.
     */
    public static void stopMusicTest(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, MusicControlPayload.stop(true));
    }

    /**
     * Resets the beat clock to now, so beat sync counts from the moment the play packets go out.
     */
    private static void startSoundtrack(MinecraftServer server) {
        ShowConfig config = ShowConfig.get();
        if (!config.music) {
            return;
        }
        soundtrackStartNanos = System.nanoTime();
        lastProcessedBeatIndex = -1;
        for (ServerPlayer player : getParticipants(server)) {
            sendSoundtrackStart(player, config);
        }
        soundtrackStarted = true;
    }

    /**
     * The volume floor is 0.05, so a configured 0 still plays very quietly.
     */
    private static void sendSoundtrackStart(ServerPlayer player, ShowConfig config) {
        float volume = Math.max(0.05F, config.soundtrackVolume);
        PacketDistributor.sendToPlayer(player, MusicControlPayload.play(volume, false));
    }

    /**
     * Converts seconds to milliseconds, so 3 becomes 3000 and negatives become 0.
     * soundtrackStartNanos is kept, so beat-synced lights continue after the fade begins.
     */
    private static void fadeOutSoundtrack(MinecraftServer server, int fadeSeconds) {
        if (!soundtrackStarted) {
            return;
        }
        int fadeMillis = Math.max(0, fadeSeconds) * 1000;
        for (ServerPlayer player : getParticipants(server)) {
            PacketDistributor.sendToPlayer(player, MusicControlPayload.fadeOut(fadeMillis));
        }
        soundtrackStarted = false;
    }

    /**
     * Sent to every online player, not only participants, and resets beat tracking as well.
     */
    private static void stopSoundtrack(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, MusicControlPayload.stop(false));
        }
        soundtrackStarted = false;
        soundtrackStartNanos = -1L;
        lastProcessedBeatIndex = -1;
    }

    private static void playSound(MinecraftServer server, SoundEvent sound, float volume, float pitch) {
        if (!ShowConfig.get().sounds) {
            return;
        }
        for (ServerPlayer player : getParticipants(server)) {
            player.playNotifySound(sound, SoundSource.MASTER, volume, pitch);
        }
    }

    /**
     * Colors cycle by participant position. Because the index is read after its increment, sparks
     * appear on the 1st, 6th, 11th … participant.
     */
    private static void introParticles(MinecraftServer server) {
        if (!ShowConfig.get().particles) {
            return;
        }

        int index = 0;
        for (ServerPlayer player : getParticipants(server)) {
            ServerLevel level = player.serverLevel();
            DustParticleOptions primary = LASER_COLORS[index++ % LASER_COLORS.length];
            level.sendParticles(primary, player.getX(), player.getY() + 1.1, player.getZ(),
                scaledParticleCount(7), 0.75, 0.85, 0.75, 0.01);
            level.sendParticles(LASER_GOLD, player.getX(), player.getY() + 1.7, player.getZ(),
                scaledParticleCount(3), 0.45, 0.50, 0.45, 0.005);
            if (index % 5 == 1) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0, player.getZ(),
                    scaledParticleCount(2), 0.45, 0.55, 0.45, 0.025);
            }
        }
    }

    /**
     * The color follows the story index, and the dust count is 5 + min(3, index), so 5 to 8.
     * Sparks appear where playerIndex + index is a multiple of 4, shifting from line to line.
     */
    private static void storyParticles(MinecraftServer server, int index) {
        if (!ShowConfig.get().particles) {
            return;
        }

        DustParticleOptions color = LASER_COLORS[Math.floorMod(index, LASER_COLORS.length)];
        int playerIndex = 0;
        for (ServerPlayer player : getParticipants(server)) {
            ServerLevel level = player.serverLevel();
            level.sendParticles(color, player.getX(), player.getY() + 1.25, player.getZ(),
                scaledParticleCount(5 + Math.min(3, index)), 0.65, 0.75, 0.65, 0.008);
            if ((playerIndex++ + index) % 4 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0, player.getZ(),
                    scaledParticleCount(2), 0.35, 0.45, 0.35, 0.025);
            }
        }
    }

    /**
     * Intensity is countdownSeconds − number + 1: with 5 seconds, number 5 gives 1 and number 1
     * gives 5, so particle counts grow toward launch.
     */
    private static void countdownPulse(MinecraftServer server, int number) {
        if (!ShowConfig.get().particles) {
            return;
        }

        int intensity = Math.max(1, ShowConfig.get().countdownSeconds - number + 1);
        DustParticleOptions color = LASER_COLORS[Math.floorMod(intensity - 1, LASER_COLORS.length)];
        int playerIndex = 0;
        for (ServerPlayer player : getParticipants(server)) {
            ServerLevel level = player.serverLevel();
            level.sendParticles(color, player.getX(), player.getY() + 1.20, player.getZ(),
                scaledParticleCount(4 + intensity), 0.55, 0.65, 0.55, 0.010);
            if ((playerIndex++ + number) % 5 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.1, player.getZ(),
                    scaledParticleCount(2), 0.30, 0.40, 0.30, 0.030);
            }
            // playerIndex was already incremented, so at number 1 the fireworks hit the 1st, 7th,
            // 13th … participant.
            if (number == 1 && playerIndex % 6 == 1) {
                level.sendParticles(ParticleTypes.FIREWORK, player.getX(), player.getY() + 2.0, player.getZ(),
                    scaledParticleCount(4), 0.55, 0.60, 0.55, 0.080);
            }
        }
    }

    /**
     * Returns EMPTY when beat sync is off or no soundtrack has started. Example: 12.3 s after
     * start with beatSyncDelayTicks 4, the lookup uses 12300 − 200 = 12100 ms; results below zero
     * are clamped to 0.
     */
    private static BeatMap.State currentBeatState(ShowConfig config) {
        if (!config.beatSyncLightShow || soundtrackStartNanos <= 0L) {
            return BeatMap.State.EMPTY;
        }
        long elapsedMillis = (System.nanoTime() - soundtrackStartNanos) / 1_000_000L;
        // Verschiebt die Lichtshow um die konfigurierte Verzögerung gegenüber der Musik.
        elapsedMillis -= (config.beatSyncDelayTicks * 50L);
        return BeatMap.stateAtMillis(Math.max(0L, elapsedMillis));
    }

    /**
     * Draws one beat's accent for each dimension that has unlaunched participants.
     */
    private static void beatPulse(MinecraftServer server, BeatMap.State beatState) {
        ShowConfig config = ShowConfig.get();
        if (!beatState.valid()) {
            return;
        }

        Map<ServerLevel, List<ServerPlayer>> groups = participantsByLevel(server);
        float intensity = beatState.intensity();
        boolean strong = intensity >= config.strongBeatThreshold;
        // The very-strong threshold is 0.18 above the strong one, capped at 0.96: a threshold of
        // 0.7 gives 0.88, a threshold of 0.85 gives 0.96.
        boolean veryStrong = intensity >= Math.min(0.96F, config.strongBeatThreshold + 0.18F);
        // The accent mode changes every two beats: beats 0–1 use mode 0, 2–3 mode 1, … 10–11 mode
        // 5, then it repeats.
        int accentMode = Math.floorMod(beatState.index() / 2, 6);

        for (Map.Entry<ServerLevel, List<ServerPlayer>> entry : groups.entrySet()) {
            ServerLevel level = entry.getKey();
            List<ServerPlayer> players = entry.getValue();
            if (players.isEmpty()) {
                continue;
            }

            // Each dimension group gets its own center and radius, so players in different
            // dimensions see separate, complete effects.
            Vec3 center = showCenter(level, players, config);
            double spread = groupHorizontalSpread(players, center);
            // The group's spread plus 2.5 blocks, capped at 14, but never below lightShowRadius:
            // with radius 6 and spread 8 the result is 10.5; with spread 20 it is 14.
            double radius = Math.max(config.lightShowRadius, Math.min(14.0, spread + 2.5));

            int colorIndex = Math.floorMod(beatState.index(), LASER_COLORS.length);
            if (config.laserPulseRing) {
                // Ring density follows intensity: 0 gives 9 points and 1 gives 20.
                int ringPoints = 9 + Math.round(intensity * 11.0F);
                double pulseRadius = radius * (0.42 + intensity * 0.30);
                spawnLaserRing(level, center.add(0.0, 0.32, 0.0), pulseRadius, colorIndex, ringPoints);
            }

            // Weak beats draw only the ring above; accents and sparks need at least the strong
            // threshold.
            if (strong) {
                switch (accentMode) {
                    case 0 -> spawnLaserSpokes(level, center.add(0.0, 0.45, 0.0), radius, config.laserHeight + intensity * 2.5,
                        colorIndex + 1, veryStrong ? 6 : 4, Math.max(8, config.laserBeamPoints - 5), beatState.index() * 0.21);
                    case 1 -> {
                        int pillars = veryStrong ? 6 : 4;
                        for (int i = 0; i < pillars; i++) {
                            double a = beatState.index() * 0.19 + (Math.PI * 2.0 * i / pillars);
                            Vec3 bottom = center.add(Math.cos(a) * radius * 0.78, 0.25, Math.sin(a) * radius * 0.78);
                            Vec3 top = bottom.add(0.0, config.laserHeight * (0.72 + intensity * 0.18), 0.0);
                            spawnLaserLine(level, bottom, top, colorIndex + i, Math.max(9, config.laserBeamPoints - 5));
                        }
                    }
                    case 2 -> {
                        Vec3 halo = center.add(0.0, config.laserHeight * 0.72, 0.0);
                        spawnLaserRing(level, halo, radius * 0.56, colorIndex + 2, veryStrong ? 22 : 16);
                        for (int i = 0; i < (veryStrong ? 6 : 4); i++) {
                            double a = beatState.index() * 0.17 + (Math.PI * 2.0 * i / (veryStrong ? 6 : 4));
                            Vec3 from = halo.add(Math.cos(a) * radius * 0.56, 0.0, Math.sin(a) * radius * 0.56);
                            Vec3 to = center.add(Math.cos(a + Math.PI) * radius * 0.32, 0.35, Math.sin(a + Math.PI) * radius * 0.32);
                            spawnLaserLine(level, from, to, colorIndex + i, Math.max(8, config.laserBeamPoints - 7));
                        }
                    }
                    case 3 -> {
                        int fan = veryStrong ? 6 : 4;
                        for (int i = 0; i < fan; i++) {
                            double side = (i & 1) == 0 ? 1.0 : -1.0;
                            double a = beatState.index() * 0.14 + (i / 2) * 0.30;
                            Vec3 from = center.add(side * radius, 0.30, Math.sin(a) * radius * 0.42);
                            Vec3 to = center.add(-side * radius * 0.18, config.laserHeight * (0.72 + intensity * 0.20), Math.cos(a) * radius * 0.26);
                            spawnLaserLine(level, from, to, colorIndex + i, Math.max(8, config.laserBeamPoints - 6));
                        }
                    }
                    case 4 -> spawnLaserHelix(level, center.add(0.0, 0.35, 0.0), radius * 0.44, config.laserHeight * 0.72,
                        colorIndex, veryStrong ? 28 : 20, veryStrong ? 2.2 : 1.5, beatState.index() * 0.28);
                    default -> {
                        int rays = veryStrong ? 8 : 5;
                        Vec3 origin = center.add(0.0, 1.0, 0.0);
                        for (int i = 0; i < rays; i++) {
                            double a = beatState.index() * 0.22 + (Math.PI * 2.0 * i / rays);
                            Vec3 endPoint = center.add(Math.cos(a) * radius * 1.05,
                                config.laserHeight * (0.46 + intensity * 0.28) + Math.sin(a * 2.0) * 1.4,
                                Math.sin(a) * radius * 1.05);
                            spawnLaserLine(level, origin, endPoint, colorIndex + i, Math.max(8, config.laserBeamPoints - 5));
                        }
                    }
                }

                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y + 1.0, center.z,
                    scaledParticleCount(2 + Math.round(intensity * 2.0F)), 0.42, 0.55, 0.42, 0.030);
            }

            // The crown is added on top of whichever accent mode ran.
            if (veryStrong) {
                Vec3 crownCenter = center.add(0.0, config.laserHeight * 0.78, 0.0);
                spawnLaserRing(level, crownCenter, radius * 0.50, colorIndex + 2, 18);
                spawnLaserRing(level, crownCenter.add(0.0, 1.4, 0.0), radius * 0.30, colorIndex + 3, 12);
                for (int spoke = 0; spoke < 4; spoke++) {
                    double a = beatState.index() * 0.23 + (spoke * Math.PI / 2.0);
                    Vec3 rim = crownCenter.add(Math.cos(a) * radius * 0.50, 0.0, Math.sin(a) * radius * 0.50);
                    spawnLaserLine(level, rim, center.add(0.0, config.laserHeight * 1.05, 0.0), colorIndex + spoke, Math.max(8, config.laserBeamPoints - 8));
                }
                level.sendParticles(ParticleTypes.FIREWORK, center.x, center.y + config.laserHeight * 0.72, center.z,
                    scaledParticleCount(2), 0.35, 0.30, 0.35, 0.030);
            }
        }

        // Distant fireworks fire only on very strong beats whose index is a multiple of 12.
        if (config.beatDropAccents && veryStrong && Math.floorMod(beatState.index(), 12) == 0) {
            launchDistantFireworkWave(server, false);
        }
    }

    /**
     * Smoothstep curve with the phase clamped to 0..1: 0.5 stays 0.5, while 0.25 becomes 0.0625 ×
     * 2.5 = 0.15625, so motion starts and ends slowly.
     */
    private static double easeInOut(float phase) {
        double p = Math.max(0.0, Math.min(1.0, phase));
        return p * p * (3.0 - 2.0 * p);
    }

    /**
     * Without beat sync, frames are counted from the show tick. With beat sync, the beat index
     * drives pattern choice and angles.
     */
    private static void lightShowAnimation(MinecraftServer server, int currentTick, BeatMap.State beatState) {
        ShowConfig config = ShowConfig.get();
        Map<ServerLevel, List<ServerPlayer>> groups = participantsByLevel(server);
        int frame = currentTick / Math.max(1, config.lightShowIntervalTicks);
        boolean beatSynced = config.beatSyncLightShow && beatState.valid();
        int beatIndex = beatSynced ? beatState.index() : frame;
        float beatIntensity = beatSynced ? beatState.intensity() : 0.45F;
        float beatPhase = beatSynced ? beatState.phase() : 0.0F;
        int patternSpan = Math.max(2, config.lightShowPatternBeats);
        int phrase = beatSynced ? beatIndex / patternSpan : frame / patternSpan;
        int patternCount = config.dynamicShowPhases ? 12 : 6;
        // Adding phrase / 5 skips a pattern every fifth phrase: phrase 7 gives 7 + 1 = 8, which is
        // pattern 8 out of 12 or 8 mod 6 = 2 out of 6.
        int pattern = Math.floorMod(phrase + (phrase / 5), patternCount);
        // The phase changes every three phrases and cycles through four; with dynamic phases off
        // it stays at 1, which takes the default energy 0.92 and no beam offset.
        int showPhase = config.dynamicShowPhases ? Math.floorMod(phrase / 3, 4) : 1; // ruhig, spannend, Drop, Afterglow

        for (Map.Entry<ServerLevel, List<ServerPlayer>> entry : groups.entrySet()) {
            ServerLevel level = entry.getKey();
            List<ServerPlayer> players = entry.getValue();
            if (players.isEmpty()) {
                continue;
            }

            Vec3 center = showCenter(level, players, config);
            double spread = groupHorizontalSpread(players, center);
            double sourceRadius = Math.max(config.lightShowRadius, Math.min(14.0, spread + 2.5));
            // With beat sync the angle advances 0.36 per beat plus an eased swing within the beat;
            // without it the angle grows linearly with the show tick times laserSweepSpeed.
            double baseAngle = beatSynced
                ? beatIndex * 0.36 + easeInOut(beatPhase) * Math.PI * (0.28 + beatIntensity * 0.48)
                : currentTick * config.laserSweepSpeed;
            double phaseEnergy = switch (showPhase) {
                case 0 -> 0.72; // ruhig
                case 2 -> 1.12; // Drop
                case 3 -> 0.84; // Afterglow
                default -> 0.92;
            };
            int phaseBeamOffset = switch (showPhase) {
                case 0 -> -2;
                case 2 -> 2;
                default -> 0;
            };
            int beatBoost = (beatSynced && beatIntensity >= config.strongBeatThreshold) ? 1 : 0;
            // Clamped to 3..8 beams: laserBeamCount 6 in the drop phase (+2) on a strong beat (+1)
            // gives 9, reduced to 8.
            int beamCount = Math.max(3, Math.min(8, config.laserBeamCount + phaseBeamOffset + beatBoost));
            // Example energy: phase 0.92 with the default intensity 0.45 gives 0.92 × (0.76 +
            // 0.189) ≈ 0.873.
            double energy = phaseEnergy * (0.76 + beatIntensity * 0.42);

            for (int beam = 0; beam < beamCount; beam++) {
                // Addition binds tighter than &, so this tests the parity of beam + phrase; the
                // quiet phase draws every other beam, switching which half from phrase to phrase.
                if (showPhase == 0 && beamCount > 4 && (beam + phrase & 1) == 1) {
                    continue;
                }

                double sourceAngle = baseAngle + (Math.PI * 2.0 * beam / beamCount);
                double targetAngle;
                double targetRadius;
                double heightOffset;
                switch (pattern) {
                    case 0 -> {
                        // Kreuzende Lichtstrahlen: erzeugen bewusst unterschiedliche Winkel zur Gruppenmitte.
                        targetAngle = sourceAngle + Math.sin(baseAngle * 1.7 + beam) * 0.78;
                        targetRadius = sourceRadius * 0.44;
                        heightOffset = Math.sin(baseAngle + beam) * 1.4;
                    }
                    case 1 -> {
                        // Strahlen zielen auf die gegenüberliegende Seite, abwechselnd hoch und tief.
                        targetAngle = sourceAngle + Math.PI + Math.sin(baseAngle * 1.2) * 0.34;
                        targetRadius = sourceRadius * (0.72);
                        heightOffset = (beam & 1) == 0 ? 1.5 : -0.9;
                    }
                    case 2 -> {
                        // Scheinwerferkreuze über den Mittelpunkt.
                        targetAngle = -baseAngle * 1.3 + beam * 0.28;
                        targetRadius = sourceRadius * 0.15;
                        heightOffset = Math.sin(baseAngle * 2.0 + beam) * 1.0;
                    }
                    case 3 -> {
                        // Netzmuster mit gespiegelten Gegenrichtungen.
                        targetAngle = -sourceAngle + Math.sin(baseAngle + beam * 0.8) * 0.58;
                        targetRadius = sourceRadius * 0.58;
                        heightOffset = Math.cos(baseAngle * 1.5 + beam) * 1.7;
                    }
                    case 4 -> {
                        // Hohe Lichtvorhänge statt waagerechter Sweeps.
                        targetAngle = baseAngle * 0.45 + (beam - beamCount / 2.0) * 0.16;
                        targetRadius = sourceRadius * 0.30;
                        heightOffset = 2.2 + Math.sin(baseAngle * 1.8 + beam * 0.5) * 1.4;
                    }
                    case 5 -> {
                        // Wechselseitige Segmentlichter erzeugen den „vibrierenden“ visuellen Beat.
                        targetAngle = sourceAngle + ((beam & 1) == 0 ? 2.0106192982974678 : -2.0106192982974678);
                        targetRadius = sourceRadius * 0.84;
                        heightOffset = -1.5 + Math.cos(baseAngle * 2.2 + beam) * 0.95;
                    }
                    case 6 -> {
                        // Spirale: enge Rotation mit pulsierendem Radius.
                        targetAngle = sourceAngle + baseAngle * 1.35 + beam * 0.20;
                        targetRadius = sourceRadius * (0.28 + 0.20 * (0.5 + 0.5 * Math.sin(baseAngle + beam)));
                        heightOffset = Math.sin(baseAngle * 2.4 + beam * 0.9) * 2.0;
                    }
                    case 7 -> {
                        // Dachlicht: fächerförmige Strahlen oberhalb der Szene.
                        targetAngle = sourceAngle + Math.sin(baseAngle * 0.7) * 0.16;
                        targetRadius = sourceRadius * 0.48;
                        heightOffset = ((beam & 1) == 0 ? 2.2 : -0.4) + Math.sin(baseAngle) * 0.6;
                    }
                    case 8 -> {
                        // Wellenbild über die Bühne/den Gruppenbereich.
                        double wave = Math.sin(baseAngle * 1.4 + beam * 0.72);
                        targetAngle = baseAngle + Math.PI / 2.0 + wave * 0.20;
                        targetRadius = sourceRadius * (0.80 + wave * 0.10);
                        heightOffset = wave * 3.1;
                    }
                    case 9 -> {
                        // Doppelfächer aus Mitte nach außen.
                        double side = beam < beamCount / 2.0 ? -1.0 : 1.0;
                        targetAngle = baseAngle + side * (0.68 + (beam % Math.max(1, beamCount / 2)) * 0.15);
                        targetRadius = sourceRadius * 0.66;
                        heightOffset = 0.6 + Math.sin(baseAngle * 1.3 + beam) * 1.8;
                    }
                    case 10 -> {
                        // Schnelles Tempomuster mit engem Radius und starker Höhenbewegung.
                        targetAngle = baseAngle * 2.0 + beam * 0.44;
                        targetRadius = sourceRadius * 0.40;
                        heightOffset = Math.sin(baseAngle * 2.8 + beam * 1.15) * 3.4;
                    }
                    // The star rays are drawn here, and continue skips the common beam code and
                    // the sparks below.
                    default -> {
                        // Zentraler Sternschein, der sich bewusst hochstreckt und nicht nur flach rotiert.
                        double rayAngle = baseAngle + (Math.PI * 2.0 * beam / beamCount);
                        Vec3 startPoint = center.add(Math.cos(rayAngle) * 0.4, 1.0, Math.sin(rayAngle) * 0.4);
                        Vec3 endPoint = center.add(Math.cos(rayAngle) * sourceRadius * (0.95 + beatIntensity * 0.18),
                            config.laserHeight * (0.48 + beatIntensity * 0.22) + Math.sin(rayAngle * 2.0 + baseAngle) * 1.6,
                            Math.sin(rayAngle) * sourceRadius * (0.95 + beatIntensity * 0.18));
                        int colorIndex = Math.floorMod(beam + phrase * 2 + beatIndex, LASER_COLORS.length);
                        spawnLaserLine(level, startPoint, endPoint, colorIndex, Math.max(10, config.laserBeamPoints - 3));
                        continue;
                    }
                }

                // Sources sit on a circle of sourceRadius, 0.25 above the center; the patterns
                // only choose where each beam ends.
                Vec3 startPoint = new Vec3(center.x + Math.cos(sourceAngle) * sourceRadius, center.y + 0.25, center.z + Math.sin(sourceAngle) * sourceRadius);
                Vec3 endPoint = new Vec3(center.x + Math.cos(targetAngle) * targetRadius,
                    center.y + (config.laserHeight + beatIntensity * 2.2) * energy + heightOffset,
                    center.z + Math.sin(targetAngle) * targetRadius);
                // The quiet phase uses one color per phrase; other phases vary it by beam,
                // pattern, phrase and beat.
                int colorIndex = showPhase == 0
                    ? Math.floorMod(phrase, LASER_COLORS.length)
                    : Math.floorMod(beam + pattern + phrase * 2 + beatIndex, LASER_COLORS.length);
                int points = showPhase == 0 ? Math.max(9, config.laserBeamPoints - 7) : config.laserBeamPoints;
                spawnLaserLine(level, startPoint, endPoint, colorIndex, points);

                // Sparks need a show tick that is a multiple of 24, so they appear only on frames
                // that fall on such a tick.
                if ((currentTick % 24 == 0) && (beam & 1) == 0) {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, startPoint.x, startPoint.y, startPoint.z,
                        1, 0.07, 0.08, 0.07, 0.018);
                }
            }

            // These extras run only on frames whose show tick is a multiple of 12, and only for
            // patterns 6, 7, 8, 10 and 11.
            if (config.dynamicShowPhases && currentTick % 12 == 0) {
                // Zusätzliche musterabhängige Effekte alle 12 Ticks.
                switch (pattern) {
                    case 6 -> spawnLaserHelix(level, center.add(0.0, 0.45, 0.0), sourceRadius * 0.34,
                        config.laserHeight * 0.68, phrase, 22, 1.7, baseAngle);
                    case 7 -> {
                        for (int ring = 0; ring < 3; ring++) {
                            spawnLaserRing(level, center.add(0.0, 3.2 + ring * 3.0, 0.0),
                                sourceRadius * (0.72 - ring * 0.13), phrase + ring, 14);
                        }
                    }
                    case 8 -> {
                        // Scannerlinie quer über die Bühne.
                        double scan = Math.sin(baseAngle) * sourceRadius * 0.55;
                        Vec3 left = center.add(-sourceRadius, 4.5 + beatIntensity * 2.0, scan);
                        Vec3 right = center.add(sourceRadius, 4.5 + beatIntensity * 2.0, scan);
                        spawnLaserLine(level, left, right, phrase + 1, Math.max(12, config.laserBeamPoints));
                    }
                    case 10 -> {
                        spawnLaserHelix(level, center.add(0.0, 0.55, 0.0), sourceRadius * 0.30,
                            config.laserHeight * 0.78, phrase + 2, 24, 2.4, -baseAngle);
                        spawnLaserRing(level, center.add(0.0, config.laserHeight * 0.80, 0.0), sourceRadius * 0.42, phrase, 16);
                    }
                    case 11 -> {
                        if (!beatSynced || beatIntensity >= config.strongBeatThreshold) {
                            spawnLaserSpokes(level, center.add(0.0, 0.80, 0.0), sourceRadius,
                                config.laserHeight * 0.72, phrase, 8, Math.max(9, config.laserBeamPoints - 5), baseAngle);
                        }
                    }
                    default -> {
                    }
                }
            }

            // The ring pulse here stands in for beatPulse's ring when no beat sync is available.
            if (!beatSynced && config.laserPulseRing && currentTick % 40 == 0) {
                spawnLaserRing(level, center.add(0.0, 0.35, 0.0), sourceRadius * 0.62,
                    Math.floorMod(pattern + 2, LASER_COLORS.length), 18);
            }
        }
    }

    /**
     * Draws lamp glows on a circle around the center and beams from the fixtures that are active
     * for this beat; it runs every 10 show ticks.
     */
    private static void ambientAnimation(MinecraftServer server, int currentTick, BeatMap.State beatState) {
        ShowConfig config = ShowConfig.get();
        if (!config.moodLights) {
            return;
        }

        boolean beatSynced = config.beatSyncLightShow && beatState.valid();
        float beatIntensity = beatSynced ? beatState.intensity() : 0.45F;
        float beatPhase = beatSynced ? beatState.phase() : 0.0F;
        int beatIndex = beatSynced ? beatState.index() : currentTick / 10;
        int patternSpan = Math.max(2, config.lightShowPatternBeats);
        // Example with patternSpan 4 and beatIndex 20: 20 / 4 = 5 plus 20 / 16 = 1 gives 6 mod 6 =
        // 0. With dynamic phases off the mode is always 0.
        int motionMode = config.dynamicShowPhases
            ? Math.floorMod((beatIndex / patternSpan) + (beatIndex / (patternSpan * 4)), 6)
            : 0;
        Map<ServerLevel, List<ServerPlayer>> groups = participantsByLevel(server);

        for (Map.Entry<ServerLevel, List<ServerPlayer>> entry : groups.entrySet()) {
            ServerLevel level = entry.getKey();
            List<ServerPlayer> players = entry.getValue();
            if (players.isEmpty()) {
                continue;
            }

            Vec3 center = showCenter(level, players, config);
            double radius = config.moodLightRadius;
            double sweep = beatSynced
                ? beatIndex * 0.30 + easeInOut(beatPhase) * Math.PI * (0.38 + beatIntensity * 0.58)
                : currentTick * 0.035;

            // Fixtures are spaced evenly on the moodLightRadius circle; a count of 0 draws
            // nothing.
            for (int i = 0; i < config.moodLightCount; i++) {
                double fixtureAngle = Math.PI * 2.0 * i / config.moodLightCount;
                double x = center.x + Math.cos(fixtureAngle) * radius;
                double z = center.z + Math.sin(fixtureAngle) * radius;
                double y = center.y + 0.55;

                // Das Lampenobjekt selbst bleibt optisch neutral; der projizierte Beam trägt die Melvoro-Farbe.
                level.sendParticles(ModParticles.LAMP_GLOW.get(), x, y, z, 1, 0.0, 0.0, 0.0, 0.0);

                // Mode 2 lights one fixture in four and moves on each beat; mode 4 lights two in
                // three and shifts every two beats; the other modes light even or odd fixtures,
                // alternating each phrase.
                boolean activeFixture = switch (motionMode) {
                    case 2 -> Math.floorMod(i - beatIndex, 4) == 0;
                    case 4 -> Math.floorMod(i + (beatIndex / 2), 3) != 1;
                    default -> (i & 1) == Math.floorMod(beatIndex / patternSpan, 2);
                };
                if (!activeFixture) {
                    continue;
                }

                double targetAngle;
                double targetRadius;
                double targetHeight;
                switch (motionMode) {
                    case 0 -> {
                        // Lampen richten sich generell zur Szenenmitte aus.
                        targetAngle = -sweep + fixtureAngle * 0.62;
                        targetRadius = Math.max(2.0, radius * 0.30);
                        targetHeight = config.laserHeight * 0.72 + Math.sin(sweep + i) * 1.6;
                    }
                    case 1 -> {
                        // Kreuzschnitte über die Mitte; die Höhe steigt mit der Beat-Intensität.
                        targetAngle = fixtureAngle + Math.PI + Math.sin(sweep) * 0.28;
                        targetRadius = radius * (0.10 + 0.24 * (0.5 + 0.5 * Math.sin(sweep)));
                        targetHeight = config.laserHeight * (0.62 + beatIntensity * 0.20);
                    }
                    case 2 -> {
                        // Alle Lampen laufen in gleicher Formation; Richtung dreht kontinuierlich.
                        targetAngle = sweep + i * 0.30;
                        targetRadius = radius * 0.54;
                        targetHeight = config.laserHeight * 0.58 + (i % 3) * 1.4;
                    }
                    case 3 -> {
                        // Beams suchen Kreuzpunkte und erzeugen tiefe/hohe Wechsel statt konstanter Ebenen.
                        targetAngle = fixtureAngle + (((i & 1) == 0) ? 0.55 : -0.55) + Math.sin(sweep) * 0.16;
                        targetRadius = radius * 0.38;
                        targetHeight = config.laserHeight * 0.92 + Math.sin(sweep * 1.4 + i) * 1.5;
                    }
                    case 4 -> {
                        // Schnelle Höhen-Oszillation bei engem Radius.
                        targetAngle = sweep * 1.55 + i * 0.48;
                        targetRadius = radius * 0.44;
                        targetHeight = config.laserHeight * 0.70 + Math.sin(sweep * 2.0 + i) * 2.3;
                    }
                    default -> {
                        // Gegenläufige Schwenks mit wechselnden Höhen.
                        targetAngle = fixtureAngle + Math.PI + (((i & 1) == 0) ? sweep * 0.18 : -sweep * 0.18);
                        targetRadius = radius * 0.70;
                        targetHeight = config.laserHeight * 0.66 + (((i & 1) == 0) ? 1.8 : -0.6);
                    }
                }
                Vec3 startPoint = new Vec3(x, y + 0.15, z);
                Vec3 endPoint = new Vec3(center.x + Math.cos(targetAngle) * targetRadius,
                    center.y + targetHeight,
                    center.z + Math.sin(targetAngle) * targetRadius);
                // mod 4 selects one of the four laser colors, matching the length of LASER_COLORS.
                int color = Math.floorMod(i + motionMode + (beatIndex / patternSpan), 4);
                spawnLaserLine(level, startPoint, endPoint, color, Math.max(8, config.laserBeamPoints - 7));
            }
        }
    }

    /**
     * Uses at least 10 points, spaced from base to base + height while turning turns × 360°. The
     * color steps each quarter: 20 points give an offset of i / 5, that is 0 to 3.
     */
    private static void spawnLaserHelix(ServerLevel level, Vec3 base, double radius, double height, int colorIndex, int points, double turns, double phase) {
        int safePoints = Math.max(10, points);
        for (int i = 0; i < safePoints; i++) {
            double progress = (double) i / (double) (safePoints - 1);
            double angle = phase + progress * Math.PI * 2.0 * turns;
            spawnLaserPoint(level, base.x + Math.cos(angle) * radius, base.y + progress * height,
                base.z + Math.sin(angle) * radius, colorIndex + (i / Math.max(1, safePoints / 4)));
        }
    }

    /**
     * At least 3 spokes; each end sits between 0.44 and 0.80 of height, following 0.62 ± 0.18.
     */
    private static void spawnLaserSpokes(ServerLevel level, Vec3 center, double radius, double height, int colorIndex, int spokes, int points, double phase) {
        int safeSpokes = Math.max(3, spokes);
        for (int i = 0; i < safeSpokes; i++) {
            double angle = phase + Math.PI * 2.0 * i / safeSpokes;
            Vec3 end = center.add(Math.cos(angle) * radius,
                height * (0.62 + 0.18 * Math.sin(angle * 2.0 + phase)),
                Math.sin(angle) * radius);
            spawnLaserLine(level, center, end, colorIndex + i, points);
        }
    }

    /**
     * Groups online, unlaunched participants by dimension, so once everyone is launched all
     * center-based effects stop.
     */
    private static Map<ServerLevel, List<ServerPlayer>> participantsByLevel(MinecraftServer server) {
        Map<ServerLevel, List<ServerPlayer>> groups = new HashMap<>();
        for (ServerPlayer player : getParticipants(server)) {
            if (LAUNCHED.contains(player.getUUID())) {
                continue;
            }
            groups.computeIfAbsent(player.serverLevel(), ignored -> new ArrayList<>()).add(player);
        }
        return groups;
    }

    /**
     * The configured stage is used only in its own dimension; elsewhere the group's average
     * position is the center.
     */
    private static Vec3 showCenter(ServerLevel level, List<ServerPlayer> players, ShowConfig config) {
        if (config.stage != null
            && config.stage.dimension != null
            && level.dimension().location().toString().equals(config.stage.dimension)) {
            return new Vec3(config.stage.x, config.stage.y, config.stage.z);
        }
        return groupCenter(players);
    }

    private static DustParticleOptions dust(float red, float green, float blue, float scale) {
        return new DustParticleOptions(new Vector3f(red, green, blue), scale);
    }

    /**
     * Dividing by max(1, size) keeps an empty list at the origin instead of dividing by zero.
     */
    private static Vec3 groupCenter(List<ServerPlayer> players) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (ServerPlayer player : players) {
            x += player.getX();
            y += player.getY();
            z += player.getZ();
        }
        double divisor = Math.max(1, players.size());
        return new Vec3(x / divisor, y / divisor, z / divisor);
    }

    /**
     * Largest horizontal distance of any player from the center; vertical offsets are ignored.
     */
    private static double groupHorizontalSpread(List<ServerPlayer> players, Vec3 center) {
        double maximum = 0.0;
        for (ServerPlayer player : players) {
            double dx = player.getX() - center.x;
            double dz = player.getZ() - center.z;
            maximum = Math.max(maximum, Math.sqrt(dx * dx + dz * dz));
        }
        return maximum;
    }

    /**
     * floorMod keeps negative indices in range, so −1 maps to 3 (purple).
     */
    private static SimpleParticleType texturedLaserParticle(int colorIndex) {
        return switch (Math.floorMod(colorIndex, 4)) {
            case 0 -> ModParticles.LASER_CYAN.get();
            case 1 -> ModParticles.LASER_GREEN.get();
            case 2 -> ModParticles.LASER_GOLD.get();
            default -> ModParticles.LASER_PURPLE.get();
        };
    }

    /**
     * Reads the config for every point, so switching customLaserTextures takes effect on the next
     * particle.
     */
    private static void spawnLaserPoint(ServerLevel level, double x, double y, double z, int colorIndex) {
        ShowConfig config = ShowConfig.get();
        if (config.customLaserTextures) {
            level.sendParticles(texturedLaserParticle(colorIndex), x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        } else {
            level.sendParticles(LASER_COLORS[Math.floorMod(colorIndex, LASER_COLORS.length)], x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * At least 2 points, spaced evenly with both ends included: 5 points sit at 0, 0.25, 0.5, 0.75
     * and 1 of the way.
     */
    private static void spawnLaserLine(ServerLevel level, Vec3 start, Vec3 end, int colorIndex, int points) {
        int safePoints = Math.max(2, points);
        for (int i = 0; i < safePoints; i++) {
            double progress = (double) i / (double) (safePoints - 1);
            double x = start.x + (end.x - start.x) * progress;
            double y = start.y + (end.y - start.y) * progress;
            double z = start.z + (end.z - start.z) * progress;
            spawnLaserPoint(level, x, y, z, colorIndex);
        }
    }

    /**
     * At least 8 points; the angle stops short of 360°, so no point is drawn twice.
     */
    private static void spawnLaserRing(ServerLevel level, Vec3 center, double radius, int colorIndex, int points) {
        int safePoints = Math.max(8, points);
        for (int i = 0; i < safePoints; i++) {
            double angle = Math.PI * 2.0 * i / safePoints;
            spawnLaserPoint(level, center.x + Math.cos(angle) * radius, center.y,
                center.z + Math.sin(angle) * radius, colorIndex);
        }
    }

    /**
     * Wraps the varargs in a fastutil list for the FireworkExplosion color fields.
     */
    private static IntList intList(int... values) {
        return new IntArrayList(values);
    }

    /**
     * Spawns real rocket entities around each group's center. A finale doubles the count, capped
     * at 12, so 4 becomes 8 and 8 becomes 12. waveSeed, taken from the show tick, rotates
     * placement, shapes and colors from wave to wave.
     */
    private static void launchDistantFireworkWave(MinecraftServer server, boolean finale) {
        ShowConfig config = ShowConfig.get();
        if (!config.fireworks || !config.distantFireworks) {
            return;
        }

        int rockets = finale
            ? Math.min(12, config.distantFireworkRockets * 2)
            : config.distantFireworkRockets;
        int waveSeed = Math.max(0, tick / Math.max(1, config.storyLineTicks));

        for (Map.Entry<ServerLevel, List<ServerPlayer>> entry : participantsByLevel(server).entrySet()) {
            ServerLevel level = entry.getKey();
            List<ServerPlayer> players = entry.getValue();
            if (players.isEmpty()) {
                continue;
            }

            Vec3 center = showCenter(level, players, config);
            for (int i = 0; i < rockets; i++) {
                double angle = (Math.PI * 2.0 * i / rockets) + waveSeed * 0.37;
                // Rockets alternate 3 blocks inside and outside the configured radius: radius 30
                // gives 27, 33, 27 …
                double radius = config.distantFireworkRadius + ((i & 1) == 0 ? -3.0 : 3.0);
                double x = center.x + Math.cos(angle) * radius;
                double z = center.z + Math.sin(angle) * radius;
                // Launch height is one block above the center, but never below two blocks above
                // the world's minimum build height.
                double y = Math.max(level.getMinBuildHeight() + 2.0, center.y + 1.0);

                // Normal waves cycle star, large ball and burst; the finale adds small ball as a
                // fourth shape.
                FireworkExplosion.Shape shape = switch (Math.floorMod(i + waveSeed, finale ? 4 : 3)) {
                    case 0 -> FireworkExplosion.Shape.STAR;
                    case 1 -> FireworkExplosion.Shape.LARGE_BALL;
                    case 2 -> FireworkExplosion.Shape.BURST;
                    default -> FireworkExplosion.Shape.SMALL_BALL;
                };

                int colorA = MELVORO_FIREWORK_COLORS[Math.floorMod(i + waveSeed, MELVORO_FIREWORK_COLORS.length)];
                int colorB = MELVORO_FIREWORK_COLORS[Math.floorMod(i + waveSeed + 2, MELVORO_FIREWORK_COLORS.length)];
                int fade = MELVORO_FIREWORK_COLORS[Math.floorMod(i + waveSeed + 1, MELVORO_FIREWORK_COLORS.length)];

                List<FireworkExplosion> explosions = new ArrayList<>();
                // Every explosion has a trail; only finale rockets twinkle, and even-numbered
                // finale rockets get a second star explosion.
                explosions.add(new FireworkExplosion(shape, intList(colorA, colorB), intList(fade), true, finale));
                if (finale && (i & 1) == 0) {
                    explosions.add(new FireworkExplosion(FireworkExplosion.Shape.STAR, intList(0xFFFFFF, colorB), intList(0x2BFEE4), true, true));
                }

                ItemStack rocketStack = new ItemStack(Items.FIREWORK_ROCKET);
                rocketStack.set(DataComponents.FIREWORKS, new Fireworks(config.distantFireworkFlightDuration, List.copyOf(explosions)));

                FireworkRocketEntity rocket = new FireworkRocketEntity(level, x, y, z, rocketStack);
                level.addFreshEntity(rocket);
            }
        }
    }

    /**
     * Returns early unless both particles and fireworks are enabled, then launches a normal
     * distant wave and adds a glow, sparks and a launch sound at each group's center.
     */
    private static void fireworkWave(MinecraftServer server) {
        ShowConfig config = ShowConfig.get();
        if (!config.particles || !config.fireworks) {
            return;
        }

        launchDistantFireworkWave(server, false);

        for (Map.Entry<ServerLevel, List<ServerPlayer>> entry : participantsByLevel(server).entrySet()) {
            ServerLevel level = entry.getKey();
            List<ServerPlayer> players = entry.getValue();
            if (players.isEmpty()) {
                continue;
            }

            Vec3 center = showCenter(level, players, config);
            level.sendParticles(ModParticles.LAMP_GLOW.get(), center.x, center.y + 2.0, center.z, 2, 0.4, 0.35, 0.4, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y + 2.2, center.z,
                scaledParticleCount(4), 0.55, 0.45, 0.55, 0.04);
            if (config.sounds) {
                level.playSound(null, center.x, center.y + 2.0, center.z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.MASTER, 0.8F, 0.95F);
            }
        }
    }

    /**
     * Requires only the fireworks setting, so finale rockets fly even with particles off, while
     * the fireworkWave call inside still needs particles.
     */
    private static void fireworkFinale(MinecraftServer server) {
        if (!ShowConfig.get().fireworks) {
            return;
        }

        launchDistantFireworkWave(server, true);
        fireworkWave(server);

        if (ShowConfig.get().sounds) {
            for (ServerPlayer player : getParticipants(server)) {
                player.playNotifySound(SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.MASTER, 1.5F, 0.95F);
            }
        }
    }

    /**
     * Uses all online participants, including launched ones, so the burst follows players already
     * in the air.
     */
    private static void finaleParticles(MinecraftServer server) {
        if (!ShowConfig.get().particles) {
            return;
        }

        for (ServerPlayer player : getParticipants(server)) {
            ServerLevel level = player.serverLevel();
            level.sendParticles(ParticleTypes.FIREWORK, player.getX(), player.getY() + 2.0, player.getZ(),
                scaledParticleCount(22), 2.20, 1.80, 2.20, 0.13);
            level.sendParticles(LASER_GOLD, player.getX(), player.getY() + 1.0, player.getZ(),
                scaledParticleCount(9), 1.30, 1.20, 1.30, 0.035);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.2, player.getZ(),
                scaledParticleCount(12), 1.40, 1.20, 1.40, 0.07);
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.5, player.getZ(),
                1, 0.40, 0.40, 0.40, 0.0);
        }
    }

    /**
     * Scales only once the participant count reaches largeEventThreshold, and the result is never
     * below 1: base 12 with scale 0.5 gives 6, and base 3 with scale 0.25 gives 0.75, which rounds
     * to 1.
     */
    private static int scaledParticleCount(int base) {
        ShowConfig config = ShowConfig.get();
        int participantCount = Math.max(1, PARTICIPANTS.size());
        double scale = participantCount >= config.largeEventThreshold ? config.largeEventParticleScale : 1.0;
        return Math.max(1, (int) Math.round(base * scale));
    }

    /**
     * Stores the original abilities only once per player, then grants mayfly without active
     * flying, so players hovering while frozen or launched count as allowed to fly and are not
     * kicked for floating. The ability update is sent only when something changed.
     */
    private static void enableFlightSafety(ServerPlayer player) {
        if (!ShowConfig.get().preventFlyingKick) {
            return;
        }
        UUID uuid = player.getUUID();
        ORIGINAL_FLIGHT_ABILITIES.computeIfAbsent(uuid, ignored ->
            new FlightAbilityState(player.getAbilities().mayfly, player.getAbilities().flying));

        boolean changed = !player.getAbilities().mayfly || player.getAbilities().flying;
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = false;
        if (changed) {
            player.onUpdateAbilities();
        }
    }

    /**
     * Re-applies the same abilities every tick, so any change to them during the show is
     * overwritten; if preventFlyingKick is turned off meanwhile, each online player's original
     * abilities are restored instead.
     */
    private static void enforceFlightSafety(MinecraftServer server) {
        if (ORIGINAL_FLIGHT_ABILITIES.isEmpty()) {
            return;
        }
        for (UUID uuid : new ArrayList<>(ORIGINAL_FLIGHT_ABILITIES.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                continue;
            }
            if (!ShowConfig.get().preventFlyingKick) {
                restoreFlightSafety(player);
                continue;
            }
            boolean changed = !player.getAbilities().mayfly || player.getAbilities().flying;
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = false;
            if (changed) {
                player.onUpdateAbilities();
            }
        }
    }

    /**
     * Returns without sending anything if no original was stored, so calling it twice is harmless.
     */
    private static void restoreFlightSafety(ServerPlayer player) {
        FlightAbilityState original = ORIGINAL_FLIGHT_ABILITIES.remove(player.getUUID());
        if (original == null) {
            return;
        }
        player.getAbilities().mayfly = original.mayfly();
        player.getAbilities().flying = original.flying();
        player.onUpdateAbilities();
    }

    /**
     * Online players are restored; entries of offline players are dropped without restoring.
     */
    private static void restoreAllFlightSafety(MinecraftServer server) {
        for (UUID uuid : new ArrayList<>(ORIGINAL_FLIGHT_ABILITIES.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                restoreFlightSafety(player);
            }
        }
        ORIGINAL_FLIGHT_ABILITIES.clear();
    }

    /**
     * Converts a horizontal direction to a yaw where 0 faces +Z: from (0, 0) to (0, 1) atan2 gives
     * 90° and the result is 0; towards (1, 0) it gives −90.
     */
    private static float yawToward(double fromX, double fromZ, double toX, double toZ) {
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

    /**
     * Runs at most once per show. Only online participants are teleported, and if any teleport
     * fails the whole show is aborted; earlier participants may already have been moved. Freezing
     * happens after the teleport, so the new position becomes the frozen one.
     */
    private static boolean lockParticipantsForShow(MinecraftServer server, ShowConfig config) {
        if (participantsLocked) {
            return true;
        }
        // Vor dem Countdown wird nur sichergestellt, dass jeder Teilnehmer einen reservierten Platz besitzt.
        // Erst in diesem Moment findet der eigentliche 1:1-Spawn auf diese Plätze statt.
        if (!teleportToSpawnPoints(server, config)) {
            abort(server, "Die Startshow wurde abgebrochen, weil ein reservierter Spawnpunkt nicht geladen werden konnte.");
            return false;
        }
        if (config.preventFlyingKick) {
            for (ServerPlayer player : getParticipants(server)) {
                enableFlightSafety(player);
            }
        }
        FROZEN.clear();
        if (config.freezePlayers) {
            for (ServerPlayer player : getParticipants(server)) {
                freezeAtCurrentPosition(player);
            }
        }
        participantsLocked = true;
        return true;
    }

    /**
     * Zeroing the velocity stops any movement carried into the frozen pose.
     */
    private static void freezeAtCurrentPosition(ServerPlayer player) {
        FROZEN.put(player.getUUID(), new FrozenPosition(
            player.serverLevel(),
            player.position(),
            player.getYRot(),
            player.getXRot()
        ));
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Players without an entry, such as reconnects, are frozen where they are now; launched
     * players are skipped.
     */
    private static void enforceFreeze(MinecraftServer server) {
        if (!ShowConfig.get().freezePlayers) {
            return;
        }
        for (ServerPlayer player : getParticipants(server)) {
            if (LAUNCHED.contains(player.getUUID())) {
                continue;
            }

            FrozenPosition frozen = FROZEN.get(player.getUUID());
            if (frozen == null) {
                freezeAtCurrentPosition(player);
                continue;
            }

            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;

            // 0.2025 is 0.45 squared, so a drift of more than 0.45 blocks or a change of dimension
            // pulls the player back with the stored view.
            if (player.serverLevel() != frozen.level || player.position().distanceToSqr(frozen.position) > 0.2025) {
                player.teleportTo(frozen.level, frozen.position.x, frozen.position.y, frozen.position.z, frozen.yaw, frozen.pitch);
            }
        }
    }

    private static void unfreezeAll() {
        FROZEN.clear();
    }

    /**
     * Numbers participants 0, 1, 2 … in set order, replacing any earlier assignment.
     */
    private static void assignSpawnPoints() {
        SPAWN_ASSIGNMENTS.clear();
        int index = 0;
        for (UUID uuid : PARTICIPANTS) {
            SPAWN_ASSIGNMENTS.put(uuid, index++);
        }
    }

    /**
     * Returns null for a missing, negative or out-of-range index, for example after spawn points
     * were removed from the config.
     */
    private static ShowConfig.SpawnPoint assignedSpawnPoint(UUID uuid, ShowConfig config) {
        Integer index = SPAWN_ASSIGNMENTS.get(uuid);
        if (index == null || index < 0 || config.spawnPoints == null || index >= config.spawnPoints.size()) {
            return null;
        }
        return config.spawnPoints.get(index);
    }

    /**
     * Collects the taken indices once, then returns the lowest free one, or −1 when the points are
     * exhausted or none are configured.
     */
    private static int firstUnusedSpawnPointIndex(ShowConfig config) {
        if (config.spawnPoints == null) {
            return -1;
        }
        Set<Integer> used = new LinkedHashSet<>(SPAWN_ASSIGNMENTS.values());
        for (int i = 0; i < config.spawnPoints.size(); i++) {
            if (!used.contains(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops at the first participant without a resolvable point or loaded dimension.
     */
    private static boolean validateAssignedSpawnPoints(MinecraftServer server, ShowConfig config) {
        for (UUID uuid : PARTICIPANTS) {
            ShowConfig.SpawnPoint point = assignedSpawnPoint(uuid, config);
            if (point == null || findLevelExact(server, point.dimension) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the point's stored view angles and clears velocity and fall distance, so the player
     * arrives standing still without pending fall damage.
     */
    private static boolean teleportPlayerToAssignedSpawnPoint(ServerPlayer player, ShowConfig config) {
        ShowConfig.SpawnPoint point = assignedSpawnPoint(player.getUUID(), config);
        if (point == null) {
            return false;
        }
        ServerLevel level = findLevelExact(player.getServer(), point.dimension);
        if (level == null) {
            return false;
        }
        player.teleportTo(level, point.x, point.y, point.z, point.yaw, point.pitch);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        return true;
    }

    /**
     * Stops at the first failure; players teleported before it stay where they were put.
     */
    private static boolean teleportToSpawnPoints(MinecraftServer server, ShowConfig config) {
        for (ServerPlayer player : getParticipants(server)) {
            if (!teleportPlayerToAssignedSpawnPoint(player, config)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sucht nur eine exakt gespeicherte Dimension und liefert {@code null}
     * statt der Overworld, wenn sie nicht geladen ist.
     */
    private static ServerLevel findLevelExact(MinecraftServer server, String dimensionName) {
        // A null or blank name can never match, so it returns null immediately.
        if (dimensionName == null || dimensionName.isBlank()) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimensionName)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Same match as findLevelExact, but falls back to the overworld instead of null when no level
     * matches.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimensionName) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimensionName)) {
                return level;
            }
        }
        return server.overworld();
    }

    /**
     * Resolves participants to online players in insertion order; offline ones are skipped, so
     * every sender and effect reaches only online players.
     */
    private static List<ServerPlayer> getParticipants(MinecraftServer server) {
        List<ServerPlayer> result = new ArrayList<>();
        for (UUID uuid : PARTICIPANTS) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Reaches every online player, whether participant or not.
     */
    private static void broadcast(MinecraftServer server, Component component) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(component);
        }
    }

    /**
     * Only online participants receive the message.
     */
    private static void broadcastToParticipants(MinecraftServer server, Component component) {
        for (ServerPlayer player : getParticipants(server)) {
            player.sendSystemMessage(component);
        }
    }

    /**
     * One scripted step: run action at show tick tick.
     */
    private record TimelineAction(int tick, ServerAction action) {
    }

    /**
     * The step body, receiving the server it runs on.
     */
    @FunctionalInterface
    private interface ServerAction {
        void run(MinecraftServer server);
    }

    /**
     * Abilities saved before enableFlightSafety changed them.
     */
    private record FlightAbilityState(boolean mayfly, boolean flying) {
    }

    /**
     * Where a frozen player is held: dimension, position and view angles.
     */
    private record FrozenPosition(ServerLevel level, Vec3 position, float yaw, float pitch) {
    }
}
