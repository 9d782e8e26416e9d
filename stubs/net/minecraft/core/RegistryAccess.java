// Stand-in for the server's data registries (host stub, not the real Minecraft): only the enchantments the mod names.
package net.minecraft.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public class RegistryAccess {
    private final Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT);

    /**
     * Only these two curses are registered, unlike the game, which loads all enchantments from
     * data packs.
     */
    public RegistryAccess() {
        for (ResourceKey<Enchantment> key : new ResourceKey[]{Enchantments.BINDING_CURSE, Enchantments.VANISHING_CURSE}) {
            enchantments.register(key.location(), new Enchantment(key.location()));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        if (!key.equals(enchantments.key())) {
            throw new IllegalStateException("Missing registry " + key.location());
        }
        return (HolderLookup.RegistryLookup<T>) enchantments;
    }
}
