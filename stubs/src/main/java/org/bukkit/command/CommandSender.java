/*
 * Stand-in for Bukkit's CommandSender, written from the plugin's calls; not copied or recalled from
 * Paper's source. A message is shown as plain text through standin.Output, behind the sender's
 * name ("[Steve] text"); the console sender overrides this to print the bare line.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import standin.Output;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);

    @Override
    default void sendMessage(Component message) {
        Output.print("[" + getName() + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    default void sendMessage(String message) {
        sendMessage(Component.text(message));
    }
}
