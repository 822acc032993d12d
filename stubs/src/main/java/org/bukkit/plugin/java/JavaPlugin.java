/*
 * Stand-in for Bukkit's JavaPlugin, written from the plugin's calls; not copied or recalled from
 * Paper's source. Only the stand-in server's loader can create one (it prepares a
 * standin.PluginHandle with the meta, data folder, loggers and class loader).
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.logger.slf4j.ComponentLogger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

import standin.PluginHandle;

public abstract class JavaPlugin implements Plugin {
    private final PluginHandle handle;
    private final File configFile;
    private @Nullable FileConfiguration config;

    /**
     * Bukkit's JavaPlugin constructor throws unless the class was loaded by the server's plugin
     * class loader; this one instead takes its meta, data folder and loggers from
     * PluginHandle.claim().
     */
    public JavaPlugin() {
        this.handle = PluginHandle.claim();
        this.configFile = new File(handle.dataFolder, "config.yml");
    }

    @Override
    public final File getDataFolder() {
        return handle.dataFolder;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return handle.meta;
    }

    @Override
    public final String getName() {
        return handle.meta.getName();
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** config.yml from the data folder, with the bundled config.yml as its defaults. */
    @Override
    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            fresh.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        config = fresh;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a bundled resource into the data folder; a missing resource throws IllegalArgumentException. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in "
                    + handle.source);
        }
        File out = new File(handle.dataFolder, resourcePath);
        try (in) {
            if (out.exists() && !replace) {
                getLogger().log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because "
                        + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override
    public @Nullable InputStream getResource(String filename) {
        URL url = handle.resource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public final Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public final boolean isEnabled() {
        return handle.isEnabled();
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final Logger getLogger() {
        return handle.logger;
    }

    @Override
    public final ComponentLogger getComponentLogger() {
        return handle.componentLogger;
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return handle.lifecycleManager();
    }

    @Override
    public String toString() {
        return handle.meta.getDisplayName();
    }
}
