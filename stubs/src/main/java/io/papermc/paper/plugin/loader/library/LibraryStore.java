/*
 * Stand-in for Paper's LibraryStore, written from the plugin's calls; not copied or recalled from
 * Paper's source.
 */
package io.papermc.paper.plugin.loader.library;

import java.nio.file.Path;

public interface LibraryStore {
    void addLibrary(Path library);
}
