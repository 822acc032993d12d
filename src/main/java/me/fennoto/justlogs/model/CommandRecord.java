/*
 * Immutable command event; action() always reports COMMAND, so no action component is stored.
 */
package me.fennoto.justlogs.model;

public record CommandRecord(
        int time,
        Actor actor,
        String world,
        int x, int y, int z,
        String message) implements LogRecord {

    @Override
    public Action action() {
        return Action.COMMAND;
    }
}
