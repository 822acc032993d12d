/*
 * Stand-in, not Paper: the players of the stand-in server. A player who quits keeps their
 * operator status and grants for the next join, as a server's files would.
 */
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

public final class Players {
    private static final Map<String, StandInPlayer> KNOWN = new ConcurrentHashMap<>();

    private Players() {
    }

    /** Forgets every player, and every other entity too (standin.Entities). */
    public static void reset() {
        KNOWN.clear();
        Entities.reset();
    }

    /** The online player of that name (any case), or null. */
    public static @Nullable Player player(String name) {
        StandInPlayer p = KNOWN.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }

    public static @Nullable Player player(UUID id) {
        for (StandInPlayer p : KNOWN.values()) {
            if (p.isOnline() && p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    public static Collection<? extends Player> online() {
        List<StandInPlayer> out = new ArrayList<>();
        for (StandInPlayer p : KNOWN.values()) if (p.isOnline()) out.add(p);
        out.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return out;
    }

    /** Brings the player online at the location (fires no event); the same object on every join. */
    public static StandInPlayer join(String name, Location at, InetSocketAddress address) {
        StandInPlayer p = KNOWN.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                k -> new StandInPlayer(name, at, address));
        p.online(true, at, address);
        return p;
    }

    /** Takes the player offline (fires no event). */
    public static void quit(StandInPlayer p) {
        p.setOnline(false);
    }

    /** A known player, online or not (for op and perm before a join). */
    public static StandInPlayer known(String name, Location spawn) {
        return KNOWN.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> {
            StandInPlayer p = new StandInPlayer(name, spawn, new InetSocketAddress("127.0.0.1", 0));
            p.setOnline(false);
            return p;
        });
    }
}
