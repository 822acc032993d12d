/*
 * Event data for a block change, carrying old and new material and data plus optional NBT bytes
 * for the old state.
 */
package me.fennoto.justlogs.model;

import org.jspecify.annotations.Nullable;

public record BlockRecord(
        int time,
        Actor actor,
        Action action,
        String world,
        int x, int y, int z,
        String oldMaterial,
        String oldData,
        String newMaterial,
        String newData,
        byte @Nullable [] oldNbt) implements LogRecord {

    /**
     * Shorthand for changes with no NBT payload; oldNbt is set to null.
     */
    public BlockRecord(int time, Actor actor, Action action, String world,
                       int x, int y, int z,
                       String oldMaterial, String oldData, String newMaterial, String newData) {
        this(time, actor, action, world, x, y, z, oldMaterial, oldData, newMaterial, newData, null);
    }
}
