package me.fennoto.justlogs.inspect;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which players are in inspect mode. Commands toggle it on the main thread while listeners read it
 * from region threads, so the state lives in a concurrent map.
 */
public final class Inspector {

    /** Only inspecting players have an entry; the value is always TRUE. */
    private final Map<UUID, Boolean> inspecting = new ConcurrentHashMap<>();

    /** Switches the player's inspect mode and returns the new state. */
    public boolean toggle(UUID player) {
        // compute is atomic per key, so two toggles at once always end where they started.
        return inspecting.compute(player, (id, on) -> on == null ? Boolean.TRUE : null) != null;
    }

    public boolean isInspecting(UUID player) {
        return inspecting.containsKey(player);
    }

    /** Ends inspect mode for a player, e.g. when they leave. */
    public void remove(UUID player) {
        inspecting.remove(player);
    }

    /** The number of players currently inspecting. */
    public int count() {
        return inspecting.size();
    }
}
