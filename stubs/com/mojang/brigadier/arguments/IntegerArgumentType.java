// Small working replacement for the Brigadier command library (not served here): a bounded integer argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    /**
     * Brigadier parses from a StringReader and throws CommandSyntaxException; this stub takes one
     * word, throws IllegalArgumentException and rejects trailing data itself, which in Brigadier
     * the dispatcher checks.
     */
    @Override
    public Integer parse(String word) {
        int end = 0;
        while (end < word.length() && "0123456789-.".indexOf(word.charAt(end)) >= 0) {
            end++;
        }
        String number = word.substring(0, end);
        if (number.isEmpty()) {
            throw new IllegalArgumentException("Expected integer");
        }
        int value;
        try {
            value = Integer.parseInt(number);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid integer '" + number + "'");
        }
        if (value < minimum) {
            throw new IllegalArgumentException("Integer must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            throw new IllegalArgumentException("Integer must not be more than " + maximum + ", found " + value);
        }
        if (end < word.length()) {
            throw new IllegalArgumentException("Expected whitespace to end one argument, but found trailing data");
        }
        return value;
    }
}
