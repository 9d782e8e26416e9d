// Stand-in for a game registry (host stub, not the real Minecraft): ids to values, looked up both ways.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft, where Registry is an interface, this stub is a concrete class, and getOrThrow
 * returns a direct holder rather than a registered reference.
 */
public class Registry<T> implements HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (entries.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        return value;
    }

    /** Null for a value that is not registered. */
    public ResourceLocation getKey(T value) {
        for (Map.Entry<ResourceLocation, T> entry : entries.entrySet()) {
            if (entry.getValue() == value) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public Holder<T> getOrThrow(ResourceKey<T> entryKey) {
        T value = entries.get(entryKey.location());
        if (value == null) {
            throw new IllegalStateException("Missing " + entryKey.location() + " in " + key.location());
        }
        return Holder.direct(value);
    }
}
