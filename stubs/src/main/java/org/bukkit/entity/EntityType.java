/*
 * Stand-in for Paper's org.bukkit.entity.EntityType, written from the plugin's calls; not copied or
 * recalled from Paper's or Bukkit's source. Only the types the plugin and the console use; the key
 * is the lower-case name in the minecraft namespace.
 */
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.entity.minecart.StorageMinecart;
import org.jspecify.annotations.Nullable;

public enum EntityType implements Keyed {
    PLAYER(Player.class, true),
    ITEM(Item.class, false),
    ITEM_FRAME(ItemFrame.class, false),
    GLOW_ITEM_FRAME(GlowItemFrame.class, false),
    PAINTING(Painting.class, false),
    ARMOR_STAND(ArmorStand.class, true),
    TNT(TNTPrimed.class, false),
    FALLING_BLOCK(FallingBlock.class, false),
    MINECART(RideableMinecart.class, false),
    HOPPER_MINECART(HopperMinecart.class, false),
    CHEST_MINECART(StorageMinecart.class, false),
    BOAT(Boat.class, false),
    CREEPER(Creeper.class, true),
    ENDERMAN(Enderman.class, true),
    ZOMBIE(Zombie.class, true),
    SKELETON(Skeleton.class, true),
    COW(Cow.class, true),
    PIG(Pig.class, true),
    SHEEP(Sheep.class, true),
    VILLAGER(Villager.class, true),
    UNKNOWN(null, false);

    private final @Nullable Class<? extends Entity> type;
    private final boolean alive;

    EntityType(@Nullable Class<? extends Entity> type, boolean alive) {
        this.type = type;
        this.alive = alive;
    }

    @Override
    public NamespacedKey getKey() {
        if (this == UNKNOWN) throw new IllegalArgumentException("UNKNOWN has no key");
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public @Nullable Class<? extends Entity> getEntityClass() {
        return type;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * In this stub only UNKNOWN and PLAYER give false, so ITEM and FALLING_BLOCK count as
     * spawnable, unlike Bukkit, where both of those are not spawnable.
     */
    public boolean isSpawnable() {
        return this != UNKNOWN && this != PLAYER;
    }
}
