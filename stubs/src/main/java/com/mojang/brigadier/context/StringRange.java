/*
 * Stand-in for Brigadier's StringRange, written for the stand-in's suggestions; not copied or
 * recalled from Mojang's source.
 */
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
