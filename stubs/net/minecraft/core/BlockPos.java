// Stand-in for the game's block position (host stub, not the real Minecraft).
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
