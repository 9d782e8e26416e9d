// Stand-in for a player's connection (host stub, not the real Minecraft): prints what each packet shows the player.
package net.minecraft.server.network;

import host.Launcher;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    private final String playerName;

    public ServerGamePacketListenerImpl(String playerName) {
        this.playerName = playerName;
    }

    public void send(Packet packet) {
        Launcher.print("[" + packet.label() + " -> " + playerName + "] " + packet.text());
    }
}
