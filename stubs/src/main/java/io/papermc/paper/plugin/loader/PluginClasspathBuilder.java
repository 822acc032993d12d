/*
 * Stand-in for Paper's PluginClasspathBuilder, written from the plugin's calls; not copied or
 * recalled from Paper's source.
 */
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(ClassPathLibrary classPathLibrary);
}
