/*
 * Immutable sign event holding one side number with its old and new text.
 */
package me.fennoto.justlogs.model;

public record SignRecord(
        int time,
        Actor actor,
        Action action,
        String world,
        int x, int y, int z,
        int side,
        String oldText,
        String newText) implements LogRecord {
}
