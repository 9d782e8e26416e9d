// The console launcher: the host's part only (not part of the mod, not the real game). It loads the mod on a real
// event bus as the loader would, creates the stand-in server and client, ticks them 20 times a second and reads
// verbs from standard input between ticks. Every stand-in prints what it does to the host through print().
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import de.melvoro.startshow.MelvoroStartClient;
import de.melvoro.startshow.MelvoroStartMod;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    public static PrintStream out = System.out;

    public final MinecraftServer server;
    private final Commands commands = new Commands();
    private final Set<String> ops = new HashSet<>();
    /** Players who left, kept as the game keeps their saved data: inventory, chest slot and abilities. */
    private final Map<String, ServerPlayer> departed = new HashMap<>();
    private long ticks;

    /** Loads the mod with the given game directory; its config lives in gameDir/config. */
    public Launcher(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        IEventBus modBus = BusBuilder.builder().build();
        new MelvoroStartMod(modBus);
        new MelvoroStartClient(modBus);
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterParticleProvidersEvent(Minecraft.getInstance().particleEngine));
        server = new MinecraftServer("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    public static void print(String line) {
        out.println(line);
    }

    public static void main(String[] args) throws InterruptedException {
        Launcher launcher = new Launcher(Path.of("run"));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        String end = "\0end";
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (IOException ignored) {
                // Unreadable input ends the server like its end does.
            }
            input.add(end);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        print("[host] ready: /melvoro ..., NAME /melvoro ..., join NAME [op], leave, move NAME X Y Z [DIM], "
            + "jump, land, sneak, attack, break NAME, stop");
        long nextTick = System.nanoTime();
        while (true) {
            for (String line; (line = input.poll()) != null; ) {
                if (line.equals(end) || !launcher.handle(line)) {
                    print("[host] server stopped");
                    return;
                }
            }
            launcher.tick();
            // The deadline moves 50 ms per tick even after a late tick, so after a stall the loop
            // runs every missed tick back to back, whereas the game's server skips ticks when it
            // cannot keep up.
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }

    /** One server tick, then the client tick; each second a summary line per level that sent particles. */
    public void tick() {
        server.tickServer();
        Minecraft.getInstance().tick();
        if (++ticks % 20 == 0) {
            for (ServerLevel level : server.getAllLevels()) {
                printIfAny(level.takeSummary());
            }
            printIfAny(Minecraft.getInstance().particleEngine.takeSummary());
        }
    }

    /** Runs one input line; false for stop. */
    public boolean handle(String line) {
        String text = line.trim();
        String[] words = text.split("\\s+");
        try {
            if (text.isEmpty()) {
                return true;
            } else if (text.equals("stop")) {
                return false;
            } else if (text.startsWith("/")) {
                commands.performPrefixedCommand(new CommandSourceStack(server, null, 4), text);
            } else if (words[0].equals("join")) {
                join(words[1], words.length > 2 && words[2].equals("op"));
            } else if (words.length > 1 && words[1].startsWith("/")) {
                ServerPlayer player = online(words[0]);
                commands.performPrefixedCommand(new CommandSourceStack(server, player, ops.contains(words[0]) ? 4 : 0),
                    text.substring(words[0].length()).trim());
            } else {
                playerVerb(words);
            }
        } catch (RuntimeException exception) {
            print("[host] cannot run '" + text + "': " + exception);
        }
        return true;
    }

    private void join(String name, boolean op) {
        if (player(name).isPresent()) {
            throw new IllegalArgumentException(name + " is already online");
        }
        ServerPlayer player = departed.remove(name);
        if (player == null) {
            player = new ServerPlayer(server, server.overworld(), name, new Vec3(0.5, 80.0, 0.5));
        }
        // Every join, returning players included, puts the player at 0.5, 80, 0.5 in the
        // overworld, whereas the game restores a returning player's saved position.
        player.setPos(server.overworld(), 0.5, 80.0, 0.5);
        if (op) {
            ops.add(name);
        } else {
            ops.remove(name);
        }
        server.getPlayerList().getPlayers().add(player);
        print("[host] " + name + " joined" + (op ? " as op" : ""));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void playerVerb(String[] words) {
        ServerPlayer player = online(words[1]);
        switch (words[0]) {
            case "leave" -> {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayers().remove(player);
                departed.put(player.getScoreboardName(), player);
                print("[host] " + player.getScoreboardName() + " left");
            }
            case "move" -> {
                ServerLevel level = words.length > 5 ? server.getLevel(words[5]) : player.serverLevel();
                if (level == null) {
                    throw new IllegalArgumentException("unknown dimension " + words[5]);
                }
                player.setPos(level, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            }
            case "jump" -> player.setOnGround(false);
            case "land" -> player.setPos(player.serverLevel(), player.getX(), player.getY(), player.getZ());
            case "sneak" -> {
                player.setShiftKeyDown(!player.isShiftKeyDown());
                print("[host] " + player.getScoreboardName() + (player.isShiftKeyDown() ? " sneaks" : " stands up"));
            }
            case "attack" -> printOutcome(player, "attack", NeoForge.EVENT_BUS.post(new AttackEntityEvent(player)));
            case "break" -> printOutcome(player, "block break", NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player)));
            default -> throw new IllegalArgumentException("unknown verb " + words[0]);
        }
    }

    /** The online player with that name, if any. */
    public Optional<ServerPlayer> player(String name) {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.getScoreboardName().equals(name)).findFirst();
    }

    private ServerPlayer online(String name) {
        return player(name).orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    private static void printOutcome(ServerPlayer player, String action, ICancellableEvent event) {
        print("[host] " + action + " by " + player.getScoreboardName() + (event.isCanceled() ? " was cancelled" : " went through"));
    }

    private static void printIfAny(String line) {
        if (line != null) {
            print(line);
        }
    }
}
