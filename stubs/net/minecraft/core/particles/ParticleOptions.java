// Stand-in for the game's particle options (host stub, not the real Minecraft).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
