/*
 * Stand-in for Bukkit's YamlConfiguration on SnakeYAML, written from the plugin's calls; not copied
 * or recalled from Paper's source. Block comments above a key and inline comments after its value
 * are kept through a load and a save, as are the comments at the end of the file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private List<String> footer = List.of();

    /** SafeConstructor with its node-to-object step made reachable. */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object build(Node node) {
            return constructObject(node);
        }
    }

    private static LoaderOptions loaderOptions() {
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return options;
    }

    private static DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        options.setProcessComments(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        return options;
    }

    // ---- load ----------------------------------------------------------------------------------

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions options = loaderOptions();
        Constructor constructor = new Constructor(options);
        Node root;
        try {
            root = new Yaml(constructor, new Representer(dumperOptions()), dumperOptions(), options)
                    .compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        // The old keys are cleared before the top-level check below, so a document whose top level
        // is a list or a scalar leaves this configuration empty. Bukkit checks the type first and
        // clears only after that check passes.
        for (String key : getKeys(false)) {
            set(key, null);
        }
        footer = List.of();
        if (root == null) {
            return;
        }
        if (!(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        try {
            read(mapping, this, constructor);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        footer = comments(mapping.getEndComments());
    }

    private static void read(MappingNode mapping, ConfigurationSection section, Constructor constructor) {
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            // A scalar key keeps its raw text here, so a key written as yes stays "yes". Bukkit
            // constructs every key and uses String.valueOf of the result, so the same key becomes
            // "true".
            String key = keyNode instanceof ScalarNode s ? s.getValue() : String.valueOf(constructor.build(keyNode));
            if (valueNode instanceof MappingNode sub) {
                read(sub, section.createSection(key), constructor);
            } else {
                section.set(key, constructor.build(valueNode));
            }
            section.setComments(key, comments(keyNode.getBlockComments()));
            // A subsection's or a block list's inline comment sits on the key, a scalar's on the value.
            List<String> inline = comments(valueNode.getInLineComments());
            section.setInlineComments(key, inline.isEmpty() ? comments(keyNode.getInLineComments()) : inline);
        }
    }

    /** Comment lines as Bukkit shows them: no '#', one leading space dropped, null for a blank line. */
    private static List<String> comments(@Nullable List<CommentLine> lines) {
        if (lines == null || lines.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (CommentLine line : lines) {
            if (line.getCommentType() == CommentType.BLANK_LINE) {
                out.add(null);
            } else {
                String text = line.getValue();
                out.add(text.startsWith(" ") ? text.substring(1) : text);
            }
        }
        return out;
    }

    // ---- save ----------------------------------------------------------------------------------

    @Override
    public String saveToString() {
        DumperOptions options = dumperOptions();
        Representer representer = new Representer(options);
        MappingNode root = write(this, representer);
        root.setEndComments(lines(footer, CommentType.BLOCK));
        if (root.getValue().isEmpty() && footer.isEmpty()) {
            return "";
        }
        StringWriter out = new StringWriter();
        new Yaml(new Constructor(loaderOptions()), representer, options, loaderOptions()).serialize(root, out);
        return out.toString();
    }

    private static MappingNode write(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection sub
                    ? write(sub, representer)
                    : representer.represent(value);
            keyNode.setBlockComments(lines(section.getComments(key), CommentType.BLOCK));
            List<CommentLine> inline = lines(section.getInlineComments(key), CommentType.IN_LINE);
            if (valueNode instanceof ScalarNode) {
                valueNode.setInLineComments(inline);
            } else {
                keyNode.setInLineComments(inline);
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static @Nullable List<CommentLine> lines(List<String> comments, CommentType type) {
        if (comments.isEmpty()) {
            return null;
        }
        List<CommentLine> out = new ArrayList<>();
        for (String c : comments) {
            out.add(c == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, c.isEmpty() ? "" : " " + c, type));
        }
        return out;
    }

    // ---- static loaders ------------------------------------------------------------------------

    /** Loads a file; a missing file gives an empty configuration, a broken one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
