/*
 * Immutable entity event with entity type, an optional victim actor, a numeric cause and optional
 * name and detail.
 */
package me.fennoto.justlogs.model;

import org.jspecify.annotations.Nullable;

public record EntityRecord(
        int time,
        Actor actor,
        Action action,
        String world,
        int x, int y, int z,
        String entityType,
        @Nullable Actor victim,
        int cause,
        @Nullable String name,
        @Nullable String detail) implements LogRecord {
}
