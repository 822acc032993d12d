/* Stand-in for Paper's org.bukkit.event.inventory.HopperInventorySearchEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.Inventory;
import org.jspecify.annotations.Nullable;

/** A hopper looking for the inventory it pulls from (SOURCE) or pushes to (DESTINATION). */
public class HopperInventorySearchEvent extends BlockEvent {
    public enum ContainerType { SOURCE, DESTINATION }

    private @Nullable Inventory inventory;
    private final ContainerType containerType;
    private final Block searchBlock;

    public HopperInventorySearchEvent(@Nullable Inventory inventory, ContainerType containerType,
            Block hopper, Block searchBlock) {
        super(hopper);
        this.inventory = inventory;
        this.containerType = containerType;
        this.searchBlock = searchBlock;
    }

    public void setInventory(@Nullable Inventory inventory) {
        this.inventory = inventory;
    }

    public @Nullable Inventory getInventory() {
        return inventory;
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public Block getSearchBlock() {
        return searchBlock;
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
