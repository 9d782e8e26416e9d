// Stand-in for a game enchantment (host stub, not the real Minecraft).
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public record Enchantment(ResourceLocation id) {
    @Override
    public String toString() {
        return id.toString();
    }
}
