// Stand-in for the game's text colour (host stub, not the real Minecraft): an RGB value.
package net.minecraft.network.chat;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb & 0xFFFFFF);
    }
}
