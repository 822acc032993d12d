/*
 * Stand-in, not Paper: the CommandSourceStack of a command line. The location is the sender's own
 * when it is an entity, else the first world's spawn column at the surface.
 */
package standin;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

public record Source(CommandSender sender) implements CommandSourceStack {
    @Override
    public Location getLocation() {
        if (sender instanceof Entity entity) {
            return entity.getLocation();
        }
        List<World> worlds = Bukkit.getWorlds();
        return new Location(worlds.isEmpty() ? null : worlds.getFirst(), 0.5, 64, 0.5);
    }

    @Override
    public CommandSender getSender() {
        return sender;
    }

    @Override
    public @Nullable Entity getExecutor() {
        return sender instanceof Entity entity ? entity : null;
    }
}
