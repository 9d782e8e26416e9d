// Stand-in for the game server (host stub, not the real Minecraft): its levels, players and tick.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final RegistryAccess registryAccess = new RegistryAccess();

    /** The first dimension is the overworld. */
    public MinecraftServer(String... dimensions) {
        for (String dimension : dimensions) {
            ResourceLocation id = ResourceLocation.parse(dimension);
            ResourceKey<Level> key = new ResourceKey<>(ResourceLocation.withDefaultNamespace("dimension"), id);
            levels.put(id.toString(), new ServerLevel(key));
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel overworld() {
        return levels.values().iterator().next();
    }

    /** Null for a dimension this server does not have. */
    public ServerLevel getLevel(String dimension) {
        return levels.get(ResourceLocation.parse(dimension).toString());
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** One server tick: the tick event, then every velocity marked for the clients is pushed. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (ServerPlayer player : playerList.getPlayers()) {
            player.pushVelocity();
        }
    }
}
