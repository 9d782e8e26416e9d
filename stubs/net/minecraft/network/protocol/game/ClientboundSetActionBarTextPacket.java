// Stand-in for the game's actionbar packet (host stub, not the real Minecraft).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetActionBarTextPacket(Component component) implements Packet {
    @Override
    public String label() {
        return "actionbar";
    }

    @Override
    public String text() {
        return component.getString();
    }
}
