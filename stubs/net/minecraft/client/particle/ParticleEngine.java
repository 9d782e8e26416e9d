// Stand-in for the client's particle engine (host stub, not the real Minecraft): makes each particle through the
// provider of its type and ticks it until it removes itself.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final ClientLevel level;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private int createdSinceSummary;

    public ParticleEngine(ClientLevel level) {
        this.level = level;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** Particles of a type with no provider are not made; returns the new particle or null. */
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        Particle particle = provider == null ? null : provider.createParticle(options, level, x, y, z, xd, yd, zd);
        if (particle != null) {
            particles.add(particle);
            createdSinceSummary++;
        }
        return particle;
    }

    public void tick() {
        particles.removeIf(particle -> {
            particle.tick();
            return !particle.isAlive();
        });
    }

    public List<Particle> getParticles() {
        return particles;
    }

    /** How many were made since the last call and how many live, by class; null when none were made. */
    public String takeSummary() {
        if (createdSinceSummary == 0) {
            return null;
        }
        Map<String, Integer> alive = new HashMap<>();
        particles.forEach(particle -> alive.merge(particle.getClass().getSimpleName(), 1, Integer::sum));
        String line = "[client particles] created " + createdSinceSummary + ", alive " + particles.size() + " " + alive;
        createdSinceSummary = 0;
        return line;
    }
}
