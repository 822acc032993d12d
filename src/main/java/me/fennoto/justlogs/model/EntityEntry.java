package me.fennoto.justlogs.model;

import org.jspecify.annotations.Nullable;

/** An entity history row joined back to its resolved user. */
public record EntityEntry(
        long id,
        int time,
        String user,
        boolean userIsPlayer,
        Action action,
        String world,
        int x, int y, int z,
        String entityType,
        @Nullable String victim,
        @Nullable String name,
        @Nullable String detail,
        boolean rolledBack) implements LogEntry {
}
