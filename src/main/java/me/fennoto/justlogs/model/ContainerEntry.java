package me.fennoto.justlogs.model;

import org.jspecify.annotations.Nullable;

/** A container history row joined back to its resolved user. */
public record ContainerEntry(
        long id,
        int time,
        String user,
        boolean userIsPlayer,
        Action action,
        String world,
        int x, int y, int z,
        String holderMaterial,
        String material,
        int amount,
        boolean hasData,
        byte @Nullable [] itemData,
        boolean rolledBack) implements LogEntry {
}
