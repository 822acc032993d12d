/*
 * Stand-in for Bukkit's static accessors, written from the plugin's calls; not copied or recalled
 * from Paper's source. Each delegates to the running server (standin.StandInServer).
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

public final class Bukkit {
    private static volatile @Nullable Server server;

    private Bukkit() {
    }

    /**
     * Throws IllegalStateException while no server is set, while Bukkit's getServer just returns
     * the field, null included, so every static accessor below fails with this exception before
     * startup.
     */
    public static Server getServer() {
        Server s = server;
        if (s == null) {
            throw new IllegalStateException("The stand-in server is not running");
        }
        return s;
    }

    /**
     * Replaces the server on every call, takes null to clear it and logs nothing, whereas Bukkit's
     * setServer refuses a second server with UnsupportedOperationException and logs the server's
     * name and version.
     */
    public static void setServer(@Nullable Server server) {
        Bukkit.server = server;
    }

    public static String getName() {
        return getServer().getName();
    }

    public static String getVersion() {
        return getServer().getVersion();
    }

    public static String getBukkitVersion() {
        return getServer().getBukkitVersion();
    }

    public static String getMinecraftVersion() {
        return getServer().getMinecraftVersion();
    }

    public static Logger getLogger() {
        return getServer().getLogger();
    }

    public static PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return getServer().getServicesManager();
    }

    public static ConsoleCommandSender getConsoleSender() {
        return getServer().getConsoleSender();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return getServer().dispatchCommand(sender, commandLine);
    }

    public static @Nullable World getWorld(String name) {
        return getServer().getWorld(name);
    }

    public static @Nullable World getWorld(UUID uid) {
        return getServer().getWorld(uid);
    }

    public static List<World> getWorlds() {
        return getServer().getWorlds();
    }

    public static @Nullable Player getPlayer(String name) {
        return getServer().getPlayer(name);
    }

    public static @Nullable Player getPlayerExact(String name) {
        return getServer().getPlayerExact(name);
    }

    public static @Nullable Player getPlayer(UUID id) {
        return getServer().getPlayer(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    public static BlockData createBlockData(String data) {
        return getServer().createBlockData(data);
    }

    public static <T extends Keyed> @Nullable Tag<T> getTag(String registry, NamespacedKey tag, Class<T> clazz) {
        return getServer().getTag(registry, tag, clazz);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return getServer().getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return getServer().getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return getServer().getAsyncScheduler();
    }

    public static boolean isPrimaryThread() {
        return getServer().isPrimaryThread();
    }

    public static boolean isGlobalTickThread() {
        return getServer().isGlobalTickThread();
    }

    public static boolean isOwnedByCurrentRegion(Location location) {
        return getServer().isOwnedByCurrentRegion(location);
    }

    public static boolean isOwnedByCurrentRegion(Location location, int squareRadiusChunks) {
        return getServer().isOwnedByCurrentRegion(location, squareRadiusChunks);
    }

    public static boolean isOwnedByCurrentRegion(Block block) {
        return getServer().isOwnedByCurrentRegion(block);
    }

    public static boolean isOwnedByCurrentRegion(World world, Position position) {
        return getServer().isOwnedByCurrentRegion(world, position);
    }

    public static boolean isOwnedByCurrentRegion(World world, Position position, int squareRadiusChunks) {
        return getServer().isOwnedByCurrentRegion(world, position, squareRadiusChunks);
    }

    public static boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        return getServer().isOwnedByCurrentRegion(world, chunkX, chunkZ);
    }

    public static boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ, int squareRadiusChunks) {
        return getServer().isOwnedByCurrentRegion(world, chunkX, chunkZ, squareRadiusChunks);
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return getServer().isOwnedByCurrentRegion(entity);
    }
}
