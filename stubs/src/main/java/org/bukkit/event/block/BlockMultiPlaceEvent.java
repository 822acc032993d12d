/* Stand-in for Paper's org.bukkit.event.block.BlockMultiPlaceEvent, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A placement of several cells (bed, door); handlers of BlockPlaceEvent receive it too. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand,
            Player player, boolean canBuild) {
        super(states.get(0).getBlock(), states.get(0), clicked, itemInHand, player, canBuild,
                EquipmentSlot.HAND);
        this.states = List.copyOf(states);
    }

    public List<BlockState> getReplacedBlockStates() {
        return states;
    }
}
