/*
 * Stand-in for Paper's CommandSourceStack, written from the plugin's calls; not copied or recalled
 * from Paper's source.
 */
package io.papermc.paper.command.brigadier;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

public interface CommandSourceStack {
    Location getLocation();

    CommandSender getSender();

    @Nullable Entity getExecutor();
}
