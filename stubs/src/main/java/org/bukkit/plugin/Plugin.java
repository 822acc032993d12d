/*
 * Stand-in for Bukkit's Plugin, written from the plugin's calls; not copied or recalled from
 * Paper's source.
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.jspecify.annotations.Nullable;

/**
 * Unlike Paper's Plugin, which also extends TabExecutor, this interface extends only
 * LifecycleEventOwner.
 */
public interface Plugin extends LifecycleEventOwner {
    File getDataFolder();

    PluginMeta getPluginMeta();

    FileConfiguration getConfig();

    @Nullable InputStream getResource(String filename);

    void saveConfig();

    void saveDefaultConfig();

    void saveResource(String resourcePath, boolean replace);

    void reloadConfig();

    Server getServer();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();

    Logger getLogger();

    ComponentLogger getComponentLogger();

    String getName();

    @Override
    LifecycleEventManager<Plugin> getLifecycleManager();
}
