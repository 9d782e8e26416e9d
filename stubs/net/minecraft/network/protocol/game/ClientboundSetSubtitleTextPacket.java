// Stand-in for the game's subtitle packet (host stub, not the real Minecraft).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component component) implements Packet {
    @Override
    public String label() {
        return "subtitle";
    }

    @Override
    public String text() {
        return component.getString();
    }
}
