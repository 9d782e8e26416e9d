// Stand-in for a firework rocket entity (host stub, not the real Minecraft): it is only counted when spawned.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Entity {
    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
    }

    @Override
    public String toString() {
        return "minecraft:firework_rocket";
    }
}
