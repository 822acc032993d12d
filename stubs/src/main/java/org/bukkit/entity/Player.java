/* Stand-in for Paper's org.bukkit.entity.Player, written from the plugin's calls; not copied or recalled from Paper's or Bukkit's source. */
package org.bukkit.entity;

import io.papermc.paper.math.Position;
import java.net.InetSocketAddress;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.jspecify.annotations.Nullable;

public interface Player extends HumanEntity {
    @Nullable InetSocketAddress getAddress();

    boolean isOnline();

    Component displayName();

    /** Shows the blocks to this player only (the world does not change). */
    void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges);

    boolean isChunkSent(long chunkKey);

    boolean performCommand(String command);
}
