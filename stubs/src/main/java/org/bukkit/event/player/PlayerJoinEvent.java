/* Stand-in for Paper's org.bukkit.event.player.PlayerJoinEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jspecify.annotations.Nullable;

public class PlayerJoinEvent extends PlayerEvent {
    private @Nullable Component joinMessage;

    public PlayerJoinEvent(Player who, @Nullable Component joinMessage) {
        super(who);
        this.joinMessage = joinMessage;
    }

    public @Nullable Component joinMessage() {
        return joinMessage;
    }

    public void joinMessage(@Nullable Component message) {
        joinMessage = message;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
