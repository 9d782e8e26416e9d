// Stand-in for who runs a command (host stub, not the real Minecraft): the console or a player, with a permission level.
package net.minecraft.commands;

import java.util.function.Supplier;

import host.Launcher;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /** A null player is the console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Null when the console runs the command. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback(message.get().getString());
    }

    public void sendFailure(Component message) {
        feedback("(error) " + message.getString());
    }

    private void feedback(String text) {
        Launcher.print(player == null ? "[console] " + text : "[chat -> " + player.getScoreboardName() + "] " + text);
    }
}
