package me.fennoto.justlogs.model;

import org.jspecify.annotations.Nullable;

/** A session row joined back to its resolved user. */
public record SessionEntry(
        long id,
        int time,
        String user,
        boolean userIsPlayer,
        Action action,
        String world,
        int x, int y, int z,
        @Nullable String ipHash,
        @Nullable String ip) implements LogEntry {

    /**
     * Session rows are never rolled back. ipHash and ip may each be null.
     */
    @Override
    public boolean rolledBack() {
        return false;
    }
}
