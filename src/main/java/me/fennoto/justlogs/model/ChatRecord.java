/*
 * Immutable chat message event whose action() always reports CHAT instead of storing it.
 */
package me.fennoto.justlogs.model;

public record ChatRecord(
        int time,
        Actor actor,
        String world,
        int x, int y, int z,
        String message) implements LogRecord {

    @Override
    public Action action() {
        return Action.CHAT;
    }
}
