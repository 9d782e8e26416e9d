// Stand-in for a server level (host stub, not the real Minecraft): sends particles to the in-process client,
// plays sounds and counts what was sent and spawned for the launcher's summary.
package net.minecraft.server.level;

import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Draws particles straight into the in-process client's particle engine instead of sending packets
 * to nearby players, prints sounds instead of playing them, and only tallies spawned entities;
 * takeSummary reports and clears the tallies.
 */
public class ServerLevel extends Level {
    private final Random random = new Random();
    private final Map<String, Integer> particlesSent = new TreeMap<>();
    private final Map<String, Integer> entitiesSpawned = new TreeMap<>();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    /** A count of 0 sends one particle moving along the offset; otherwise each is spread by the offsets. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                         double xOffset, double yOffset, double zOffset, double speed) {
        particlesSent.merge(String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType())), Math.max(1, count), Integer::sum);
        if (count == 0) {
            Minecraft.getInstance().particleEngine.createParticle(options, x, y, z,
                xOffset * speed, yOffset * speed, zOffset * speed);
            // The result is the number of particles made, unlike the game, which returns how many
            // players the packet reached.
            return 1;
        }
        for (int i = 0; i < count; i++) {
            Minecraft.getInstance().particleEngine.createParticle(options,
                x + random.nextGaussian() * xOffset, y + random.nextGaussian() * yOffset, z + random.nextGaussian() * zOffset,
                random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
        }
        return count;
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.x() + 0.5, pos.y() + 0.5, pos.z() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        Launcher.print(String.format(Locale.ROOT, "[sound @ %s %.1f %.1f %.1f] %s (volume %.2f, pitch %.2f)",
            dimension().location(), x, y, z, sound, volume, pitch));
    }

    public boolean addFreshEntity(Entity entity) {
        entitiesSpawned.merge(entity.toString(), 1, Integer::sum);
        return true;
    }

    /** What this level sent and spawned since the last call, or null when nothing. */
    public String takeSummary() {
        if (particlesSent.isEmpty() && entitiesSpawned.isEmpty()) {
            return null;
        }
        String line = "[" + dimension().location() + "] particles " + total(particlesSent) + " " + particlesSent
            + ", entities " + total(entitiesSpawned) + " " + entitiesSpawned;
        particlesSent.clear();
        entitiesSpawned.clear();
        return line;
    }

    private static int total(Map<String, Integer> counts) {
        return counts.values().stream().mapToInt(Integer::intValue).sum();
    }
}
