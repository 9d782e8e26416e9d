// Stand-in for the game's equipment slots (host stub, not the real Minecraft).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    CHEST
}
