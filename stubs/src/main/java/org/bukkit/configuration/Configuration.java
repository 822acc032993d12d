/*
 * Stand-in for Bukkit's Configuration (a root section with defaults), written from the plugin's
 * calls; not copied or recalled from Paper's source.
 */
package org.bukkit.configuration;

import org.jspecify.annotations.Nullable;

public interface Configuration extends ConfigurationSection {
    void addDefault(String path, @Nullable Object value);

    void setDefaults(Configuration defaults);

    @Nullable Configuration getDefaults();
}
