/*
 * Stand-in, not Paper: the console's player and world verbs. Each fires the event the game fires
 * and then, unless a handler cancelled it, changes the world as the game would. Written from the
 * plugin's calls; not copied or recalled from Paper's source. Runs on the main thread.
 *
 * <player> is an online player's name; "-" where allowed means no player. <world> <x> <y> <z> is a
 * block. <blockdata> is like minecraft:oak_stairs[facing=north]. <face> is up/down/north/... .
 * <item> is <material> [<amount> [<display name...>]]. <type> is an entity type (item_frame, armor_stand...).
 * Entities are found by the block they stand in (the first of that type there).
 *
 * Players
 *   join <player> [<world> <x> <y> <z>] [<ip>]     join (PlayerJoinEvent); default: world spawn, 127.0.0.1
 *   quit <player>                                  quit (closes the open inventory, PlayerQuitEvent)
 *   op <player> | deop <player>                    operator status (kept across quit and join)
 *   perm <player> <node> true|false                per-player permission grant or denial
 *   move <player> <world> <x> <y> <z>              teleport
 *   hold <player> <0-8>                            choose the hotbar slot held in the main hand
 * Preparing the world (no events)
 *   set <world> <x> <y> <z> <blockdata>            set one block
 *   fill <world> <x1> <y1> <z1> <x2> <y2> <z2> <blockdata>   set a box of blocks
 *   give <world> <x> <y> <z> <item>                add items to the container at the block
 *   give <player> <item>                           add items to a player's inventory (first free slot: hotbar 0)
 *   spawn <world> <x> <y> <z> <type>               put an entity there (frames and stands for the verbs below)
 * Looking
 *   block <world> <x> <y> <z>                      print the block's data (and a sign's text)
 *   inv <world> <x> <y> <z>                        print the container's contents and the items of frames,
 *                                                  stands and minecarts at that block
 *   inv <player>                                   print a player's inventory and cursor
 * Blocks
 *   place <player> <world> <x> <y> <z> <blockdata>            BlockPlaceEvent (signs too; a chest joins a chest beside it)
 *   multiplace <player> <world> <x> <y> <z> <blockdata> [<x> <y> <z> <blockdata>]...   BlockMultiPlaceEvent
 *   break <player> <world> <x> <y> <z>             left click (PlayerInteractEvent; denied: nothing breaks),
 *                                                  BlockBreakEvent; then blocks above that lose their support
 *                                                  (BlockDestroyEvent) and sand or gravel above falls
 *   destroy <world> <x> <y> <z>                    BlockDestroyEvent (the game removing a block)
 *   bucket empty <player> <world> <x> <y> <z> water|lava|powder_snow   PlayerBucketEmptyEvent
 *   bucket fill <player> <world> <x> <y> <z>       PlayerBucketFillEvent
 *   sign place <player> <world> <x> <y> <z> <blockdata> [<line1>|<line2>|<line3>|<line4>]   place + front text
 *   sign edit <player> <world> <x> <y> <z> front|back <line1>|<line2>|<line3>|<line4>      SignChangeEvent
 *   sign break <player> <world> <x> <y> <z>        same as break
 * Clicks
 *   lclick <player> <world> <x> <y> <z>            left click on a block (PlayerInteractEvent)
 *   rclick <player> <world> <x> <y> <z> [<face>]   right click on a block (PlayerInteractEvent); then opens a
 *                                                  container or lectern, toggles a door/trapdoor/gate/lever/button,
 *                                                  puts the held item into a jukebox, chiseled bookshelf, decorated
 *                                                  pot or empty lectern, or (empty hand) takes one out
 *   step <player> <world> <x> <y> <z>              step on a pressure plate (PlayerInteractEvent PHYSICAL)
 *   use <player> <world> <x> <y> <z> <type>        right click on an entity (PlayerInteractAtEntityEvent for
 *                                                  armor stands, then PlayerInteractEntityEvent)
 *   hit <player> <world> <x> <y> <z> <type>        left click on an entity (EntityDamageByEntityEvent, 1 damage);
 *                                                  knocks the item out of a frame, kills at 0 health
 * Containers (raw slots: the container's slots first, then the player's 27 storage slots, then hotbar 0-8)
 *   open <player> <world> <x> <y> <z>              right click on the container (PlayerInteractEvent, InventoryOpenEvent)
 *   click <player> <rawslot> [left|right|shift]    InventoryClickEvent in the open view, then the game's effect
 *   drag <player> <rawslot> <rawslot>...           spread the cursor evenly (InventoryDragEvent)
 *   close <player>                                 InventoryCloseEvent; the cursor goes back to the inventory
 *   lectern take <player> <world> <x> <y> <z>      PlayerTakeLecternBookEvent
 *   hopper move <world> <x> <y> <z>                one hopper (or hopper minecart) tick: push one item to the
 *                                                  block it faces, pull one from above (HopperInventorySearchEvent,
 *                                                  InventoryMoveItemEvent)
 *   hopper pickup <world> <x> <y> <z>              the hopper takes the dropped items in or above it
 *                                                  (InventoryPickupItemEvent)
 * Holders and hanging entities
 *   frame put <player> <world> <x> <y> <z> <material>   PlayerInteractEntityEvent, PlayerItemFrameChangeEvent
 *   frame take <player> <world> <x> <y> <z>        EntityDamageByEntityEvent, PlayerItemFrameChangeEvent REMOVE
 *   stand put <player> <world> <x> <y> <z> <slot> <material>   PlayerInteractAtEntityEvent,
 *                                                  PlayerArmorStandManipulateEvent (slot: head/chest/legs/feet/hand/off_hand)
 *   stand take <player> <world> <x> <y> <z> <slot>
 *   hanging place <player> <world> <x> <y> <z> item_frame|glow_item_frame|painting [<face>]   HangingPlaceEvent,
 *                                                  on that face of the block (default north)
 *   hanging break <player>|- <world> <x> <y> <z> <type>   HangingBreakByEntityEvent (HangingBreakEvent with -)
 *   vehicle break <player>|- <world> <x> <y> <z> <type>   VehicleDestroyEvent
 * Nature
 *   ignite <player>|- <world> <x> <y> <z> [<cause>] [<from-x> <from-y> <from-z>]   BlockIgniteEvent, fire appears
 *   burn <world> <x> <y> <z> [<fire-x> <fire-y> <fire-z>]   BlockBurnEvent, the block burns away
 *   tnt spawn <player>|- <world> <x> <y> <z>       prime TNT (the TNT block goes) (EntitySpawnEvent)
 *   tnt explode <world> <x> <y> <z> [<radius>]     EntityExplodeEvent; TNT blocks hit are primed in turn
 *   creeper explode <world> <x> <y> <z> [<radius>] EntityExplodeEvent of a creeper there (spawned if none)
 *   explode <world> <x> <y> <z> [<radius>]         BlockExplodeEvent (a bed or respawn anchor going off)
 *   grow tree <player>|- <world> <x> <y> <z>       a sapling grows into a tree (StructureGrowEvent; from bone meal with a player)
 *   grow crop <world> <x> <y> <z> [<blockdata>]    BlockGrowEvent (default: age + 1)
 *   bonemeal <player> <world> <x> <y> <z>          BlockFertilizeEvent (sapling, crop or grass block)
 *   decay <world> <x> <y> <z>                      LeavesDecayEvent
 *   fall start <world> <x> <y> <z>                 a sand/gravel block starts falling (EntityChangeBlockEvent)
 *   fall land <world> <x> <y> <z>                  the falling block above lands there (EntityChangeBlockEvent)
 *   enderman take <world> <x> <y> <z>              EntityChangeBlockEvent of an enderman (spawned if none)
 *   enderman place <world> <x> <y> <z> <blockdata>
 *   flow <world> <x> <y> <z> <face>                the liquid at the block flows one cell (BlockFromToEvent)
 *   piston extend|retract <world> <x> <y> <z>      BlockPistonExtendEvent / BlockPistonRetractEvent
 *   form <world> <x> <y> <z> <blockdata> [<player>|<type>]   BlockFormEvent (EntityBlockFormEvent with an entity)
 *   fade <world> <x> <y> <z> <blockdata>           BlockFadeEvent
 *   spread <world> <x> <y> <z> <from-x> <from-y> <from-z> [<blockdata>]   BlockSpreadEvent
 *   sponge <world> <x> <y> <z> [<radius>]          SpongeAbsorbEvent, the sponge gets wet
 *   portal <player>|- <world> <x> <y> <z>          a nether portal fills the obsidian frame around the air
 *                                                  block (PortalCreateEvent)
 * Players' other actions
 *   chat <player> <message...>                     AsyncChatEvent (off the main thread)
 *   (a command a player types: the console's  as <player> /<command>  fires PlayerCommandPreprocessEvent)
 *   drop <player> <item>                           PlayerDropItemEvent (from the inventory if there)
 *   pickup <player>                                PlayerAttemptPickupItemEvent, EntityPickupItemEvent for items
 *                                                  within 1.5 blocks
 *   craft <player> <material> [<amount>] [shift]   CraftItemEvent; the result goes to the inventory
 *   death <player> [<killer>]                      EntityDamage(ByEntity)Event, PlayerDeathEvent; drops the inventory
 *   kill <player>|- <world> <x> <y> <z> <type>     EntityDamage(ByEntity)Event, EntityDeathEvent
 */
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerItemFrameChangeEvent;
import com.destroystokyo.paper.event.block.BlockDestroyEvent;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.HopperInventorySearchEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerAttemptPickupItemEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.jspecify.annotations.Nullable;

public final class WorldActions {
    private static final Map<String, Consumer<Args>> VERBS = new LinkedHashMap<>();

    private WorldActions() {
    }

    /** Runs one console verb; false when the verb is not one of these. */
    public static boolean run(String verb, List<String> args) {
        Consumer<Args> action = VERBS.get(verb.toLowerCase(Locale.ROOT));
        if (action == null) return false;
        try {
            action.accept(new Args(verb, args));
        } catch (IllegalArgumentException | IllegalStateException | IndexOutOfBoundsException e) {
            Output.print("error: " + verb + ": " + e.getMessage());
        }
        return true;
    }

    /** The words after the verb, read from left to right. */
    static final class Args {
        final String verb;
        final List<String> words;
        int next;

        Args(String verb, List<String> words) {
            this.verb = verb;
            this.words = words;
        }

        boolean more() { return next < words.size(); }

        String word() {
            if (!more()) throw new IllegalArgumentException("missing argument " + (next + 1));
            return words.get(next++);
        }

        @Nullable String optional() { return more() ? words.get(next++) : null; }

        String rest() {
            String s = String.join(" ", words.subList(next, words.size()));
            next = words.size();
            return s;
        }

        int integer() { return Integer.parseInt(word()); }

        StandInPlayer player() { return playerNamed(word()); }

        @Nullable StandInPlayer playerOrNone() {
            String name = word();
            return name.equals("-") ? null : playerNamed(name);
        }

        World world() {
            String name = word();
            World w = WorldState.world(name);
            if (w == null) throw new IllegalArgumentException("no world " + name);
            return w;
        }

        Block block() { return block(world()); }

        Block block(World w) { return w.getBlockAt(integer(), integer(), integer()); }

        BlockData data() { return WorldState.createBlockData(word()); }

        Material material() { return materialNamed(word()); }

        ItemStack item() {
            ItemStack stack = new ItemStack(material(), more() ? integer() : 1);
            if (more()) {
                ItemMeta meta = stack.getItemMeta();
                meta.displayName(Component.text(rest()));
                stack.setItemMeta(meta);
            }
            return stack;
        }

        EntityType type() { return EntityType.valueOf(word().toUpperCase(Locale.ROOT)); }

        BlockFace face() { return BlockFace.valueOf(word().toUpperCase(Locale.ROOT)); }

        /** The first entity of the type standing in the block. */
        <T extends Entity> T entity(Block b, EntityType type, Class<T> kind) {
            for (Entity e : Entities.at(b.getWorld(), b.getX(), b.getY(), b.getZ(), Entity.class)) {
                if (e.getType() == type && kind.isInstance(e)) return kind.cast(e);
            }
            throw new IllegalArgumentException("no " + type.name().toLowerCase(Locale.ROOT) + " at " + where(b));
        }

        /** The verb's second word (bucket empty, sign edit ...). */
        String sub(String... allowed) {
            String s = word().toLowerCase(Locale.ROOT);
            if (!List.of(allowed).contains(s)) throw new IllegalArgumentException("expected one of " + List.of(allowed));
            return s;
        }
    }

    static {
        // ---- players
        VERBS.put("join", a -> {
            String name = a.word();
            if (Players.player(name) != null) throw new IllegalArgumentException(name + " is already online");
            Location at = a.words.size() >= 5 ? center(a.block()) : spawn();
            String ip = a.optional();
            StandInPlayer p = Players.join(name, at, new InetSocketAddress(ip == null ? "127.0.0.1" : ip, 25565));
            PlayerJoinEvent e = fire(new PlayerJoinEvent(p, Component.text(name + " joined the game")));
            announce(e.joinMessage());
        });
        VERBS.put("quit", a -> {
            StandInPlayer p = a.player();
            p.close(InventoryCloseEvent.Reason.DISCONNECT);
            PlayerQuitEvent e = fire(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game"),
                    PlayerQuitEvent.QuitReason.DISCONNECTED));
            Players.quit(p);
            announce(e.quitMessage());
        });
        VERBS.put("op", a -> {
            StandInPlayer p = Players.known(a.word(), spawn());
            p.setOp(true);
            Output.print("Made " + p.getName() + " a server operator");
        });
        VERBS.put("deop", a -> {
            StandInPlayer p = Players.known(a.word(), spawn());
            p.setOp(false);
            Output.print("Made " + p.getName() + " no longer a server operator");
        });
        VERBS.put("perm", a -> {
            StandInPlayer p = Players.known(a.word(), spawn());
            String node = a.word();
            boolean value = Boolean.parseBoolean(a.word());
            p.grant(node, value);
            Output.print("Set " + node + " to " + value + " for " + p.getName());
        });
        VERBS.put("move", a -> a.player().teleport(center(a.block())));
        VERBS.put("hold", a -> a.player().getInventory().setHeldItemSlot(a.integer()));

        // ---- preparing
        VERBS.put("set", a -> {
            Block b = a.block();
            b.setBlockData(a.data(), false);
        });
        VERBS.put("fill", a -> {
            World w = a.world();
            int x1 = a.integer(), y1 = a.integer(), z1 = a.integer(), x2 = a.integer(), y2 = a.integer(), z2 = a.integer();
            BlockData data = a.data();
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
                for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                    for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) w.getBlockAt(x, y, z).setBlockData(data, false);
        });
        VERBS.put("give", a -> {
            if (WorldState.world(a.words.get(0)) != null && a.words.size() >= 5) {
                Block b = a.block();
                Inventory inv = inventoryAt(b);
                if (inv == null) throw new IllegalArgumentException("no container at " + where(b));
                spill(b.getLocation(), inv.addItem(a.item()).values());
            } else {
                StandInPlayer p = a.player();
                spill(p.getLocation(), p.getInventory().addItem(a.item()).values());
            }
        });
        VERBS.put("spawn", a -> {
            Block b = a.block();
            Output.print("spawned " + Entities.spawn(a.type(), center(b)));
        });

        // ---- looking
        VERBS.put("block", a -> {
            Block b = a.block();
            StringBuilder sb = new StringBuilder(where(b) + " " + b.getBlockData().getAsString());
            if (b.getState() instanceof Sign sign) {
                for (Side side : Side.values()) {
                    sb.append(' ').append(side.name().toLowerCase(Locale.ROOT)).append("=\"")
                            .append(String.join("|", sign.getSide(side).lines().stream().map(WorldActions::plain).toList()))
                            .append('"');
                }
            }
            Output.print(sb.toString());
        });
        VERBS.put("inv", a -> {
            if (a.words.size() == 1) {
                StandInPlayer p = a.player();
                Output.print(p.getName() + ": " + contents(p.getInventory()) + "; cursor: " + describe(p.getItemOnCursor()));
                return;
            }
            Block b = a.block();
            Inventory inv = inventoryAt(b);
            boolean any = inv != null;
            if (inv != null) Output.print(where(b) + " " + key(b.getType()) + ": " + contents(inv));
            for (Entity e : Entities.at(b.getWorld(), b.getX(), b.getY(), b.getZ(), Entity.class)) {
                String items = e instanceof ItemFrame f ? describe(f.getItem())
                        : e instanceof ArmorStand s ? standItems(s)
                        : e instanceof InventoryHolder h ? contents(h.getInventory())
                        : e instanceof Item i ? describe(i.getItemStack()) : null;
                if (items == null) continue;
                Output.print(e + ": " + items);
                any = true;
            }
            if (!any) Output.print(where(b) + " " + key(b.getType()) + ": no container");
        });

        // ---- blocks
        VERBS.put("place", a -> {
            StandInPlayer p = a.player();
            place(p, a.block(), a.data());
        });
        VERBS.put("multiplace", a -> {
            StandInPlayer p = a.player();
            World w = a.world();
            List<BlockState> states = new ArrayList<>();
            List<BlockData> datas = new ArrayList<>();
            while (a.more()) {
                states.add(a.block(w).getState());
                datas.add(a.data());
            }
            for (int i = 0; i < states.size(); i++) states.get(i).getBlock().setBlockData(datas.get(i), false);
            Block first = states.get(0).getBlock();
            BlockMultiPlaceEvent e = fire(new BlockMultiPlaceEvent(states, first.getRelative(BlockFace.DOWN),
                    new ItemStack(itemOf(datas.get(0).getMaterial())), p, true));
            if (e.isCancelled() || !e.canBuild()) for (BlockState s : states) s.update(true, false);
        });
        VERBS.put("break", a -> {
            StandInPlayer p = a.player();
            breakBlock(p, a.block());
        });
        VERBS.put("destroy", a -> destroy(a.block()));
        VERBS.put("bucket", a -> {
            String sub = a.sub("empty", "fill");
            StandInPlayer p = a.player();
            Block b = a.block();
            BlockData old = b.getBlockData();
            if (sub.equals("empty")) {
                String liquid = a.word().toLowerCase(Locale.ROOT);
                Material bucket = materialNamed(liquid + "_bucket");
                PlayerBucketEmptyEvent e = fire(new PlayerBucketEmptyEvent(p, b, b.getRelative(BlockFace.DOWN),
                        BlockFace.UP, bucket, new ItemStack(Material.BUCKET), EquipmentSlot.HAND));
                if (e.isCancelled()) return;
                if (liquid.equals("water") && state(old, "waterlogged") != null) {
                    b.setBlockData(with(old, "waterlogged", "true"), false);
                } else {
                    b.setBlockData(WorldState.createBlockData(liquid.equals("powder_snow")
                            ? "minecraft:powder_snow" : "minecraft:" + liquid + "[level=0]"), false);
                }
            } else {
                boolean logged = "true".equals(state(old, "waterlogged"));
                Material filled = logged || old.getMaterial() == Material.WATER ? Material.WATER_BUCKET
                        : old.getMaterial() == Material.LAVA ? Material.LAVA_BUCKET
                        : old.getMaterial() == Material.POWDER_SNOW ? Material.POWDER_SNOW_BUCKET : null;
                if (filled == null) throw new IllegalArgumentException("nothing to scoop at " + where(b));
                PlayerBucketFillEvent e = fire(new PlayerBucketFillEvent(p, b, b, BlockFace.UP, Material.BUCKET,
                        new ItemStack(filled), EquipmentSlot.HAND));
                if (e.isCancelled()) return;
                b.setBlockData(logged ? with(old, "waterlogged", "false") : air(), false);
            }
        });
        VERBS.put("sign", a -> {
            String sub = a.sub("place", "edit", "break");
            StandInPlayer p = a.player();
            Block b = a.block();
            switch (sub) {
                case "place" -> {
                    if (place(p, b, a.data()) && a.more()) editSign(p, b, Side.FRONT, a.rest());
                }
                case "edit" -> {
                    Side side = Side.valueOf(a.word().toUpperCase(Locale.ROOT));
                    editSign(p, b, side, a.rest());
                }
                default -> breakBlock(p, b);
            }
        });

        // ---- clicks
        VERBS.put("lclick", a -> {
            StandInPlayer p = a.player();
            Block b = a.block();
            fire(new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, hand(p), b, BlockFace.UP, EquipmentSlot.HAND));
        });
        VERBS.put("rclick", a -> {
            StandInPlayer p = a.player();
            Block b = a.block();
            rightClick(p, b, a.more() ? a.face() : BlockFace.UP);
        });
        VERBS.put("open", a -> {
            StandInPlayer p = a.player();
            Block b = a.block();
            if (inventoryAt(b) == null) throw new IllegalArgumentException("no container at " + where(b));
            rightClick(p, b, BlockFace.UP);
        });
        VERBS.put("step", a -> {
            StandInPlayer p = a.player();
            Block b = a.block();
            PlayerInteractEvent e = fire(new PlayerInteractEvent(p, Action.PHYSICAL, null, b, BlockFace.SELF, null));
            if (e.useInteractedBlock() == Event.Result.DENY) return;
            BlockData d = b.getBlockData();
            if (state(d, "powered") != null) b.setBlockData(with(d, "powered", "true"), false);
            else if (state(d, "power") != null) b.setBlockData(with(d, "power", "1"), false);
        });
        VERBS.put("use", a -> {
            StandInPlayer p = a.player();
            Block b = a.block();
            Entity target = a.entity(b, a.type(), Entity.class);
            interactEntity(p, target);
        });
        VERBS.put("hit", a -> {
            StandInPlayer p = a.player();
            Block b = a.block();
            hit(p, a.entity(b, a.type(), Entity.class), 1);
        });

        // ---- containers
        VERBS.put("click", a -> click(a.player(), a.integer(), a.more() ? a.sub("left", "right", "shift") : "left"));
        VERBS.put("drag", a -> {
            StandInPlayer p = a.player();
            List<Integer> slots = new ArrayList<>();
            while (a.more()) slots.add(a.integer());
            drag(p, slots);
        });
        VERBS.put("close", a -> a.player().close(InventoryCloseEvent.Reason.PLAYER));
        VERBS.put("lectern", a -> {
            a.sub("take");
            StandInPlayer p = a.player();
            Block b = a.block();
            if (!(b.getState(false) instanceof Lectern lectern)) throw new IllegalArgumentException("no lectern at " + where(b));
            ItemStack book = lectern.getInventory().getItem(0);
            if (book == null || book.getType().isAir()) throw new IllegalArgumentException("the lectern has no book");
            book = book.clone();
            if (fire(new PlayerTakeLecternBookEvent(p, lectern)).isCancelled()) return;
            lectern.getInventory().setItem(0, null);
            spill(p.getLocation(), p.getInventory().addItem(book).values());
            BlockData d = b.getBlockData();
            if (state(d, "has_book") != null) b.setBlockData(with(d, "has_book", "false"), false);
        });
        VERBS.put("hopper", a -> {
            String sub = a.sub("move", "pickup");
            Block b = a.block();
            if (sub.equals("move")) hopperMove(b);
            else hopperPickup(b);
        });

        // ---- holders and hanging entities
        VERBS.put("frame", a -> {
            String sub = a.sub("put", "take");
            StandInPlayer p = a.player();
            Block b = a.block();
            ItemFrame frame = frameAt(b);
            if (sub.equals("take")) {
                if (frame.getItem().getType().isAir()) throw new IllegalArgumentException("the frame is empty");
                hit(p, frame, 1);
                return;
            }
            ItemStack item = new ItemStack(a.material());
            if (interactEntity(p, frame)) return;
            boolean empty = frame.getItem().getType().isAir();
            PlayerItemFrameChangeEvent e = fire(new PlayerItemFrameChangeEvent(p, frame, empty ? item : frame.getItem(),
                    empty ? PlayerItemFrameChangeEvent.ItemFrameChangeAction.PLACE
                            : PlayerItemFrameChangeEvent.ItemFrameChangeAction.ROTATE));
            if (e.isCancelled() || !empty) return;
            frame.setItem(e.getItemStack().asOne());
            takeOne(p, item);
        });
        VERBS.put("stand", a -> {
            String sub = a.sub("put", "take");
            StandInPlayer p = a.player();
            Block b = a.block();
            ArmorStand stand = a.entity(b, EntityType.ARMOR_STAND, ArmorStand.class);
            EquipmentSlot slot = EquipmentSlot.valueOf(a.word().toUpperCase(Locale.ROOT));
            ItemStack held = sub.equals("put") ? new ItemStack(a.material()) : Entities.air();
            if (fire(new PlayerInteractAtEntityEvent(p, stand, EquipmentSlot.HAND)).isCancelled()) return;
            ItemStack old = stand.getItem(slot);
            if (fire(new PlayerArmorStandManipulateEvent(p, stand, held, old, slot, EquipmentSlot.HAND)).isCancelled()) return;
            stand.setItem(slot, held);
            if (!held.getType().isAir()) takeOne(p, held);
            if (!old.getType().isAir()) spill(p.getLocation(), p.getInventory().addItem(old).values());
        });
        VERBS.put("hanging", a -> {
            String sub = a.sub("place", "break");
            if (sub.equals("place")) {
                StandInPlayer p = a.player();
                Block b = a.block();
                EntityType type = a.type();
                BlockFace face = a.more() ? a.face() : BlockFace.NORTH;
                if (!(Entities.create(type, center(b.getRelative(face))) instanceof Hanging h)) {
                    throw new IllegalArgumentException(type + " does not hang");
                }
                ItemStack item = new ItemStack(materialNamed(type.name()));
                if (fire(new HangingPlaceEvent(h, p, b, face, EquipmentSlot.HAND, item)).isCancelled()) return;
                Entities.add(h);
                takeOne(p, item);
            } else {
                StandInPlayer p = a.playerOrNone();
                Block b = a.block();
                breakHanging(a.entity(b, a.type(), Hanging.class), p);
            }
        });
        VERBS.put("vehicle", a -> {
            a.sub("break");
            StandInPlayer p = a.playerOrNone();
            Block b = a.block();
            Vehicle v = a.entity(b, a.type(), Vehicle.class);
            if (fire(new VehicleDestroyEvent(v, p)).isCancelled()) return;
            if (v instanceof InventoryHolder h) spill(v.getLocation(), contentsOf(h.getInventory(), true));
            Material item = Material.getMaterial(v.getType() == EntityType.BOAT ? "OAK_BOAT" : v.getType().name());
            if (item != null) Entities.spawnItem(v.getLocation(), new ItemStack(item));
            v.remove();
        });

        // ---- nature
        VERBS.put("ignite", a -> {
            StandInPlayer p = a.playerOrNone();
            Block b = a.block();
            BlockIgniteEvent.IgniteCause cause = p != null ? BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL
                    : BlockIgniteEvent.IgniteCause.SPREAD;
            if (a.more() && !Character.isDigit(a.words.get(a.next).charAt(0)) && !a.words.get(a.next).startsWith("-")) {
                cause = BlockIgniteEvent.IgniteCause.valueOf(a.word().toUpperCase(Locale.ROOT));
            }
            Block from = a.more() ? a.block(b.getWorld()) : null;
            if (fire(new BlockIgniteEvent(b, cause, p, from)).isCancelled()) return;
            if (b.getType().isAir()) b.setBlockData(WorldState.createBlockData("minecraft:fire"), false);
        });
        VERBS.put("burn", a -> {
            Block b = a.block();
            Block fire = a.more() ? a.block(b.getWorld()) : null;
            if (!fire(new BlockBurnEvent(b, fire)).isCancelled()) b.setBlockData(air(), false);
        });
        VERBS.put("tnt", a -> {
            String sub = a.sub("spawn", "explode");
            if (sub.equals("spawn")) {
                StandInPlayer p = a.playerOrNone();
                prime(a.block(), p);
            } else {
                Block b = a.block();
                explodeEntity(a.entity(b, EntityType.TNT, TNTPrimed.class), a.more() ? a.integer() : 2);
            }
        });
        VERBS.put("creeper", a -> {
            a.sub("explode");
            Block b = a.block();
            List<Entity> here = Entities.at(b.getWorld(), b.getX(), b.getY(), b.getZ(), Entity.class);
            Entity creeper = here.stream().filter(e -> e.getType() == EntityType.CREEPER).findFirst()
                    .orElseGet(() -> Entities.spawn(EntityType.CREEPER, center(b)));
            explodeEntity(creeper, a.more() ? a.integer() : 2);
        });
        VERBS.put("explode", a -> {
            Block b = a.block();
            int radius = a.more() ? a.integer() : 2;
            BlockState was = b.getState();
            b.setBlockData(air(), false);
            List<Block> hit = sphere(b, radius);
            BlockExplodeEvent e = fire(new BlockExplodeEvent(b, was, hit, 1f / radius));
            if (!e.isCancelled()) blast(e.blockList(), null);
        });
        VERBS.put("grow", a -> {
            String sub = a.sub("tree", "crop");
            if (sub.equals("tree")) {
                StandInPlayer p = a.playerOrNone();
                Block b = a.block();
                List<BlockState> tree = tree(b);
                if (!fire(new StructureGrowEvent(b.getLocation(), p != null, p, tree)).isCancelled()) apply(tree);
            } else {
                Block b = a.block();
                BlockState next = planned(b, a.more() ? a.data() : olderCrop(b.getBlockData()));
                if (!fire(new BlockGrowEvent(b, next)).isCancelled()) next.update(true, false);
            }
        });
        VERBS.put("bonemeal", a -> {
            StandInPlayer p = a.player();
            Block b = a.block();
            List<BlockState> changes = new ArrayList<>();
            String name = b.getType().name();
            if (name.endsWith("_SAPLING")) {
                changes.addAll(tree(b));
            } else if (state(b.getBlockData(), "age") != null) {
                changes.add(planned(b, olderCrop(olderCrop(b.getBlockData()))));
            } else if (b.getType() == Material.GRASS_BLOCK) {
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    Block ground = b.getRelative(dx, 0, dz);
                    Block above = ground.getRelative(BlockFace.UP);
                    if (ground.getType() == Material.GRASS_BLOCK && above.getType().isAir()) {
                        changes.add(planned(above, WorldState.createBlockData("minecraft:short_grass")));
                    }
                }
            } else {
                throw new IllegalArgumentException("nothing grows from bone meal at " + where(b));
            }
            if (!fire(new BlockFertilizeEvent(b, p, changes)).isCancelled()) apply(changes);
        });
        VERBS.put("decay", a -> {
            Block b = a.block();
            if (!fire(new LeavesDecayEvent(b)).isCancelled()) b.setBlockData(air(), false);
        });
        VERBS.put("fall", a -> {
            String sub = a.sub("start", "land");
            Block b = a.block();
            if (sub.equals("start")) startFall(b);
            else land(b);
        });
        VERBS.put("enderman", a -> {
            String sub = a.sub("take", "place");
            Block b = a.block();
            BlockData to = sub.equals("take") ? air() : a.data();
            Block stand = b.getRelative(BlockFace.UP);
            Enderman enderman = Entities.at(b.getWorld(), stand.getX(), stand.getY(), stand.getZ(), Enderman.class)
                    .stream().findFirst().orElseGet(() -> (Enderman) Entities.spawn(EntityType.ENDERMAN, center(stand)));
            if (!fire(new EntityChangeBlockEvent(enderman, b, to)).isCancelled()) b.setBlockData(to, false);
        });
        VERBS.put("flow", a -> {
            Block b = a.block();
            BlockFace face = a.face();
            if (!b.isLiquid()) throw new IllegalArgumentException("no liquid at " + where(b));
            BlockFromToEvent e = fire(new BlockFromToEvent(b, face));
            if (e.isCancelled()) return;
            String level = state(b.getBlockData(), "level");
            int next = face == BlockFace.DOWN ? 8 : Math.min(7, (level == null ? 0 : Integer.parseInt(level) % 8) + 1);
            e.getToBlock().setBlockData(WorldState.createBlockData(
                    "minecraft:" + key(b.getType()) + "[level=" + next + "]"), false);
        });
        VERBS.put("piston", a -> {
            String sub = a.sub("extend", "retract");
            Block b = a.block();
            piston(b, sub.equals("extend"));
        });
        VERBS.put("form", a -> {
            Block b = a.block();
            BlockState next = planned(b, a.data());
            BlockFormEvent e;
            if (a.more()) {
                String who = a.word();
                Entity entity = Players.player(who) != null ? Players.player(who)
                        : Entities.spawn(EntityType.valueOf(who.toUpperCase(Locale.ROOT)), center(b.getRelative(BlockFace.UP)));
                e = new EntityBlockFormEvent(entity, b, next);
            } else {
                e = new BlockFormEvent(b, next);
            }
            if (!fire(e).isCancelled()) next.update(true, false);
        });
        VERBS.put("fade", a -> {
            Block b = a.block();
            BlockState next = planned(b, a.data());
            if (!fire(new BlockFadeEvent(b, next)).isCancelled()) next.update(true, false);
        });
        VERBS.put("spread", a -> {
            Block b = a.block();
            Block source = a.block(b.getWorld());
            BlockState next = planned(b, a.more() ? a.data() : source.getBlockData());
            if (!fire(new BlockSpreadEvent(b, source, next)).isCancelled()) next.update(true, false);
        });
        VERBS.put("sponge", a -> {
            Block b = a.block();
            int radius = a.more() ? a.integer() : 2;
            List<BlockState> taken = new ArrayList<>();
            for (Block c : sphere(b, radius)) if (c.getType() == Material.WATER) taken.add(planned(c, air()));
            if (fire(new SpongeAbsorbEvent(b, taken)).isCancelled()) return;
            apply(taken);
            if (!taken.isEmpty()) b.setBlockData(WorldState.createBlockData("minecraft:wet_sponge"), false);
        });
        VERBS.put("portal", a -> {
            StandInPlayer p = a.playerOrNone();
            Block b = a.block();
            List<BlockState> portal = portal(b);
            if (!fire(new PortalCreateEvent(portal, b.getWorld(), p, PortalCreateEvent.CreateReason.FIRE)).isCancelled()) {
                apply(portal);
            }
        });

        // ---- other player actions
        VERBS.put("chat", a -> {
            StandInPlayer p = a.player();
            Component message = Component.text(a.rest());
            Set<Audience> viewers = new HashSet<>(Players.online());
            AsyncChatEvent[] done = new AsyncChatEvent[1];
            Thread chat = new Thread(() -> done[0] = fire(new AsyncChatEvent(true, p, viewers, message)), "Async Chat Thread");
            chat.start();
            try {
                chat.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (done[0] != null && !done[0].isCancelled()) Output.print("<" + p.getName() + "> " + plain(done[0].message()));
        });
        VERBS.put("drop", a -> {
            StandInPlayer p = a.player();
            ItemStack stack = a.item();
            p.getInventory().removeItem(stack.clone());
            Item drop = Entities.spawnItem(p.getLocation(), stack);
            drop.setThrower(p.getUniqueId());
            if (fire(new PlayerDropItemEvent(p, drop)).isCancelled()) {
                drop.remove();
                spill(p.getLocation(), p.getInventory().addItem(stack).values());
            }
        });
        VERBS.put("pickup", a -> {
            StandInPlayer p = a.player();
            Location at = p.getLocation();
            for (Entity e : Entities.all()) {
                if (!(e instanceof Item item) || e.getWorld() != at.getWorld() || e.getLocation().distance(at) > 1.5) continue;
                ItemStack stack = item.getItemStack();
                int remaining = Math.max(0, stack.getAmount() - room(p.getInventory(), stack));
                if (fire(new PlayerAttemptPickupItemEvent(p, item, remaining)).isCancelled()) continue;
                if (remaining == stack.getAmount()) continue;
                if (fire(new EntityPickupItemEvent(p, item, remaining)).isCancelled()) continue;
                p.getInventory().addItem(stack.asQuantity(stack.getAmount() - remaining));
                if (remaining == 0) item.remove();
                else item.setItemStack(stack.asQuantity(remaining));
            }
        });
        VERBS.put("craft", a -> {
            StandInPlayer p = a.player();
            Material material = a.material();
            int amount = a.more() && !a.words.get(a.next).equalsIgnoreCase("shift") ? a.integer() : 1;
            boolean shift = a.more() && a.sub("shift").equals("shift");
            ItemStack result = new ItemStack(material, amount);
            CraftingInventory grid = Inventories.crafting(p);
            grid.setResult(result);
            Recipe recipe = () -> result.clone();
            InventoryView view = Inventories.view(p, grid, p.getInventory());
            CraftItemEvent e = fire(new CraftItemEvent(recipe, view, 0, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT,
                    shift ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL));
            if (e.isCancelled()) return;
            spill(p.getLocation(), p.getInventory().addItem(result.clone()).values());
        });
        VERBS.put("death", a -> {
            StandInPlayer p = a.player();
            StandInPlayer killer = a.more() ? playerNamed(a.word()) : null;
            EntityDamageEvent damage = killer != null
                    ? new EntityDamageByEntityEvent(killer, p, EntityDamageEvent.DamageCause.ENTITY_ATTACK, p.getHealth())
                    : new EntityDamageEvent(p, EntityDamageEvent.DamageCause.CUSTOM, p.getHealth());
            if (fire(damage).isCancelled()) return;
            p.setLastDamageCause(damage);
            p.setKiller(killer);
            List<ItemStack> drops = contentsOf(p.getInventory(), false);
            String how = killer != null ? " was slain by " + killer.getName() : " died";
            PlayerDeathEvent e = fire(new PlayerDeathEvent(p, drops, 0, Component.text(p.getName() + how)));
            if (e.isCancelled()) return;
            if (!e.getKeepInventory()) p.getInventory().clear();
            spill(p.getLocation(), e.getDrops());
            announce(e.deathMessage());
            p.setHealth(20);
            p.setKiller(null);
        });
        VERBS.put("kill", a -> {
            StandInPlayer p = a.playerOrNone();
            Block b = a.block();
            Entity target = a.entity(b, a.type(), Entity.class);
            if (target instanceof LivingEntity living) {
                hit(p, living, living.getHealth());
            } else if (target instanceof Hanging h) {
                breakHanging(h, p);
            } else {
                throw new IllegalArgumentException("use vehicle break for " + target);
            }
        });
    }

    // ------------------------------------------------------------------ helpers: blocks

    /** Sets the block, fires BlockPlaceEvent and puts the old state back if it was cancelled. */
    static boolean place(Player p, Block b, BlockData data) {
        BlockState replaced = b.getState();
        b.setBlockData(data, false);
        // A chest placed beside a single chest of its kind and facing makes a double chest with it.
        WorldState.joinChest(b);
        BlockPlaceEvent e = fire(new BlockPlaceEvent(b, replaced, b.getRelative(BlockFace.DOWN),
                new ItemStack(itemOf(data.getMaterial())), p, true, EquipmentSlot.HAND));
        if (e.isCancelled() || !e.canBuild()) {
            // With physics, so a chest it joined becomes single again.
            replaced.update(true, true);
            return false;
        }
        return true;
    }

    static void breakBlock(Player p, Block b) {
        if (b.getType().isAir()) throw new IllegalArgumentException("nothing to break at " + where(b));
        // Digging starts with a left click; a denied click breaks nothing.
        if (fire(new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, hand(p), b, BlockFace.UP, EquipmentSlot.HAND))
                .useInteractedBlock() == Event.Result.DENY) return;
        if (fire(new BlockBreakEvent(b, p)).isCancelled()) return;
        b.setBlockData(air(), false);
        afterRemoval(b);
    }

    /** The game removing a block by itself (BlockDestroyEvent), then what that causes above it. */
    static void destroy(Block b) {
        if (fire(new BlockDestroyEvent(b, air(), b.getBlockData(), true)).isCancelled()) return;
        b.setBlockData(air(), false);
        afterRemoval(b);
    }

    /** What stood on a removed block: plants, torches, signs... are destroyed, sand and gravel fall. */
    static void afterRemoval(Block b) {
        Block above = b.getRelative(BlockFace.UP);
        if (needsSupport(above)) destroy(above);
        else if (above.getType().hasGravity()) startFall(above);
    }

    static boolean needsSupport(Block b) {
        String n = b.getType().name();
        if (n.contains("WALL") || n.contains("HANGING")) return false;
        return n.endsWith("TORCH") || n.endsWith("_SIGN") || n.endsWith("_SAPLING") || n.endsWith("PRESSURE_PLATE")
                || n.endsWith("_DOOR") || n.endsWith("CARPET") || n.endsWith("RAIL") || n.equals("REDSTONE_WIRE")
                || n.equals("SHORT_GRASS") || n.equals("TALL_GRASS") || n.equals("DANDELION") || n.equals("POPPY")
                || n.equals("WHEAT") || n.equals("CARROTS") || n.equals("POTATOES") || n.equals("SNOW")
                || n.equals("SUGAR_CANE") || n.equals("CACTUS") || n.equals("FLOWER_POT");
    }

    /**
     * A gravity block leaves its cell as a falling block and lands on the first free cell above a
     * block; then what stood on it falls, so a column lands in order from the bottom.
     */
    static void startFall(Block b) {
        if (!b.getType().hasGravity()) throw new IllegalArgumentException("nothing falls at " + where(b));
        FallingBlock falling = Entities.spawnFalling(center(b), b.getBlockData());
        if (fire(new EntityChangeBlockEvent(falling, b, air())).isCancelled()) {
            falling.remove();
            return;
        }
        b.setBlockData(air(), false);
        Block to = b;
        while (to.getY() > to.getWorld().getMinHeight() && to.getRelative(BlockFace.DOWN).getType().isAir()) {
            to = to.getRelative(BlockFace.DOWN);
        }
        land(falling, to);
        if (b.getType().isAir()) afterRemoval(b);
    }

    /** The nearest falling block at or above the block, in the same column, lands there. */
    static void land(Block b) {
        FallingBlock falling = null;
        for (Entity e : Entities.all()) {
            Location l = e.getLocation();
            if (e instanceof FallingBlock f && l.getWorld() == b.getWorld() && l.getBlockX() == b.getX()
                    && l.getBlockZ() == b.getZ() && l.getBlockY() >= b.getY()
                    && (falling == null || l.getBlockY() < falling.getLocation().getBlockY())) falling = f;
        }
        if (falling == null) throw new IllegalArgumentException("nothing falling above " + where(b));
        land(falling, b);
    }

    static void land(FallingBlock falling, Block b) {
        falling.teleport(center(b));
        BlockData data = falling.getBlockData();
        boolean cancelled = fire(new EntityChangeBlockEvent(falling, b, data)).isCancelled();
        falling.remove();
        if (!cancelled) b.setBlockData(data, false);
    }

    static void editSign(Player p, Block b, Side side, String text) {
        if (!(b.getState() instanceof Sign)) throw new IllegalArgumentException("no sign at " + where(b));
        String[] parts = text.split("\\|", -1);
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) lines.add(Component.text(i < parts.length ? parts[i] : ""));
        SignChangeEvent e = fire(new SignChangeEvent(b, p, lines, side));
        if (e.isCancelled()) return;
        Sign sign = (Sign) b.getState();
        SignSide s = sign.getSide(side);
        for (int i = 0; i < 4; i++) s.line(i, e.lines().get(i));
        sign.update(true, false);
    }

    static void rightClick(StandInPlayer p, Block b, BlockFace face) {
        ItemStack hand = hand(p);
        PlayerInteractEvent e = fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, b, face, EquipmentSlot.HAND));
        if (e.useInteractedBlock() == Event.Result.DENY) return;
        BlockState st = b.getState(false);
        BlockData d = b.getBlockData();
        String n = b.getType().name();
        if (st instanceof Lectern lectern && lectern.getInventory().isEmpty()) {
            if (hand == null || (hand.getType() != Material.WRITABLE_BOOK && hand.getType() != Material.WRITTEN_BOOK)) return;
            lectern.getInventory().setItem(0, hand.asOne());
            takeOne(p, hand);
            if (state(d, "has_book") != null) b.setBlockData(with(d, "has_book", "true"), false);
        } else if (st instanceof Container || st instanceof Lectern) {
            p.openInventory(((InventoryHolder) st).getInventory());
        } else if (state(d, "open") != null && b.getType() != Material.IRON_DOOR && b.getType() != Material.IRON_TRAPDOOR) {
            b.setBlockData(with(d, "open", String.valueOf(!"true".equals(state(d, "open")))), false);
        } else if (state(d, "powered") != null && (n.endsWith("_BUTTON") || n.equals("LEVER"))) {
            b.setBlockData(with(d, "powered", String.valueOf(!"true".equals(state(d, "powered")) || n.endsWith("_BUTTON"))), false);
        } else if (st instanceof Jukebox || st instanceof ChiseledBookshelf || st instanceof DecoratedPot) {
            Inventory inv = ((InventoryHolder) st).getInventory();
            if (hand != null) {
                int slot = inv.firstEmpty();
                if (slot < 0 || (st instanceof Jukebox && !hand.getType().isRecord())) return;
                inv.setItem(slot, hand.asOne());
                takeOne(p, hand);
            } else if (!(st instanceof DecoratedPot)) {
                for (int slot = inv.getSize() - 1; slot >= 0; slot--) {
                    ItemStack held = inv.getItem(slot);
                    if (held == null || held.getType().isAir()) continue;
                    held = held.clone();
                    inv.setItem(slot, null);
                    if (st instanceof Jukebox) Entities.spawnItem(center(b.getRelative(BlockFace.UP)), held);
                    else spill(p.getLocation(), p.getInventory().addItem(held).values());
                    return;
                }
            }
        }
    }

    static void piston(Block piston, boolean extend) {
        BlockData d = piston.getBlockData();
        String facing = state(d, "facing");
        if (facing == null) throw new IllegalArgumentException("no piston at " + where(piston));
        BlockFace dir = BlockFace.valueOf(facing.toUpperCase(Locale.ROOT));
        boolean sticky = piston.getType() == Material.STICKY_PISTON;
        Block head = piston.getRelative(dir);
        List<Block> moved = new ArrayList<>();
        if (extend) {
            Block c = head;
            while (!c.getType().isAir() && !c.isLiquid() && moved.size() < 12) {
                moved.add(c);
                c = c.getRelative(dir);
            }
            if (fire(new BlockPistonExtendEvent(piston, moved, dir)).isCancelled()) return;
            for (int i = moved.size() - 1; i >= 0; i--) moved.get(i).getRelative(dir).setBlockData(moved.get(i).getBlockData(), false);
            head.setBlockData(WorldState.createBlockData("minecraft:piston_head[facing=" + facing + ",type="
                    + (sticky ? "sticky" : "normal") + "]"), false);
            piston.setBlockData(with(d, "extended", "true"), false);
        } else {
            Block pulled = head.getRelative(dir);
            if (sticky && !pulled.getType().isAir() && !pulled.isLiquid()) moved.add(pulled);
            if (fire(new BlockPistonRetractEvent(piston, moved, dir.getOppositeFace())).isCancelled()) return;
            head.setBlockData(air(), false);
            for (Block m : moved) {
                head.setBlockData(m.getBlockData(), false);
                m.setBlockData(air(), false);
            }
            piston.setBlockData(with(d, "extended", "false"), false);
        }
    }

    // ------------------------------------------------------------------ helpers: explosions, growth, portals

    static void prime(Block b, @Nullable Entity source) {
        boolean wasTnt = b.getType() == Material.TNT;
        TNTPrimed tnt = (TNTPrimed) Entities.create(EntityType.TNT, center(b));
        tnt.setSource(source);
        if (wasTnt) b.setBlockData(air(), false);
        Entities.add(tnt);
        if (fire(new EntitySpawnEvent(tnt)).isCancelled()) {
            tnt.remove();
            if (wasTnt) b.setBlockData(WorldState.createBlockData("minecraft:tnt"), false);
        }
    }

    static void explodeEntity(Entity exploder, int radius) {
        Block center = exploder.getLocation().getBlock();
        EntityExplodeEvent e = fire(new EntityExplodeEvent(exploder, exploder.getLocation(), sphere(center, radius), 1f / radius));
        exploder.remove();
        if (!e.isCancelled()) blast(e.blockList(), exploder instanceof TNTPrimed t ? t.getSource() : exploder);
    }

    /** Removes the blocks an explosion took; TNT among them is primed by whoever caused the blast. */
    static void blast(List<Block> blocks, @Nullable Entity cause) {
        for (Block b : blocks) {
            if (b.getType() == Material.TNT) prime(b, cause);
            else b.setBlockData(air(), false);
        }
    }

    /** The non-air blocks within the radius, bedrock excepted, nearest rows first. */
    static List<Block> sphere(Block center, int radius) {
        List<Block> out = new ArrayList<>();
        for (int dy = -radius; dy <= radius; dy++)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    Block b = center.getRelative(dx, dy, dz);
                    if (b.getY() < b.getWorld().getMinHeight() || b.getY() >= b.getWorld().getMaxHeight()) continue;
                    if (!b.getType().isAir() && b.getType() != Material.BEDROCK) out.add(b);
                }
        return out;
    }

    /** A small tree of the sapling's wood (oak when unknown): a five-block trunk and a crown of leaves. */
    static List<BlockState> tree(Block sapling) {
        String wood = sapling.getType().name().endsWith("_SAPLING")
                ? sapling.getType().name().replace("_SAPLING", "").toLowerCase(Locale.ROOT) : "oak";
        if (Material.getMaterial(wood.toUpperCase(Locale.ROOT) + "_LOG") == null) wood = "oak";
        BlockData log = WorldState.createBlockData("minecraft:" + wood + "_log[axis=y]");
        BlockData leaves = WorldState.createBlockData("minecraft:" + wood + "_leaves");
        List<BlockState> out = new ArrayList<>();
        for (int dy = 0; dy < 5; dy++) out.add(planned(sapling.getRelative(0, dy, 0), log));
        for (int dy = 3; dy <= 5; dy++) {
            int r = dy == 5 ? 1 : 2;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    Block c = sapling.getRelative(dx, dy, dz);
                    if ((Math.abs(dx) == r && Math.abs(dz) == r) || (dx == 0 && dz == 0 && dy < 5) || !c.getType().isAir()) continue;
                    out.add(planned(c, leaves));
                }
        }
        return out;
    }

    /** One growth step of a crop (age + 1, up to its last age). */
    static BlockData olderCrop(BlockData d) {
        String age = state(d, "age");
        if (age == null) throw new IllegalArgumentException(key(d.getMaterial()) + " has no age");
        String n = d.getMaterial().name();
        int max = n.equals("BEETROOTS") || n.equals("NETHER_WART") || n.equals("SWEET_BERRY_BUSH") ? 3
                : n.equals("COCOA") ? 2 : n.equals("KELP") ? 25 : n.equals("SUGAR_CANE") || n.equals("CACTUS") ? 15 : 7;
        return with(d, "age", String.valueOf(Math.min(max, Integer.parseInt(age) + 1)));
    }

    /** The air cells inside the obsidian frame around the block, along x or else along z, as portal blocks. */
    static List<BlockState> portal(Block inside) {
        for (String axis : List.of("x", "z")) {
            List<Block> cells = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            ArrayDeque<Block> todo = new ArrayDeque<>(List.of(inside));
            boolean closed = true;
            while (!todo.isEmpty() && closed) {
                Block c = todo.poll();
                if (!seen.add(c.getX() + "," + c.getY() + "," + c.getZ()) || c.getType() == Material.OBSIDIAN) continue;
                if (!c.getType().isAir() || cells.size() >= 21 * 21) {
                    closed = false;
                    break;
                }
                cells.add(c);
                todo.add(c.getRelative(BlockFace.UP));
                todo.add(c.getRelative(BlockFace.DOWN));
                todo.add(c.getRelative(axis.equals("x") ? BlockFace.EAST : BlockFace.SOUTH));
                todo.add(c.getRelative(axis.equals("x") ? BlockFace.WEST : BlockFace.NORTH));
            }
            if (closed && !cells.isEmpty()) {
                BlockData data = WorldState.createBlockData("minecraft:nether_portal[axis=" + axis + "]");
                List<BlockState> out = new ArrayList<>();
                for (Block c : cells) out.add(planned(c, data));
                return out;
            }
        }
        throw new IllegalArgumentException("no closed obsidian frame around " + where(inside));
    }

    /** A copy of the block's state holding the data it is about to get. */
    static BlockState planned(Block b, BlockData data) {
        BlockState s = b.getState();
        s.setBlockData(data);
        return s;
    }

    static void apply(List<BlockState> states) {
        for (BlockState s : states) s.update(true, false);
    }

    // ------------------------------------------------------------------ helpers: entities

    /** A right click on an entity; true when a handler cancelled it. */
    static boolean interactEntity(Player p, Entity target) {
        if (target instanceof ArmorStand && fire(new PlayerInteractAtEntityEvent(p, target, EquipmentSlot.HAND)).isCancelled()) {
            return true;
        }
        return fire(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND)).isCancelled();
    }

    /** Damage by a player (or by nothing); frames lose their item, hangings break, the living may die. */
    static void hit(@Nullable StandInPlayer p, Entity target, double amount) {
        EntityDamageEvent damage = p != null
                ? new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount)
                : new EntityDamageEvent(target, EntityDamageEvent.DamageCause.KILL, amount);
        if (fire(damage).isCancelled()) return;
        target.setLastDamageCause(damage);
        if (target instanceof ItemFrame frame && !frame.getItem().getType().isAir()) {
            ItemStack item = frame.getItem();
            if (p != null && fire(new PlayerItemFrameChangeEvent(p, frame, item,
                    PlayerItemFrameChangeEvent.ItemFrameChangeAction.REMOVE)).isCancelled()) return;
            frame.setItem(null);
            Entities.spawnItem(frame.getLocation(), item);
        } else if (target instanceof Hanging h) {
            breakHanging(h, p);
        } else if (target instanceof LivingEntity living) {
            living.setHealth(Math.max(0, living.getHealth() - damage.getFinalDamage()));
            if (living.getHealth() > 0) return;
            living.setKiller(p);
            List<ItemStack> drops = new ArrayList<>();
            if (living instanceof ArmorStand s) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (!s.getItem(slot).getType().isAir()) drops.add(s.getItem(slot));
                }
                drops.add(new ItemStack(Material.ARMOR_STAND));
            }
            EntityDeathEvent death = fire(new EntityDeathEvent(living, drops, 0));
            if (death.isCancelled()) {
                living.setHealth(1);
                return;
            }
            spill(living.getLocation(), death.getDrops());
            living.remove();
        }
    }

    static void breakHanging(Hanging h, @Nullable Player p) {
        HangingBreakEvent e = p != null ? new HangingBreakByEntityEvent(h, p, HangingBreakEvent.RemoveCause.ENTITY)
                : new HangingBreakEvent(h, HangingBreakEvent.RemoveCause.PHYSICS);
        if (fire(e).isCancelled()) return;
        if (h instanceof ItemFrame f && !f.getItem().getType().isAir()) Entities.spawnItem(h.getLocation(), f.getItem());
        Material item = Material.getMaterial(h.getType().name());
        if (item != null) Entities.spawnItem(h.getLocation(), new ItemStack(item));
        h.remove();
    }

    static ItemFrame frameAt(Block b) {
        List<ItemFrame> frames = Entities.at(b.getWorld(), b.getX(), b.getY(), b.getZ(), ItemFrame.class);
        if (frames.isEmpty()) throw new IllegalArgumentException("no item frame at " + where(b));
        return frames.get(0);
    }

    // ------------------------------------------------------------------ helpers: inventories

    static void click(StandInPlayer p, int raw, String how) {
        InventoryView v = p.openView();
        if (v == null) throw new IllegalStateException(p.getName() + " has no open inventory");
        if (raw < 0 || raw >= v.countSlots()) throw new IllegalArgumentException("raw slot " + raw + " is outside 0-" + (v.countSlots() - 1));
        ItemStack cur = v.getItem(raw);
        cur = cur == null || cur.getType().isAir() ? null : cur.clone();
        ItemStack cursor = p.getItemOnCursor();
        boolean holding = !cursor.getType().isAir();
        int max = holding ? cursor.getMaxStackSize() : 64;
        boolean similar = cur != null && holding && cur.isSimilar(cursor);
        ClickType type = switch (how) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        InventoryAction action;
        if (type == ClickType.SHIFT_LEFT) action = cur == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        else if (!holding) action = cur == null ? InventoryAction.NOTHING
                : type == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        else if (cur != null && !similar) action = InventoryAction.SWAP_WITH_CURSOR;
        else if (cur != null && cur.getAmount() >= max) action = InventoryAction.NOTHING;
        else if (type == ClickType.RIGHT) action = InventoryAction.PLACE_ONE;
        else action = cur == null || cur.getAmount() + cursor.getAmount() <= max ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
        if (fire(new InventoryClickEvent(v, raw, type, action)).isCancelled()) return;
        cur = v.getItem(raw) == null || v.getItem(raw).getType().isAir() ? null : v.getItem(raw).clone();
        int have = cur == null ? 0 : cur.getAmount();
        switch (action) {
            case PICKUP_ALL -> {
                p.setItemOnCursor(cur);
                v.setItem(raw, null);
            }
            case PICKUP_HALF -> {
                int take = (have + 1) / 2;
                p.setItemOnCursor(cur.asQuantity(take));
                v.setItem(raw, have - take == 0 ? null : cur.asQuantity(have - take));
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int put = action == InventoryAction.PLACE_ONE ? 1 : Math.min(cursor.getAmount(), max - have);
                v.setItem(raw, cursor.asQuantity(have + put));
                p.setItemOnCursor(cursor.getAmount() - put == 0 ? null : cursor.asQuantity(cursor.getAmount() - put));
            }
            case SWAP_WITH_CURSOR -> {
                v.setItem(raw, cursor);
                p.setItemOnCursor(cur);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = raw < v.getTopInventory().getSize() ? v.getBottomInventory() : v.getTopInventory();
                List<ItemStack> left = new ArrayList<>(other.addItem(cur).values());
                v.setItem(raw, left.isEmpty() ? null : left.get(0));
            }
            default -> { }
        }
    }

    static void drag(StandInPlayer p, List<Integer> raws) {
        InventoryView v = p.openView();
        if (v == null) throw new IllegalStateException(p.getName() + " has no open inventory");
        if (raws.size() == 1) {
            click(p, raws.get(0), "left");
            return;
        }
        ItemStack cursor = p.getItemOnCursor();
        if (cursor.getType().isAir()) throw new IllegalStateException(p.getName() + " holds nothing on the cursor");
        int per = Math.max(1, cursor.getAmount() / raws.size());
        int left = cursor.getAmount();
        Map<Integer, ItemStack> slots = new LinkedHashMap<>();
        for (int raw : raws) {
            ItemStack cur = v.getItem(raw);
            int have = cur == null || cur.getType().isAir() ? 0 : cur.getAmount();
            if ((have > 0 && !cur.isSimilar(cursor)) || left < per) continue;
            int put = Math.min(per, cursor.getMaxStackSize() - have);
            if (put <= 0) continue;
            slots.put(raw, cursor.asQuantity(have + put));
            left -= put;
        }
        InventoryDragEvent e = fire(new InventoryDragEvent(v, left == 0 ? null : cursor.asQuantity(left), cursor, false, slots));
        if (e.isCancelled()) return;
        for (Map.Entry<Integer, ItemStack> s : e.getNewItems().entrySet()) v.setItem(s.getKey(), s.getValue());
        p.setItemOnCursor(e.getCursor());
    }

    static void hopperMove(Block b) {
        Block above = b.getRelative(BlockFace.UP);
        if (b.getType() != Material.HOPPER) {
            List<HopperMinecart> carts = Entities.at(b.getWorld(), b.getX(), b.getY(), b.getZ(), HopperMinecart.class);
            if (carts.isEmpty()) throw new IllegalArgumentException("no hopper at " + where(b));
            Inventory source = inventoryAt(above);
            if (source != null) move(source, carts.get(0).getInventory(), false);
            return;
        }
        Inventory hopper = inventoryAt(b);
        String facing = state(b.getBlockData(), "facing");
        Block target = b.getRelative(facing == null ? BlockFace.DOWN : BlockFace.valueOf(facing.toUpperCase(Locale.ROOT)));
        HopperInventorySearchEvent push = fire(new HopperInventorySearchEvent(inventoryAt(target),
                HopperInventorySearchEvent.ContainerType.DESTINATION, b, target));
        if (push.getInventory() != null) move(hopper, push.getInventory(), true);
        HopperInventorySearchEvent pull = fire(new HopperInventorySearchEvent(inventoryAt(above),
                HopperInventorySearchEvent.ContainerType.SOURCE, b, above));
        if (pull.getInventory() != null) move(pull.getInventory(), hopper, false);
    }

    /** Moves one item of the first stack that fits from one inventory to the other (InventoryMoveItemEvent). */
    static void move(Inventory from, Inventory to, boolean sourceInitiated) {
        for (ItemStack stack : from.getContents()) {
            if (stack == null || stack.getType().isAir() || room(to, stack) == 0) continue;
            InventoryMoveItemEvent e = fire(new InventoryMoveItemEvent(from, stack.asOne(), to, sourceInitiated));
            if (e.isCancelled()) return;
            ItemStack moved = e.getItem();
            from.removeItem(moved.clone());
            for (ItemStack back : to.addItem(moved.clone()).values()) from.addItem(back);
            return;
        }
    }

    static void hopperPickup(Block b) {
        Inventory hopper = b.getType() == Material.HOPPER ? inventoryAt(b) : null;
        if (hopper == null) {
            List<HopperMinecart> carts = Entities.at(b.getWorld(), b.getX(), b.getY(), b.getZ(), HopperMinecart.class);
            if (carts.isEmpty()) throw new IllegalArgumentException("no hopper at " + where(b));
            hopper = carts.get(0).getInventory();
        }
        List<Item> items = new ArrayList<>(Entities.at(b.getWorld(), b.getX(), b.getY(), b.getZ(), Item.class));
        items.addAll(Entities.at(b.getWorld(), b.getX(), b.getY() + 1, b.getZ(), Item.class));
        for (Item item : items) {
            if (room(hopper, item.getItemStack()) == 0) continue;
            if (fire(new InventoryPickupItemEvent(hopper, item)).isCancelled()) continue;
            List<ItemStack> left = new ArrayList<>(hopper.addItem(item.getItemStack()).values());
            if (left.isEmpty()) item.remove();
            else item.setItemStack(left.get(0));
        }
    }

    /** How many of the stack the inventory's storage slots can still take. */
    static int room(Inventory inv, ItemStack stack) {
        int room = 0;
        for (ItemStack s : inv.getStorageContents()) {
            if (s == null || s.getType().isAir()) room += stack.getMaxStackSize();
            else if (s.isSimilar(stack)) room += Math.max(0, s.getMaxStackSize() - s.getAmount());
        }
        return room;
    }

    /** The inventory a block holds (a whole double chest for either half), or null. */
    static @Nullable Inventory inventoryAt(Block b) {
        return b.getState(false) instanceof InventoryHolder h ? h.getInventory() : null;
    }

    static List<ItemStack> contentsOf(Inventory inv, boolean clear) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : inv.getContents()) if (s != null && !s.getType().isAir()) out.add(s.clone());
        if (clear) inv.clear();
        return out;
    }

    static @Nullable ItemStack hand(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        return hand.getType().isAir() ? null : hand.clone();
    }

    /** Takes one of the item from the player's inventory if they have it (a creative player need not). */
    static void takeOne(Player p, ItemStack item) {
        p.getInventory().removeItem(item.asOne());
    }

    /** Drops the stacks as item entities at the location. */
    static void spill(Location at, java.util.Collection<ItemStack> stacks) {
        for (ItemStack s : stacks) if (s != null && !s.getType().isAir() && s.getAmount() > 0) Entities.spawnItem(at, s);
    }

    // ------------------------------------------------------------------ helpers: text and data

    static <E extends Event> E fire(E event) {
        StandInServer.fire(event);
        return event;
    }

    static void announce(@Nullable Component message) {
        if (message != null) Output.print(plain(message));
    }

    static StandInPlayer playerNamed(String name) {
        if (!(Players.player(name) instanceof StandInPlayer p)) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    static Material materialNamed(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    /** The item a player holds to place the material (signs on walls come from the standing sign). */
    static Material itemOf(Material block) {
        if (block.isItem()) return block;
        Material item = Material.getMaterial(block.name().replace("WALL_", ""));
        return item != null && item.isItem() ? item : Material.AIR;
    }

    static BlockData air() {
        return WorldState.createBlockData("minecraft:air");
    }

    static Location spawn() {
        World w = WorldState.world("world");
        if (w == null) w = WorldState.worlds().get(0);
        return w.getSpawnLocation();
    }

    static Location center(Block b) {
        return new Location(b.getWorld(), b.getX() + 0.5, b.getY(), b.getZ() + 0.5);
    }

    static String where(Block b) {
        return b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ();
    }

    static String key(Material m) {
        return m.name().toLowerCase(Locale.ROOT);
    }

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** The value of one property of the data ("facing" -> "north"), or null when it has none. */
    static @Nullable String state(BlockData d, String property) {
        return properties(d).get(property);
    }

    /** The data with one property changed. */
    static BlockData with(BlockData d, String property, String value) {
        Map<String, String> props = properties(d);
        props.put(property, value);
        StringBuilder sb = new StringBuilder("minecraft:" + key(d.getMaterial()));
        if (!props.isEmpty()) {
            sb.append('[');
            props.forEach((k, v) -> sb.append(k).append('=').append(v).append(','));
            sb.setCharAt(sb.length() - 1, ']');
        }
        return WorldState.createBlockData(sb.toString());
    }

    static Map<String, String> properties(BlockData d) {
        Map<String, String> out = new LinkedHashMap<>();
        String s = d.getAsString(false);
        int open = s.indexOf('[');
        if (open < 0) return out;
        for (String pair : s.substring(open + 1, s.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return out;
    }

    static String describe(@Nullable ItemStack s) {
        if (s == null || s.getType().isAir()) return "empty";
        String name = s.hasItemMeta() && s.getItemMeta().hasDisplayName() ? " \"" + plain(s.getItemMeta().displayName()) + "\"" : "";
        return key(s.getType()) + " x" + s.getAmount() + name;
    }

    static String contents(Inventory inv) {
        List<String> parts = new ArrayList<>();
        ItemStack[] items = inv.getContents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && !items[i].getType().isAir()) parts.add(i + "=" + describe(items[i]));
        }
        return parts.isEmpty() ? "empty" : String.join(", ", parts);
    }

    static String standItems(ArmorStand s) {
        List<String> parts = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!s.getItem(slot).getType().isAir()) parts.add(slot.name().toLowerCase(Locale.ROOT) + "=" + describe(s.getItem(slot)));
        }
        return parts.isEmpty() ? "empty" : String.join(", ", parts);
    }
}
