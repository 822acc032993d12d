/* Stand-in for Paper's io.papermc.paper.event.player.AbstractChatEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * The constructor here takes a single message, so originalMessage starts equal to it, while
 * Paper's event is built with a separate original message, plus a chat renderer and a signed
 * message that this stub lacks.
 */
public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;

    protected AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.originalMessage = message;
        this.message = message;
    }

    public final Set<Audience> viewers() {
        return viewers;
    }

    public final Component message() {
        return message;
    }

    public final void message(Component message) {
        this.message = message;
    }

    public final Component originalMessage() {
        return originalMessage;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
