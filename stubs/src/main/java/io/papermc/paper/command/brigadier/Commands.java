/*
 * Stand-in for Paper's Commands registrar, written from the plugin's calls; not copied or recalled
 * from Paper's source. The stand-in server's registrar (standin.CommandRegistrar) implements it.
 */
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface Commands extends Registrar {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> argumentType) {
        return RequiredArgumentBuilder.argument(name, argumentType);
    }

    /** Registers the node under its literal and each alias; returns the labels now registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
                         Collection<String> aliases);

    default Set<String> register(LiteralCommandNode<CommandSourceStack> node) {
        return register(node, null, List.of());
    }

    default Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description) {
        return register(node, description, List.of());
    }

    default Set<String> register(LiteralCommandNode<CommandSourceStack> node, Collection<String> aliases) {
        return register(node, null, aliases);
    }
}
