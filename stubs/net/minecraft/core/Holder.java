// Stand-in for the game's registry holder (host stub, not the real Minecraft).
package net.minecraft.core;

public interface Holder<T> {
    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    T value();
}
