package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's BoolArgumentType: true or false.
 */
public class BoolArgumentType implements ArgumentType<Boolean> {

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        // Reads up to the next space, where Brigadier reads a quoted or unquoted string and
        // refuses an empty one as a missing bool.
        String text = reader.readWord();
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        throw new CommandSyntaxException("Invalid boolean, expected true or false but found '" + text + "'");
    }
}
