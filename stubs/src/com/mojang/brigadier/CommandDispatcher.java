package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher. It holds the registered command trees, runs a line
 * for a source and lists completions for a partial line. A line is matched word by word first,
 * and its command runs only when every word matched a node the source may use.
 */
public class CommandDispatcher<S> {

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(reader, source, arguments, false);
        if (node.getCommand() == null) {
            throw error("Unknown or incomplete command", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Completes the last word of a partial line from the literals and suggestion providers of the
     * node that the words before it lead to.
     */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(reader, source, arguments, true);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, reader.getCursor());
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            if (child instanceof LiteralArgumentBuilder) {
                builder.suggest(child.getName());
            } else if (((RequiredArgumentBuilder<S, ?>) child).getSuggestionsProvider() != null) {
                ((RequiredArgumentBuilder<S, ?>) child).getSuggestionsProvider()
                        .getSuggestions(new CommandContext<>(source, arguments), builder).join();
            }
        }
        return builder.build();
    }

    /**
     * Follows the line from the root, one space-separated word (or greedy rest) per node. With
     * {@code partial}, it stops before the last word and leaves the cursor at its start. A matched
     * node always ends at a space or the end of the line, so the space is skipped unchecked.
     */
    private ArgumentBuilder<S, ?> walk(StringReader reader, S source, Map<String, Object> arguments,
                                       boolean partial) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        while (reader.canRead() || (partial && node == root)) {
            if (node != root) {
                reader.skip();
            }
            if (partial && !reader.getRemaining().contains(" ")) break;
            node = matchChild(node, reader, source, arguments);
        }
        return node;
    }

    private ArgumentBuilder<S, ?> matchChild(ArgumentBuilder<S, ?> node, StringReader reader, S source,
                                             Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        String failure = null;
        for (ArgumentBuilder<S, ?> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
                if (child instanceof RequiredArgumentBuilder) {
                    arguments.put(child.getName(), value);
                }
                return child;
            } catch (CommandSyntaxException e) {
                if (child instanceof RequiredArgumentBuilder || failure == null) {
                    failure = e.getMessage();
                }
            }
        }
        reader.setCursor(start);
        reader.readWord();
        throw error(failure == null ? "Unknown or incomplete command" : failure, reader);
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new CommandSyntaxException(message + ": " + reader.getString().substring(0, reader.getCursor())
                + "<--[HERE]");
    }
}
