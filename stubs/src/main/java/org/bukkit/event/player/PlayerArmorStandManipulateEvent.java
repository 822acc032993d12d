/* Stand-in for Paper's org.bukkit.event.player.PlayerArmorStandManipulateEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Fired before the player's item and the stand's item swap. */
public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    private final ItemStack playerItem;
    private final ItemStack standItem;
    private final EquipmentSlot slot;

    public PlayerArmorStandManipulateEvent(Player who, ArmorStand clicked, ItemStack playerItem,
            ItemStack standItem, EquipmentSlot slot, EquipmentSlot hand) {
        super(who, clicked, hand);
        this.playerItem = playerItem;
        this.standItem = standItem;
        this.slot = slot;
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) clickedEntity;
    }

    public ItemStack getPlayerItem() {
        return playerItem;
    }

    public ItemStack getArmorStandItem() {
        return standItem;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
