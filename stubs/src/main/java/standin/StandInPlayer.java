/*
 * Stand-in, not Paper: a player of the stand-in server. Written from the plugin's calls; not copied
 * or recalled from Paper's source. Messages print as "[<name>] <line>"; a block preview
 * (sendMultiBlockChange) prints one "[<name>] preview <x> <y> <z> <data>" line per block.
 */
package standin;

import io.papermc.paper.math.Position;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

public final class StandInPlayer extends Entities.Living implements Player {
    /** Chunks within this distance of the player count as sent to the client. */
    static final int VIEW_DISTANCE = 10;

    private final String name;
    private volatile InetSocketAddress address;
    private volatile boolean op;
    private volatile boolean online;
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final PlayerInventory inventory = Inventories.player(this);
    private volatile ItemStack cursor = Entities.air();
    private volatile @Nullable InventoryView open;

    StandInPlayer(String name, Location at, InetSocketAddress address) {
        super(EntityType.PLAYER, offlineId(name), at);
        this.name = name;
        this.address = address;
    }

    /** The id an offline-mode server gives the name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void online(boolean online, Location at, InetSocketAddress address) {
        this.online = online;
        this.removed = !online;
        this.address = address;
        if (online) teleport(at);
    }

    void setOnline(boolean online) {
        this.online = online;
        this.removed = !online;
    }

    @Override public String getName() { return name; }

    @Override public void remove() {
        // players leave through quit, not remove
    }

    @Override public boolean isOnline() { return online; }

    @Override public @Nullable InetSocketAddress getAddress() { return online ? address : null; }

    @Override public Component displayName() { return Component.text(name); }

    @Override public boolean isOp() { return op; }

    @Override public void setOp(boolean op) { this.op = op; }

    /** An explicit grant (or denial) wins over the default of the node. */
    public void grant(String node, boolean value) {
        grants.put(node.toLowerCase(java.util.Locale.ROOT), value);
    }

    @Override public boolean hasPermission(String node) {
        Boolean set = grants.get(node.toLowerCase(java.util.Locale.ROOT));
        return set != null ? set : Permissions.defaultFor(node, op);
    }

    @Override public void sendMessage(Component message) {
        if (!online) return;
        for (String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n", -1)) {
            Output.print("[" + name + "] " + line);
        }
    }

    @Override public void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges) {
        if (!online) return;
        blockChanges.entrySet().stream()
                .sorted(Comparator.<Map.Entry<? extends Position, BlockData>>comparingInt(e -> e.getKey().blockY())
                        .thenComparingInt(e -> e.getKey().blockX()).thenComparingInt(e -> e.getKey().blockZ()))
                .forEach(e -> Output.print("[" + name + "] preview " + e.getKey().blockX() + " "
                        + e.getKey().blockY() + " " + e.getKey().blockZ() + " " + e.getValue().getAsString(true)));
    }

    @Override public boolean isChunkSent(long chunkKey) {
        if (!online) return false;
        int cx = (int) chunkKey;
        int cz = (int) (chunkKey >> 32);
        Location l = getLocation();
        return Math.abs(cx - (l.getBlockX() >> 4)) <= VIEW_DISTANCE
                && Math.abs(cz - (l.getBlockZ() >> 4)) <= VIEW_DISTANCE;
    }

    @Override public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    // ---- inventory

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : Inventories.view(this, Inventories.crafting(this), inventory);
    }

    /** Opens the inventory as the top of a new view (InventoryOpenEvent); null when a handler cancelled it. */
    @Override public @Nullable InventoryView openInventory(Inventory top) {
        close(InventoryCloseEvent.Reason.OPEN_NEW);
        InventoryView view = Inventories.view(this, top, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        StandInServer.fire(event);
        if (event.isCancelled()) return null;
        open = view;
        return view;
    }

    /** The view opened with openInventory, or null. */
    public @Nullable InventoryView openView() {
        return open;
    }

    @Override public void closeInventory() {
        close(InventoryCloseEvent.Reason.PLUGIN);
    }

    /** Closes the open view (InventoryCloseEvent); what was on the cursor goes back to the inventory. */
    public void close(InventoryCloseEvent.Reason reason) {
        InventoryView view = open;
        if (view == null) return;
        StandInServer.fire(new InventoryCloseEvent(view, reason));
        open = null;
        ItemStack held = cursor;
        cursor = Entities.air();
        if (!held.getType().isAir()) {
            for (ItemStack left : inventory.addItem(held).values()) Entities.spawnItem(getLocation(), left);
        }
    }

    @Override public ItemStack getItemOnCursor() { return cursor.clone(); }

    @Override public void setItemOnCursor(@Nullable ItemStack item) { cursor = Entities.orAir(item); }

    @Override public String toString() { return name; }
}
