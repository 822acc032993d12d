/*
 * Turns player join and quit events into SessionRecord entries on the shared ctx.queue. Both
 * handlers delegate to record. It checks the session-logging toggle, then the per-world filter,
 * then captures the block position and the player's address, as a hash and, only when configured,
 * as raw text.
 */
package me.fennoto.justlogs.listener;

import java.net.InetSocketAddress;

import me.fennoto.justlogs.Context;
import me.fennoto.justlogs.model.Action;
import me.fennoto.justlogs.model.Actor;
import me.fennoto.justlogs.model.SessionRecord;
import me.fennoto.justlogs.util.IpHmac;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jspecify.annotations.Nullable;

/** Queues a login/logout record on join and quit. */
public final class SessionListener implements Listener {

    private final Context ctx;

    public SessionListener(Context ctx) {
        this.ctx = ctx;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        record(event.getPlayer(), Action.LOGIN);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        record(event.getPlayer(), Action.LOGOUT);
    }

    private void record(Player player, Action action) {
        if (!ctx.settings().logging().sessions()) {
            return;
        }
        // The position logged is where the player stands when the event fires, so a quit record
        // holds the logout spot.
        Location loc = player.getLocation();
        String world = loc.getWorld().getName();
        if (!ctx.settings().logging().worldLogged(world)) {
            return;
        }

        // A null address leaves both ipHash and ip null. Otherwise the hash is always stored,
        // keyed by ctx.secrets.hmacKey(), and the raw string is kept only when logRawIp is on.
        String rawIp = extractIp(player);
        String ipHash = rawIp == null ? null : IpHmac.hashIp(ctx.secrets.hmacKey(), rawIp);
        String ip = ctx.settings().logging().logRawIp() ? rawIp : null;

        ctx.queue.offer(new SessionRecord(
                (int) (System.currentTimeMillis() / 1000L),
                Actor.player(player.getUniqueId(), player.getName()),
                action,
                world,
                loc.getBlockX(),
                loc.getBlockY(),
                loc.getBlockZ(),
                ipHash,
                ip));
    }

    /**
     * Returns null when the player has no socket address or it holds no InetAddress; otherwise the
     * host address text goes through IpHmac.normalizeIp.
     */
    private static @Nullable String extractIp(Player player) {
        InetSocketAddress addr = player.getAddress();
        if (addr == null || addr.getAddress() == null) {
            return null;
        }
        return IpHmac.normalizeIp(addr.getAddress().getHostAddress());
    }
}
