// Stand-in for the game's title timing packet (host stub, not the real Minecraft).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet {
    @Override
    public String label() {
        return "title times";
    }

    @Override
    public String text() {
        return fadeIn + "/" + stay + "/" + fadeOut + " ticks";
    }
}
