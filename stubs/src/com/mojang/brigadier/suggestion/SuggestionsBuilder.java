package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Brigadier's SuggestionsBuilder: collects completions for the word that starts at
 * {@code start}; build() keeps those that begin with what is typed there so far.
 */
public class SuggestionsBuilder {

    private final String remaining;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        if (text.startsWith(remaining) && !result.contains(text)) {
            result.add(text);
        }
        return this;
    }

    public Suggestions build() {
        return new Suggestions(List.copyOf(result));
    }
}
