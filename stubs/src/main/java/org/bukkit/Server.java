/*
 * Stand-in for Bukkit's Server, written from the plugin's calls; not copied or recalled from
 * Paper's source. standin.StandInServer implements it.
 */
package org.bukkit;

import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    String getMinecraftVersion();

    Logger getLogger();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    ConsoleCommandSender getConsoleSender();

    /** Runs a command line (without its slash) as the sender; false when no such command exists. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    @Nullable World getWorld(String name);

    @Nullable World getWorld(UUID uid);

    List<World> getWorlds();

    /** Exact name first (ignoring case), else the online player whose name starts with it. */
    @Nullable Player getPlayer(String name);

    @Nullable Player getPlayerExact(String name);

    @Nullable Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    BlockData createBlockData(String data);

    <T extends Keyed> @Nullable Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz);

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    boolean isPrimaryThread();

    boolean isGlobalTickThread();

    boolean isOwnedByCurrentRegion(Location location);

    boolean isOwnedByCurrentRegion(Location location, int squareRadiusChunks);

    boolean isOwnedByCurrentRegion(Block block);

    boolean isOwnedByCurrentRegion(World world, Position position);

    boolean isOwnedByCurrentRegion(World world, Position position, int squareRadiusChunks);

    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ);

    boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ, int squareRadiusChunks);

    boolean isOwnedByCurrentRegion(Entity entity);
}
