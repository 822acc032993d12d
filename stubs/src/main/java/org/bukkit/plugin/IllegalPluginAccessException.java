/*
 * Stand-in for Bukkit's IllegalPluginAccessException, written for the stand-in; not copied or
 * recalled from Paper's source. Thrown when a disabled plugin registers listeners or tasks.
 */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
