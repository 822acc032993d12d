package me.fennoto.justlogs.model;

/** A sign row joined back to its resolved user. */
public record SignEntry(
        long id,
        int time,
        String user,
        boolean userIsPlayer,
        Action action,
        String world,
        int x, int y, int z,
        int side,
        String oldText,
        String newText,
        boolean rolledBack) implements LogEntry {
}
