// Stand-in for the game's vanilla items (host stub, not the real Minecraft): the ones the mod hands out.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item ELYTRA = new Item(ResourceLocation.withDefaultNamespace("elytra"));
    public static final Item FIREWORK_ROCKET = new Item(ResourceLocation.withDefaultNamespace("firework_rocket"));

    private Items() {
    }
}
