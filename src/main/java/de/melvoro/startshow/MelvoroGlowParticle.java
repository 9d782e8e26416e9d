package de.melvoro.startshow;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Glow particle for the lasers and lamps: a sprite tinted with the provider's colour, drawn full-bright and
 * translucent. It hangs where it was sent, fades out over its lifetime and then removes itself.
 */
public class MelvoroGlowParticle extends TextureSheetParticle {
    /**
     * Block and sky light both at 15, so the glow ignores the light level around it.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private final SpriteSet sprites;

    protected MelvoroGlowParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                  SpriteSet sprites, float red, float green, float blue, float size, int lifetime) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.setColor(red, green, blue);
        this.quadSize = size;
        this.setLifetime(lifetime);
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.isAlive()) {
            // Linear fade from full alpha at birth to nothing at the end of the lifetime.
            this.alpha = 1.0F - (float) this.age / (float) Math.max(1, this.lifetime);
            this.setSpriteFromAge(this.sprites);
        }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    @Override
    public int getLightColor(float partialTick) {
        return FULL_BRIGHT;
    }

    /**
     * One provider per particle type; MelvoroStartClient gives each its colour, size and lifetime in ticks.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final float red;
        private final float green;
        private final float blue;
        private final float size;
        private final int lifetime;

        public Provider(SpriteSet sprites, float red, float green, float blue, float size, int lifetime) {
            this.sprites = sprites;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.size = size;
            this.lifetime = lifetime;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd) {
            return new MelvoroGlowParticle(level, x, y, z, xd, yd, zd, sprites, red, green, blue, size, lifetime);
        }
    }
}
