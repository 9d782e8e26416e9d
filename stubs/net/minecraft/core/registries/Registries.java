// Stand-in for the game's registry keys (host stub, not the real Minecraft).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Only two of the game's registry keys are defined here.
 */
public final class Registries {
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE =
        ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("particle_type"));
    public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT =
        ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("enchantment"));

    private Registries() {
    }
}
