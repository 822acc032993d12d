/*
 * Stand-in for Bukkit's ConfigurationSection, written from the plugin's calls; not copied or
 * recalled from Paper's source. Paths use '.' between keys. The getters without a default fall
 * back to the root configuration's defaults; those with a default argument return that argument.
 * Comments are lists of lines without the '#', null standing for a blank line.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    boolean isSet(String path);

    String getCurrentPath();

    String getName();

    @Nullable Configuration getRoot();

    @Nullable ConfigurationSection getParent();

    @Nullable Object get(String path);

    @Nullable Object get(String path, @Nullable Object def);

    void set(String path, @Nullable Object value);

    ConfigurationSection createSection(String path);

    ConfigurationSection createSection(String path, Map<?, ?> map);

    @Nullable String getString(String path);

    @Nullable String getString(String path, @Nullable String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    @Nullable List<?> getList(String path);

    @Nullable List<?> getList(String path, @Nullable List<?> def);

    boolean isList(String path);

    List<String> getStringList(String path);

    @Nullable ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    List<String> getComments(String path);

    List<String> getInlineComments(String path);

    void setComments(String path, @Nullable List<String> comments);

    void setInlineComments(String path, @Nullable List<String> comments);
}
