// Stand-in for a game item stack (host stub, not the real Minecraft): an item with data components and enchantments.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Holds an item with components and enchantments but no count; an empty stack has no item.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private final List<Enchantment> enchantments = new ArrayList<>();

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return item == null;
    }

    public boolean is(Item other) {
        return item != null && item.equals(other);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item);
        copy.components.putAll(components);
        copy.enchantments.addAll(enchantments);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }

    /**
     * The level is ignored, unlike the game, which stores each enchantment with its level.
     */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        enchantments.add(enchantment.value());
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "empty";
        }
        Component name = get(DataComponents.CUSTOM_NAME);
        return item + (name == null ? "" : " \"" + name.getString() + "\"") + (enchantments.isEmpty() ? "" : " " + enchantments);
    }
}
