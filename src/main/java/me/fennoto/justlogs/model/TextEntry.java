package me.fennoto.justlogs.model;

/** A chat/command row joined back to its resolved user. */
public record TextEntry(
        long id,
        int time,
        String user,
        boolean userIsPlayer,
        Action action,
        String world,
        int x, int y, int z,
        String message) implements LogEntry {

    /**
     * Chat and command rows are never rolled back.
     */
    @Override
    public boolean rolledBack() {
        return false;
    }
}
