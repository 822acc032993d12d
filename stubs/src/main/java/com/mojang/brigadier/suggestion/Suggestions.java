/*
 * Stand-in for Brigadier's Suggestions: the sorted, distinct suggestions for one place in the
 * input; written for the stand-in, not copied or recalled from Mojang's source.
 */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> list) {
        this.range = range;
        this.list = List.copyOf(list);
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return list;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(StringRange.between(0, 0), List.of()));
    }

    /** Distinct by text, sorted ignoring case. */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        int start = command.length();
        int end = 0;
        for (Suggestion s : suggestions) {
            // Duplicates are dropped by text alone, keeping the first, and no suggestion is
            // widened to the merged range, unlike Brigadier, which expands each suggestion before
            // removing duplicates.
            byText.putIfAbsent(s.getText(), s);
            start = Math.min(start, s.getRange().getStart());
            end = Math.max(end, s.getRange().getEnd());
        }
        List<Suggestion> sorted = new ArrayList<>(byText.values());
        sorted.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(sorted.isEmpty() ? StringRange.between(0, 0) : StringRange.between(start, end), sorted);
    }
}
