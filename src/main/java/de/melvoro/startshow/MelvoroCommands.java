/*
 * Builds the /melvoro command tree, open only to sources with permission level 2, and routes each
 * subcommand to a handler that either calls ShowController to drive the show lifecycle or reads
 * and edits the shared ShowConfig.get() instance. Handlers send German feedback through
 * ShowText.melvoroMessage and return 1 on success and 0 on refusal; listSpawnPoints instead
 * returns the number of points. Every config edit changes the shared instance in place and then
 * calls ShowConfig.save() to persist it. Spawn-point and countdown-duration edits are refused
 * while ShowController reports a show as active, counting down or running. Spawn points are
 * addressed by their 1-based position in config.spawnPoints.
 */
package de.melvoro.startshow;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

public final class MelvoroCommands {
    private MelvoroCommands() {
    }

    /**
     * Bare "countdown" only reports the current timings. "set" takes minutes 0–60 with optional
     * seconds 0–59, and "seconds" takes a total of 1–3600. All three routes end in
     * applyCountdownDuration, so the range and state rules live in one place. The spawnpoint
     * "remove" id argument is parsed with a minimum of 1.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("melvoro")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("prepare").executes(MelvoroCommands::prepare))
            .then(Commands.literal("start").executes(MelvoroCommands::start))
            .then(Commands.literal("startnow").executes(MelvoroCommands::startNow))
            .then(Commands.literal("countdown")
                .executes(MelvoroCommands::countdownStatus)
                .then(Commands.literal("set")
                    .then(Commands.argument("minutes", IntegerArgumentType.integer(0, 60))
                        .executes(MelvoroCommands::setCountdownMinutes)
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(0, 59))
                            .executes(MelvoroCommands::setCountdownMinutesAndSeconds))))
                .then(Commands.literal("seconds")
                    .then(Commands.argument("totalSeconds", IntegerArgumentType.integer(1, 60 * 60))
                        .executes(MelvoroCommands::setCountdownSeconds))))
            .then(Commands.literal("abort").executes(MelvoroCommands::abort))
            .then(Commands.literal("test").executes(MelvoroCommands::test))
            .then(Commands.literal("reload").executes(MelvoroCommands::reload))
            .then(Commands.literal("setstage").executes(MelvoroCommands::setStage))
            .then(Commands.literal("spawnpoint")
                .then(Commands.literal("add").executes(MelvoroCommands::addSpawnPoint))
                .then(Commands.literal("remove")
                    .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(MelvoroCommands::removeSpawnPoint)))
                .then(Commands.literal("list").executes(MelvoroCommands::listSpawnPoints))
                .then(Commands.literal("clear").executes(MelvoroCommands::clearSpawnPoints)))
            .then(Commands.literal("status").executes(MelvoroCommands::status))
            .then(Commands.literal("musictest").executes(MelvoroCommands::musicTest))
            .then(Commands.literal("musicstop").executes(MelvoroCommands::musicStop)));
    }

    /**
     * When ShowController.prepare returns false, the message comes from getLastPrepareError, with
     * a generic text used when that error is null or blank.
     */
    private static int prepare(CommandContext<CommandSourceStack> ctx) {
        if (ShowController.prepare(ctx.getSource().getServer())) {
            ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Vorbereitung abgeschlossen."), false);
            return 1;
        }
        String reason = ShowController.getLastPrepareError();
        ctx.getSource().sendFailure(ShowText.melvoroMessage(reason == null || reason.isBlank()
            ? "Vorbereitung nicht möglich."
            : reason));
        return 0;
    }

    /**
     * A success message is sent here only when the pre-show countdown is disabled or set to zero
     * or fewer seconds. With a countdown configured, a successful start sends no feedback from
     * this method. One failure text covers both a refused start and a countdown that is already
     * running.
     */
    private static int start(CommandContext<CommandSourceStack> ctx) {
        if (ShowController.start(ctx.getSource().getServer())) {
            ShowConfig config = ShowConfig.get();
            if (!config.preShowCountdown || config.preShowCountdownSeconds <= 0) {
                ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Startshow ohne Vorlauf direkt gestartet."), false);
            }
            return 1;
        }
        ctx.getSource().sendFailure(ShowText.melvoroMessage("Die Startshow konnte nicht gestartet werden oder ein Countdown läuft bereits."));
        return 0;
    }

    private static int startNow(CommandContext<CommandSourceStack> ctx) {
        if (ShowController.startNow(ctx.getSource().getServer())) {
            ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Vorlauf übersprungen. Die Titel-Show startet sofort."), false);
            return 1;
        }
        ctx.getSource().sendFailure(ShowText.melvoroMessage("Die Startshow konnte nicht sofort gestartet werden."));
        return 0;
    }

    /**
     * This is read-only and always returns 1. It shows the countdown length and the two
     * remaining-time marks as mm:ss, and then prints the syntax for changing them.
     */
    private static int countdownStatus(CommandContext<CommandSourceStack> ctx) {
        ShowConfig config = ShowConfig.get();
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage(
            "Vorlauf-Countdown: " + formatDuration(config.preShowCountdownSeconds)
                + ". Musik startet bei " + formatDuration(config.musicLeadSeconds)
                + ", Teleport und Freeze bei " + formatDuration(config.teleportLeadSeconds) + " Restzeit."), false);
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage(
            "Ändern: /melvoro countdown set <Minuten> [Sekunden] oder /melvoro countdown seconds <Gesamtsekunden>."), false);
        return 1;
    }

    /**
     * Minutes alone are converted to seconds, so 5 becomes 300.
     */
    private static int setCountdownMinutes(CommandContext<CommandSourceStack> ctx) {
        int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
        return applyCountdownDuration(ctx, minutes * 60);
    }

    /**
     * The argument bounds allow 60 minutes plus 59 seconds, which gives 3659.
     * applyCountdownDuration then rejects that through its 3600-second cap.
     */
    private static int setCountdownMinutesAndSeconds(CommandContext<CommandSourceStack> ctx) {
        int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        return applyCountdownDuration(ctx, minutes * 60 + seconds);
    }

    private static int setCountdownSeconds(CommandContext<CommandSourceStack> ctx) {
        return applyCountdownDuration(ctx, IntegerArgumentType.getInteger(ctx, "totalSeconds"));
    }

    /**
     * The state check comes first, so nothing is validated or saved while a countdown or show is
     * underway. The lower bound is the larger of the two lead times, because both events must fit
     * inside the countdown. For example, with music at 90 s and teleport at 30 s, any total below
     * 90 is refused. Next the 3600-second cap is applied. Only after both checks pass is the
     * config changed and saved.
     */
    private static int applyCountdownDuration(CommandContext<CommandSourceStack> ctx, int totalSeconds) {
        if (ShowController.isCountdownActive() || ShowController.isRunning()) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Die Countdown-Dauer kann während eines laufenden Countdowns oder einer laufenden Show nicht geändert werden."));
            return 0;
        }

        ShowConfig config = ShowConfig.get();
        // The lead times are copied once, so the check and both messages report exactly the same
        // values.
        int fixedMusicLeadSeconds = config.musicLeadSeconds;
        int fixedTeleportLeadSeconds = config.teleportLeadSeconds;
        int minimumLeadSeconds = Math.max(fixedMusicLeadSeconds, fixedTeleportLeadSeconds);
        if (totalSeconds < minimumLeadSeconds) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage(
                "Der Vorlauf muss mindestens " + minimumLeadSeconds + " Sekunden lang sein, weil die Musik bei "
                    + formatDuration(fixedMusicLeadSeconds) + " und Teleport/Freeze bei "
                    + formatDuration(fixedTeleportLeadSeconds) + " Restzeit starten."));
            return 0;
        }
        if (totalSeconds > 60 * 60) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Der Countdown darf höchstens 60 Minuten lang sein."));
            return 0;
        }

        // Setting a duration also switches the countdown on, so start no longer takes its
        // no-countdown path.
        config.preShowCountdown = true;
        config.preShowCountdownSeconds = totalSeconds;
        ShowConfig.save();
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage(
            "Vorlauf-Countdown auf " + formatDuration(totalSeconds) + " gesetzt. Musik bleibt bei "
                + formatDuration(fixedMusicLeadSeconds) + ", Teleport und Freeze bei "
                + formatDuration(fixedTeleportLeadSeconds) + " Restzeit."), false);
        return 1;
    }

    /**
     * Negative input is clamped to "00:00". Minutes are never folded into hours, so 125 gives
     * "02:05" and 3600 gives "60:00". Locale.ROOT keeps the digits ASCII regardless of the server
     * locale.
     */
    private static String formatDuration(int totalSeconds) {
        int safeSeconds = Math.max(0, totalSeconds);
        return String.format(Locale.ROOT, "%02d:%02d", safeSeconds / 60, safeSeconds % 60);
    }

    /**
     * The command is refused when ShowController.isActive is false. Otherwise the reason text is
     * passed to ShowController.abort, and no success message is sent from here.
     */
    private static int abort(CommandContext<CommandSourceStack> ctx) {
        if (!ShowController.isActive()) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Aktuell ist keine Startshow aktiv."));
            return 0;
        }
        ShowController.abort(ctx.getSource().getServer(), "Die Startshow wurde von einem Admin abgebrochen.");
        return 1;
    }

    /**
     * getPlayer is null for non-player sources such as the console, so the test needs a player. A
     * successful startTest sends no feedback here, and a false result gives the failure text.
     */
    private static int test(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Der Testmodus muss von einem Spieler gestartet werden."));
            return 0;
        }
        if (ShowController.startTest(player)) {
            return 1;
        }
        ctx.getSource().sendFailure(ShowText.melvoroMessage("Test nicht möglich, solange eine Show vorbereitet wird oder läuft."));
        return 0;
    }

    /**
     * The config is re-read through ShowConfig.load regardless of the show state, and the config
     * path is echoed back. The command always returns 1.
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        ShowConfig.load();
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Config neu geladen: " + ShowConfig.getConfigPath()), false);
        return 1;
    }

    /**
     * The stage is stored from the calling player's dimension id, exact position and rotation,
     * with yaw taken from getYRot and pitch from getXRot. The onGround check stops a jumping or
     * flying player from saving a mid-air point. Unlike the spawn-point commands, this one does
     * not check the show state.
     */
    private static int setStage(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Dieser Befehl muss von einem Spieler ausgeführt werden."));
            return 0;
        }
        if (!player.onGround()) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Stell dich zum Setzen der Stage bitte auf einen festen Boden."));
            return 0;
        }
        ShowConfig config = ShowConfig.get();
        config.stage.dimension = player.serverLevel().dimension().location().toString();
        config.stage.x = player.getX();
        config.stage.y = player.getY();
        config.stage.z = player.getZ();
        config.stage.yaw = player.getYRot();
        config.stage.pitch = player.getXRot();
        ShowConfig.save();
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Stage-Mittelpunkt gespeichert. Die Spielerpositionen werden separat mit /melvoro spawnpoint add gesetzt."), false);
        return 1;
    }

    /**
     * The checks run in this order: show state, then a player caller, then standing on ground.
     * Only then is the point appended with the same dimension, position and rotation fields that
     * setStage uses.
     */
    private static int addSpawnPoint(CommandContext<CommandSourceStack> ctx) {
        if (ShowController.isActive()) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Spawnpunkte können während einer vorbereiteten oder laufenden Show nicht geändert werden."));
            return 0;
        }

        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Dieser Befehl muss von einem Spieler ausgeführt werden."));
            return 0;
        }
        if (!player.onGround()) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Stell dich zum Setzen eines Spawnpunkts bitte auf festen Boden."));
            return 0;
        }

        ShowConfig config = ShowConfig.get();
        config.spawnPoints.add(new ShowConfig.SpawnPoint(
            player.serverLevel().dimension().location().toString(),
            player.getX(),
            player.getY(),
            player.getZ(),
            player.getYRot(),
            player.getXRot()));
        // Adding any spawn point also turns on teleportOnPrepare, so the points take effect
        // without a separate toggle.
        config.teleportOnPrepare = true;
        ShowConfig.save();

        // The list size after the append equals the new point's 1-based number, so adding a third
        // point reports #3.
        int id = config.spawnPoints.size();
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage(
            "Spawnpunkt #" + id + " gespeichert. Insgesamt sind jetzt " + id + " Spawnpunkte gesetzt."), false);
        return 1;
    }

    /**
     * Removal uses the same state guard as add and clear, so the point list cannot change while a
     * prepared or running show depends on it.
     */
    private static int removeSpawnPoint(CommandContext<CommandSourceStack> ctx) {
        if (ShowController.isActive()) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Spawnpunkte können während einer vorbereiteten oder laufenden Show nicht geändert werden."));
            return 0;
        }

        int id = IntegerArgumentType.getInteger(ctx, "id");
        ShowConfig config = ShowConfig.get();
        // The argument parser already enforces id ≥ 1, so the meaningful check here is the upper
        // bound against the current list size.
        if (id < 1 || id > config.spawnPoints.size()) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Spawnpunkt #" + id + " existiert nicht. Aktuell gesetzt: "
                + config.spawnPoints.size() + "."));
            return 0;
        }

        // The 1-based id is converted to a list index. Later points shift down, so removing #2 out
        // of 4 renumbers the old #3 and #4 to #2 and #3.
        config.spawnPoints.remove(id - 1);
        ShowConfig.save();
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Spawnpunkt #" + id + " entfernt. Verbleibend: "
            + config.spawnPoints.size() + "."), false);
        return 1;
    }

    /**
     * This sends one header line and then one line per point, numbered from 1. Because the return
     * value is the count, an empty list yields a result of 0 even though the header is sent as a
     * success.
     */
    private static int listSpawnPoints(CommandContext<CommandSourceStack> ctx) {
        ShowConfig config = ShowConfig.get();
        int count = config.spawnPoints.size();
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Gesetzte Spawnpunkte: " + count + "."), false);
        for (int i = 0; i < count; i++) {
            ShowConfig.SpawnPoint point = config.spawnPoints.get(i);
            int id = i + 1;
            // Locale.ROOT forces a dot as the decimal separator. Coordinates are shown to two
            // decimals and angles to one.
            String line = String.format(Locale.ROOT, "#%d: %s | X %.2f Y %.2f Z %.2f | Yaw %.1f Pitch %.1f",
                id, point.dimension, point.x, point.y, point.z, point.yaw, point.pitch);
            ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage(line), false);
        }
        return count;
    }

    /**
     * The count is taken before clear() so the message can report it. The command returns 1 even
     * when no points were set.
     */
    private static int clearSpawnPoints(CommandContext<CommandSourceStack> ctx) {
        if (ShowController.isActive()) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Spawnpunkte können während einer vorbereiteten oder laufenden Show nicht geändert werden."));
            return 0;
        }
        ShowConfig config = ShowConfig.get();
        int removed = config.spawnPoints.size();
        config.spawnPoints.clear();
        ShowConfig.save();
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Alle " + removed + " Spawnpunkte wurden gelöscht."), false);
        return 1;
    }

    /**
     * The music test checks only for a player caller, not the show state, and starts through
     * ShowController.playMusicTest.
     */
    private static int musicTest(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Der Musiktest muss von einem Spieler gestartet werden."));
            return 0;
        }
        ShowController.playMusicTest(player);
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Musiktest gestartet. Stoppen mit /melvoro musicstop."), false);
        return 1;
    }

    /**
     * Stopping is delegated to ShowController.stopMusicTest for the calling player. A success
     * message is sent without checking whether a test was playing.
     */
    private static int musicStop(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(ShowText.melvoroMessage("Der Musiktest muss von einem Spieler gestoppt werden."));
            return 0;
        }
        ShowController.stopMusicTest(player);
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage("Melvoro-Musik gestoppt."), false);
        return 1;
    }

    /**
     * The states are checked in order: running, then counting down, then prepared. A show that is
     * running is reported as running even if the countdown flag is also true.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        String state;
        if (ShowController.isRunning()) {
            state = "Titel-Show läuft";
        } else if (ShowController.isCountdownActive()) {
            state = "Countdown läuft (" + ShowController.getCountdownSecondsRemaining() + " Sekunden)";
        } else if (ShowController.isPrepared()) {
            state = "vorbereitet; Spieler noch frei beweglich";
        } else {
            state = "inaktiv";
        }
        ShowConfig config = ShowConfig.get();
        int spawnCount = config.spawnPoints.size();
        // Volume is clamped to at least 0.05 before it is converted to a percentage, so 0.0 shows
        // 5 % and 0.8 shows 80 %.
        int musicVolume = Math.round(Math.max(0.05F, config.soundtrackVolume) * 100.0F);
        ctx.getSource().sendSuccess(() -> ShowText.melvoroMessage(
            "Status: " + state
                + ". Vorlauf: " + formatDuration(config.preShowCountdownSeconds)
                + " (Musik bei " + formatDuration(config.musicLeadSeconds)
                + ", Teleport/Freeze bei " + formatDuration(config.teleportLeadSeconds) + ")."
                + " Spawnpunkte: " + spawnCount + "."
                + " Musik: " + (config.music ? "aktiv" : "deaktiviert")
                + " (" + musicVolume + " %, Fade " + config.musicFadeOutSeconds + " s)."
                + " Lightshow: " + (config.lightShow ? "aktiv" : "deaktiviert")
                + (config.beatSyncLightShow
                    ? " mit Beat-Sync (" + BeatMap.beatCount() + " Beats, ca. "
                        + Math.round(BeatMap.estimatedBpm()) + " BPM)"
                    : " ohne Beat-Sync") + "."
                + " Variation: " + (config.dynamicShowPhases
                    ? "12 Muster / Wechsel alle " + config.lightShowPatternBeats + " Beats"
                    : "klassisch") + "."
                + " Custom-Laser: " + (config.customLaserTextures ? "aktiv" : "deaktiviert") + "."
                + " Mood-Lights: " + (config.moodLights
                    ? "aktiv (" + config.moodLightCount + " Quellen)"
                    : "deaktiviert") + "."
                + " Außenfeuerwerk: " + (config.distantFireworks
                    ? "aktiv (~" + Math.round(config.distantFireworkRadius) + " Blöcke)"
                    : "deaktiviert") + "."), false);
        return 1;
    }
}
