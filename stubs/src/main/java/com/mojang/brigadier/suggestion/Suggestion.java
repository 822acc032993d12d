/*
 * Stand-in for Brigadier's Suggestion, written for the stand-in; not copied or recalled from
 * Mojang's source.
 */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }
}
