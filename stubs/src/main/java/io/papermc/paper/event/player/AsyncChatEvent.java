/* Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A chat line; fired off the main thread. */
public final class AsyncChatEvent extends AbstractChatEvent {
    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(async, player, viewers, message);
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
