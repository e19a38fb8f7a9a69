package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's IntegerArgumentType: a whole number within [min, max].
 */
public class IntegerArgumentType implements ArgumentType<Integer> {

    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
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

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        // Takes the whole word up to a space, where Brigadier reads only digits, '-' and '.' and
        // stops before any other character.
        String text = reader.readWord();
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException(text.isEmpty() ? "Expected integer" : "Invalid integer '" + text + "'");
        }
        if (value < min) {
            throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + value);
        }
        if (value > max) {
            throw new CommandSyntaxException("Integer must not be more than " + max + ", found " + value);
        }
        return value;
    }
}
