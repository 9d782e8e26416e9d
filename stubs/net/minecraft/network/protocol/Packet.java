// Stand-in for a game packet (host stub, not the real Minecraft): what the player's screen shows for it.
package net.minecraft.network.protocol;

public interface Packet {
    /** The launcher line's label, such as "title". */
    String label();

    String text();
}
