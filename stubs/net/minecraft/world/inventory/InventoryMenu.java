// Stand-in for the player's own inventory screen (host stub, not the real Minecraft).
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
