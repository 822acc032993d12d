/* Stand-in for Paper's org.bukkit.event.player.PlayerQuitEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class PlayerQuitEvent extends PlayerEvent {
    public enum QuitReason { DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE }

    private @Nullable Component quitMessage;
    private final QuitReason reason;

    public PlayerQuitEvent(Player who, @Nullable Component quitMessage, QuitReason reason) {
        super(who);
        this.quitMessage = quitMessage;
        this.reason = reason;
    }

    public @Nullable Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(@Nullable Component message) {
        quitMessage = message;
    }

    public QuitReason getReason() {
        return reason;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
