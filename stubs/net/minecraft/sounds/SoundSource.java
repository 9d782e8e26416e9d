// Stand-in for the game's sound categories (host stub, not the real Minecraft).
package net.minecraft.sounds;

public enum SoundSource {
    MASTER
}
