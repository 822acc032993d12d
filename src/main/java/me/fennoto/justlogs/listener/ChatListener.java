/*
 * Records every chat message as a ChatRecord on ctx.queue: the player, the block the player stands
 * on and the message flattened to plain text. The chat event fires off the main thread, so the
 * time and text are taken at once and the position is read on the thread that owns the player.
 */
package me.fennoto.justlogs.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.ChatRecord;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Chat logging. */
public final class ChatListener implements Listener {

    private final Context ctx;

    public ChatListener(Context ctx) {
        this.ctx = ctx;
    }

    /** MONITOR sees the message as the other plugins left it. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        if (!ctx.settings().logging().chat()) {
            return;
        }
        Player player = event.getPlayer();
        // Time is whole epoch seconds cast to int, taken when the message was sent.
        int time = (int) (System.currentTimeMillis() / 1000L);
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        Runnable record = () -> record(player, time, message);
        // The position belongs to the thread that owns the player. When the event already runs
        // there it is read at once; otherwise the read hops to the player's scheduler, and a
        // player who left in the meantime is still logged at the last known position.
        if (Bukkit.isOwnedByCurrentRegion(player)) {
            record.run();
        } else {
            ctx.scheduler.runForEntity(player, record, record);
        }
    }

    private void record(Player player, int time, String message) {
        Location loc = player.getLocation();
        String world = loc.getWorld().getName();
        if (!ctx.settings().logging().worldLogged(world)) {
            return;
        }
        ctx.queue.offer(new ChatRecord(
                time,
                Actor.player(player.getUniqueId(), player.getName()),
                world,
                loc.getBlockX(),
                loc.getBlockY(),
                loc.getBlockZ(),
                message));
    }
}
