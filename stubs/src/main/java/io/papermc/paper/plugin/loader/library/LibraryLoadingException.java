/*
 * Stand-in for Paper's LibraryLoadingException, written from the plugin's calls; not copied or
 * recalled from Paper's source.
 */
package io.papermc.paper.plugin.loader.library;

public class LibraryLoadingException extends RuntimeException {
    public LibraryLoadingException(String message) {
        super(message);
    }

    public LibraryLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
