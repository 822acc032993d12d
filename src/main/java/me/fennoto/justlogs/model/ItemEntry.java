package me.fennoto.justlogs.model;

/** An item history row joined back to its resolved user. */
public record ItemEntry(
        long id,
        int time,
        String user,
        boolean userIsPlayer,
        Action action,
        String world,
        int x, int y, int z,
        String material,
        int amount,
        boolean hasData,
        boolean rolledBack) implements LogEntry {
}
