/*
 * Immutable login or logout event; ipHash and ip are each null when not captured.
 */
package me.fennoto.justlogs.model;

import org.jspecify.annotations.Nullable;

public record SessionRecord(
        int time,
        Actor actor,
        Action action,
        String world,
        int x, int y, int z,
        @Nullable String ipHash,
        @Nullable String ip) implements LogRecord {
}
