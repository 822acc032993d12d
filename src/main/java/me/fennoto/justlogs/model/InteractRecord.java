/*
 * Immutable interaction event recording the material acted on.
 */
package me.fennoto.justlogs.model;

public record InteractRecord(
        int time,
        Actor actor,
        Action action,
        String world,
        int x, int y, int z,
        String material) implements LogRecord {
}
