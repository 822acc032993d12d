/*
 * Stand-in for Paper's ClassPathLibrary, written from the plugin's calls; not copied or recalled
 * from Paper's source.
 */
package io.papermc.paper.plugin.loader.library;

public interface ClassPathLibrary {
    void register(LibraryStore store) throws LibraryLoadingException;
}
