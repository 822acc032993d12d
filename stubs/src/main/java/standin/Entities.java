/*
 * Stand-in, not Paper: the entities other than players that are in the stand-in worlds, and their
 * kinds (frames, armor stands, primed TNT, falling blocks, dropped items, minecarts, boats, mobs).
 * Written from the plugin's calls; not copied or recalled from Paper's source.
 */
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public final class Entities {
    private static final Map<UUID, Entity> ALL = new ConcurrentHashMap<>();

    private Entities() {
    }

    public static void reset() {
        ALL.clear();
    }

    /** Creates an entity of the type at the location and puts it into the world (fires no event). */
    public static Entity spawn(EntityType type, Location at) {
        Entity e = create(type, at);
        ALL.put(e.getUniqueId(), e);
        return e;
    }

    /** Creates an entity that is not yet in the world (for events fired before it appears). */
    public static Entity create(EntityType type, Location at) {
        UUID id = UUID.randomUUID();
        return switch (type) {
            case ITEM_FRAME -> new Frame(type, id, at);
            case GLOW_ITEM_FRAME -> new GlowFrame(type, id, at);
            case PAINTING -> new Picture(id, at);
            case ARMOR_STAND -> new Stand(id, at);
            case TNT -> new Tnt(id, at);
            case MINECART -> new Cart(id, at);
            case HOPPER_MINECART -> new HopperCart(id, at);
            case CHEST_MINECART -> new ChestCart(id, at);
            case BOAT -> new BoatEntity(id, at);
            case CREEPER -> new CreeperEntity(id, at);
            case ENDERMAN -> new EndermanEntity(id, at);
            case ZOMBIE -> new ZombieEntity(id, at);
            case SKELETON -> new SkeletonEntity(id, at);
            case COW -> new CowEntity(id, at);
            case PIG -> new PigEntity(id, at);
            case SHEEP -> new SheepEntity(id, at);
            case VILLAGER -> new VillagerEntity(id, at);
            // Only the types listed above can be made; Paper's World.spawnEntity also spawns many
            // other kinds.
            default -> throw new IllegalArgumentException("cannot spawn " + type);
        };
    }

    public static FallingBlock spawnFalling(Location at, BlockData data) {
        Falling e = new Falling(UUID.randomUUID(), at, data);
        ALL.put(e.getUniqueId(), e);
        return e;
    }

    public static Item spawnItem(Location at, ItemStack stack) {
        Drop e = new Drop(UUID.randomUUID(), at, stack);
        ALL.put(e.getUniqueId(), e);
        return e;
    }

    /** Puts an entity made by create into the world. */
    public static void add(Entity e) {
        ALL.put(e.getUniqueId(), e);
    }

    static void forget(Entity e) {
        ALL.remove(e.getUniqueId(), e);
    }

    public static @Nullable Entity byId(UUID id) {
        Entity e = ALL.get(id);
        return e != null ? e : Players.player(id);
    }

    /** The entities of the given kind whose block position is x y z, oldest first. */
    public static <T extends Entity> List<T> at(World world, int x, int y, int z, Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (Entity e : ALL.values()) {
            Location l = e.getLocation();
            if (kind.isInstance(e) && l.getWorld() == world && l.getBlockX() == x && l.getBlockY() == y
                    && l.getBlockZ() == z) out.add(kind.cast(e));
        }
        out.sort((a, b) -> Integer.compare(a.getEntityId(), b.getEntityId()));
        return out;
    }

    public static List<Entity> all() {
        return new ArrayList<>(ALL.values());
    }

    static ItemStack air() {
        return new ItemStack(Material.AIR);
    }

    static ItemStack orAir(@Nullable ItemStack item) {
        return item == null || item.getType().isAir() ? air() : item.clone();
    }

    // ------------------------------------------------------------------ kinds

    public static class Living extends StandInEntity implements LivingEntity {
        /**
         * Every living kind starts at 20 health in this stub, unlike Paper, where an entity starts
         * at its type's maximum health (a cow has 10, an enderman 40).
         */
        private volatile double health = 20;
        private volatile @Nullable Player killer;

        protected Living(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }

        @Override public double getHealth() { return health; }

        /**
         * Any value is stored as given, unlike Bukkit, where setHealth throws
         * IllegalArgumentException for a value below zero or above the maximum health.
         */
        @Override public void setHealth(double health) { this.health = health; }

        @Override public @Nullable Player getKiller() { return killer; }

        @Override public void setKiller(@Nullable Player killer) { this.killer = killer; }
    }

    static class Frame extends StandInEntity implements ItemFrame {
        private volatile ItemStack item = air();

        Frame(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }

        @Override public ItemStack getItem() { return item.clone(); }

        @Override public void setItem(@Nullable ItemStack item) { this.item = orAir(item); }

        @Override public void setItem(@Nullable ItemStack item, boolean playSound) { setItem(item); }
    }

    static final class GlowFrame extends Frame implements GlowItemFrame {
        GlowFrame(EntityType type, UUID id, Location at) {
            super(type, id, at);
        }
    }

    static final class Picture extends StandInEntity implements Painting {
        Picture(UUID id, Location at) {
            super(EntityType.PAINTING, id, at);
        }
    }

    static final class Stand extends Living implements ArmorStand {
        private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

        Stand(UUID id, Location at) {
            super(EntityType.ARMOR_STAND, id, at);
        }

        @Override public synchronized ItemStack getItem(EquipmentSlot slot) {
            return items.getOrDefault(slot, air()).clone();
        }

        @Override public synchronized void setItem(EquipmentSlot slot, @Nullable ItemStack item) {
            items.put(slot, orAir(item));
        }
    }

    static final class Tnt extends StandInEntity implements TNTPrimed {
        private volatile @Nullable Entity source;
        private volatile int fuse = 80;

        Tnt(UUID id, Location at) {
            super(EntityType.TNT, id, at);
        }

        @Override public @Nullable Entity getSource() { return source; }

        @Override public void setSource(@Nullable Entity source) { this.source = source; }

        @Override public int getFuseTicks() { return fuse; }

        @Override public void setFuseTicks(int ticks) { fuse = ticks; }
    }

    static final class Falling extends StandInEntity implements FallingBlock {
        private final BlockData data;

        Falling(UUID id, Location at, BlockData data) {
            super(EntityType.FALLING_BLOCK, id, at);
            this.data = data.clone();
        }

        @Override public BlockData getBlockData() { return data.clone(); }
    }

    static final class Drop extends StandInEntity implements Item {
        private volatile ItemStack stack;
        private volatile @Nullable UUID thrower;

        Drop(UUID id, Location at, ItemStack stack) {
            super(EntityType.ITEM, id, at);
            this.stack = stack.clone();
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }

        @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }

        @Override public @Nullable UUID getThrower() { return thrower; }

        @Override public void setThrower(@Nullable UUID thrower) { this.thrower = thrower; }
    }

    static final class Cart extends StandInEntity implements RideableMinecart {
        Cart(UUID id, Location at) {
            super(EntityType.MINECART, id, at);
        }
    }

    static final class HopperCart extends StandInEntity implements HopperMinecart {
        private final Inventory inventory = Inventories.create(this, InventoryType.HOPPER);

        HopperCart(UUID id, Location at) {
            super(EntityType.HOPPER_MINECART, id, at);
        }

        @Override public Inventory getInventory() { return inventory; }
    }

    static final class ChestCart extends StandInEntity implements StorageMinecart {
        private final Inventory inventory = Inventories.create(this, InventoryType.CHEST);

        ChestCart(UUID id, Location at) {
            super(EntityType.CHEST_MINECART, id, at);
        }

        @Override public Inventory getInventory() { return inventory; }
    }

    static final class BoatEntity extends StandInEntity implements Boat {
        BoatEntity(UUID id, Location at) {
            super(EntityType.BOAT, id, at);
        }
    }

    static final class CreeperEntity extends Living implements Creeper {
        CreeperEntity(UUID id, Location at) {
            super(EntityType.CREEPER, id, at);
        }
    }

    static final class EndermanEntity extends Living implements Enderman {
        EndermanEntity(UUID id, Location at) {
            super(EntityType.ENDERMAN, id, at);
        }
    }

    static final class ZombieEntity extends Living implements Zombie {
        ZombieEntity(UUID id, Location at) {
            super(EntityType.ZOMBIE, id, at);
        }
    }

    static final class SkeletonEntity extends Living implements Skeleton {
        SkeletonEntity(UUID id, Location at) {
            super(EntityType.SKELETON, id, at);
        }
    }

    static final class CowEntity extends Living implements Cow {
        CowEntity(UUID id, Location at) {
            super(EntityType.COW, id, at);
        }
    }

    static final class PigEntity extends Living implements Pig {
        PigEntity(UUID id, Location at) {
            super(EntityType.PIG, id, at);
        }
    }

    static final class SheepEntity extends Living implements Sheep {
        SheepEntity(UUID id, Location at) {
            super(EntityType.SHEEP, id, at);
        }
    }

    static final class VillagerEntity extends Living implements Villager {
        VillagerEntity(UUID id, Location at) {
            super(EntityType.VILLAGER, id, at);
        }
    }
}
