package me.fennoto.justlogs.model;

/** An interact row joined back to its resolved user. */
public record InteractEntry(
        long id,
        int time,
        String user,
        boolean userIsPlayer,
        Action action,
        String world,
        int x, int y, int z,
        String material) implements LogEntry {

    /**
     * Interact rows are never marked as rolled back.
     */
    @Override
    public boolean rolledBack() {
        return false;
    }
}
