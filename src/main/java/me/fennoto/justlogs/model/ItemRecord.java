/*
 * Event data for an item action with the material, the amount and optional raw item data bytes.
 */
package me.fennoto.justlogs.model;

import org.jspecify.annotations.Nullable;

public record ItemRecord(
        int time,
        Actor actor,
        Action action,
        String world,
        int x, int y, int z,
        String material,
        int amount,
        byte @Nullable [] itemData) implements LogRecord {
}
