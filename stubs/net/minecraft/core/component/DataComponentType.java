// Stand-in for the game's item data component type (host stub, not the real Minecraft).
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
}
