/*
 * Stand-in for Bukkit's ConsoleCommandSender, written from the plugin's calls; not copied or
 * recalled from Paper's source.
 */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
