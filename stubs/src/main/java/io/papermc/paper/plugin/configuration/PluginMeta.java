/*
 * Stand-in for Paper's PluginMeta, written from the plugin's calls; not copied or recalled from
 * Paper's source.
 */
package io.papermc.paper.plugin.configuration;

import org.jspecify.annotations.Nullable;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();

    @Nullable String getDescription();

    @Nullable String getAPIVersion();

    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }
}
