package me.fennoto.justlogs.model;

/** A block history row joined back to its resolved user. */
public record BlockEntry(
        long id,
        int time,
        String user,
        boolean userIsPlayer,
        Action action,
        String world,
        int x, int y, int z,
        String oldMaterial,
        String oldData,
        String newMaterial,
        String newData,
        boolean rolledBack,
        boolean hasNbt) implements LogEntry {
}
