/*
 * Stand-in for Paper's PluginLoader, written from the plugin's calls; not copied or recalled from
 * Paper's source.
 */
package io.papermc.paper.plugin.loader;

public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
