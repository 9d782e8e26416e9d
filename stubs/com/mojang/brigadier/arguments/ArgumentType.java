// Small working replacement for the Brigadier command library (not served here): parses one typed word.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Throws IllegalArgumentException with the player-facing message when the word does not parse. */
    T parse(String word);
}
