// Stand-in for the game's particle type (host stub, not the real Minecraft).
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /** Overriding the particle limiter only matters to a renderer, which this stand-in has not. */
    public ParticleType(boolean overrideLimiter) {
    }
}
