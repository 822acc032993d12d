/*
 * Stand-in, not Paper or Brigadier: the stand-in server's command tree, with the parsing,
 * execution and suggestions of Brigadier's dispatcher as the plugin sees them. A line is parsed
 * node by node from the root: a literal child matching the next word is tried alone, otherwise
 * the argument children are tried in order; children the source may not use are skipped. After a
 * redirect the parse goes on in the target's children. The command of the last parsed node runs,
 * so a redirect alias with nothing after it is incomplete, as in Brigadier. Written for the
 * stand-in, not copied or recalled from Mojang's or Paper's source.
 */
package standin;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

final class Dispatcher {
    private static volatile RootCommandNode<CommandSourceStack> root = new RootCommandNode<>();
    private static final Map<String, Plugin> owners = new ConcurrentHashMap<>();

    private Dispatcher() {
    }

    static void clear() {
        root = new RootCommandNode<>();
        owners.clear();
    }

    // ---- registration --------------------------------------------------------------------------

    /** Paper's Commands registrar for one plugin: the root under its name and each alias, plain and namespaced. */
    static Commands registrar(Plugin plugin) {
        return new Commands() {
            @Override
            public Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
                                        Collection<String> aliases) {
                String namespace = plugin.getName().toLowerCase(Locale.ROOT) + ":";
                Set<String> labels = new LinkedHashSet<>();
                List<String> names = new ArrayList<>();
                names.add(node.getLiteral());
                names.addAll(aliases);
                for (String name : names) {
                    for (String label : List.of(name, namespace + name)) {
                        Plugin owner = owners.get(label);
                        if (owner != null && owner != plugin) {
                            continue; // the first plugin keeps a label
                        }
                        root.removeChild(label);
                        root.addChild(copy(node, label));
                        owners.put(label, plugin);
                        labels.add(label);
                    }
                }
                return Collections.unmodifiableSet(labels);
            }
        };
    }

    private static LiteralCommandNode<CommandSourceStack> copy(LiteralCommandNode<CommandSourceStack> node,
                                                               String label) {
        if (label.equals(node.getLiteral())) {
            return node;
        }
        LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(label, node.getCommand(),
                node.getRequirement(), node.getRedirect());
        node.getChildren().forEach(copy::addChild);
        return copy;
    }

    // ---- parsing -------------------------------------------------------------------------------

    /** One parsed node: the node whose children were tried, the match, and where it lies in the input. */
    private record Step(CommandNode<CommandSourceStack> parent, CommandNode<CommandSourceStack> node, int start,
                        int end) {
    }

    private static final class Parse {
        final List<Step> steps = new ArrayList<>();
        final Map<String, Object> arguments = new HashMap<>();
        /** The node whose children come next. */
        CommandNode<CommandSourceStack> next;
        int cursor;
        @Nullable CommandSyntaxException error;
    }

    private static Parse parse(String input, CommandSourceStack source) {
        Parse p = new Parse();
        p.next = root;
        int cursor = 0;
        while (cursor < input.length()) {
            CommandNode<CommandSourceStack> node = p.next;
            int wordEnd = input.indexOf(' ', cursor);
            String word = input.substring(cursor, wordEnd < 0 ? input.length() : wordEnd);
            List<CommandNode<CommandSourceStack>> candidates = new ArrayList<>();
            if (node.getChild(word) instanceof LiteralCommandNode<CommandSourceStack> literal) {
                candidates.add(literal);
            } else {
                for (CommandNode<CommandSourceStack> child : node.getChildren()) {
                    if (child instanceof ArgumentCommandNode) {
                        candidates.add(child);
                    }
                }
            }
            Step found = null;
            List<CommandSyntaxException> errors = new ArrayList<>();
            for (CommandNode<CommandSourceStack> child : candidates) {
                if (!child.canUse(source)) {
                    continue;
                }
                StringReader reader = new StringReader(input);
                reader.setCursor(cursor);
                try {
                    Object value = null;
                    if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument) {
                        value = argument.getType().parse(reader);
                    } else {
                        reader.setCursor(cursor + word.length());
                    }
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                                input, reader.getCursor());
                    }
                    found = new Step(node, child, cursor, reader.getCursor());
                    if (value != null) {
                        p.arguments.put(child.getName(), value);
                    }
                    // Unlike Brigadier, which parses on from every candidate that matches and
                    // keeps the best result, this stub takes the first candidate that parses and
                    // never comes back to it. A later word that fails therefore cannot fall back
                    // to another argument child.
                    break;
                } catch (CommandSyntaxException e) {
                    errors.add(e);
                }
            }
            if (found == null) {
                p.error = errors.size() == 1 ? errors.getFirst() : null;
                break;
            }
            p.steps.add(found);
            cursor = found.end();
            // The redirect's modifier and forks are never applied here, unlike Brigadier, where
            // they can change or split the source. The command after a redirect therefore runs
            // with the original source.
            CommandNode<CommandSourceStack> redirect = found.node().getRedirect();
            p.next = redirect != null ? redirect : found.node();
            // Going on needs a separator and, without a redirect, something after it.
            if (cursor < input.length() && (redirect != null || cursor + 1 < input.length())) {
                cursor++;
            } else {
                break;
            }
        }
        p.cursor = cursor;
        return p;
    }

    // ---- execution -----------------------------------------------------------------------------

    /**
     * Runs a command line (without its slash) for the sender; errors go to the sender as on Paper.
     * False when the line names no registered command.
     */
    static boolean execute(CommandSender sender, String input) {
        Source source = new Source(sender);
        Parse p = parse(input, source);
        if (!p.steps.isEmpty()) {
            String label = p.steps.getFirst().node().getName();
            Plugin owner = owners.get(label);
            if (owner != null && !owner.isEnabled()) {
                sender.sendMessage(Component.text("Cannot execute command '" + label + "' in plugin "
                        + owner.getPluginMeta().getDisplayName() + " - plugin is disabled."));
                return true;
            }
        }
        Command<CommandSourceStack> command = p.steps.isEmpty() ? null : p.steps.getLast().node().getCommand();
        if (p.cursor < input.length() || command == null) {
            String message;
            int at = p.cursor;
            if (p.cursor < input.length() && p.error != null) {
                message = p.error.getRawMessage();
                at = p.error.getCursor();
            } else if (p.cursor < input.length() && !p.steps.isEmpty()) {
                message = "Incorrect argument for command";
            } else {
                message = "Unknown or incomplete command, see below for error";
            }
            fail(sender, message, input, at);
            return !p.steps.isEmpty();
        }
        try {
            command.run(new CommandContext<>(source, input, p.arguments));
        } catch (CommandSyntaxException e) {
            fail(sender, e.getRawMessage(), input, e.getCursor());
        } catch (RuntimeException e) {
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command"));
            Logger.getLogger("Server").log(Level.SEVERE, "Command exception: /" + input, e);
        }
        return true;
    }

    private static void fail(CommandSender sender, String message, String input, int cursor) {
        int at = Math.max(0, Math.min(cursor, input.length()));
        sender.sendMessage(Component.text(message));
        sender.sendMessage(Component.text((at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10)) + "<--[HERE]"));
    }

    // ---- suggestions ---------------------------------------------------------------------------

    /** The suggestions for the end of a partial command line (without its slash). */
    static CompletableFuture<Suggestions> suggest(CommandSender sender, String input) {
        Source source = new Source(sender);
        Parse p = parse(input, source);
        Step last = p.steps.isEmpty() ? null : p.steps.getLast();
        CommandNode<CommandSourceStack> parent;
        int start;
        if (last != null && last.end() >= input.length()) {
            parent = last.parent();
            start = last.start();
        } else {
            parent = p.next;
            start = last == null ? 0 : Math.min(input.length(), last.end() + 1);
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, input.toLowerCase(Locale.ROOT), start);
        CommandContext<CommandSourceStack> context = new CommandContext<>(source, input, p.arguments);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<CommandSourceStack> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            // An argument child without custom suggestions offers nothing here, whereas Brigadier
            // then asks its argument type for suggestions.
            if (child instanceof LiteralCommandNode<CommandSourceStack> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                    futures.add(builder.restart().suggest(literal.getLiteral()).buildFuture());
                }
            } else if (child instanceof ArgumentCommandNode<CommandSourceStack, ?> argument
                    && argument.getCustomSuggestions() != null) {
                SuggestionProvider<CommandSourceStack> provider = argument.getCustomSuggestions();
                try {
                    futures.add(provider.getSuggestions(context, builder.restart()));
                } catch (CommandSyntaxException ignored) {
                    // no suggestions from this argument
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).thenApply(v -> {
            List<Suggestion> all = new ArrayList<>();
            futures.forEach(f -> all.addAll(f.join().getList()));
            return Suggestions.create(input, all);
        });
    }
}
