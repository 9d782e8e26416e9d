// Stand-in for a player's inventory (host stub, not the real Minecraft): 36 main slots and the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.Launcher;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    private final String owner;

    public Inventory(String owner) {
        this.owner = owner;
    }

    /** Puts the stack into the first empty main slot; false when there is none. */
    public boolean add(ItemStack stack) {
        int free = items.indexOf(ItemStack.EMPTY);
        if (free < 0) {
            return false;
        }
        items.set(free, stack);
        Launcher.print("[inventory] " + owner + " slot " + free + ": " + stack);
        return true;
    }
}
