// Stand-in for the game's enchantment keys (host stub, not the real Minecraft): the two curses the mod applies.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final ResourceKey<Enchantment> BINDING_CURSE =
        ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("binding_curse"));
    public static final ResourceKey<Enchantment> VANISHING_CURSE =
        ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("vanishing_curse"));

    private Enchantments() {
    }
}
