/*
 * Stand-in, not Paper: loads a plugin as Paper does from its paper-plugin.yml. Reads name,
 * version, main, loader, description, api-version and permissions (their defaults go to
 * standin.Permissions; an undeclared child of a permission takes the parent's default), runs the
 * loader's classloader step and registers its libraries, builds a class loader over the jar and
 * the libraries (parent: the server's class loader) and creates the main class. With no jar, the
 * paper-plugin.yml, the classes and the resources come from the class path.
 */
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

final class PluginLoading {
    private record Meta(String getName, String getVersion, String getMainClass, @Nullable String getDescription,
                        @Nullable String getAPIVersion) implements PluginMeta {
    }

    private PluginLoading() {
    }

    static PluginHandle load(Path serverDir, @Nullable Path jarPath) throws Exception {
        ClassLoader server = StandInServer.class.getClassLoader();
        URLClassLoader jar = jarPath == null ? null
                : new URLClassLoader(new URL[] {jarPath.toUri().toURL()}, server);
        String source = jarPath == null ? "the class path" : jarPath.toString();
        URL yml = jar != null ? jar.findResource("paper-plugin.yml") : server.getResource("paper-plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No paper-plugin.yml in " + source);
        }
        Map<String, Object> description;
        try (InputStream in = yml.openStream()) {
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        String name = required(description, "name", source);
        Meta meta = new Meta(name, required(description, "version", source), required(description, "main", source),
                text(description.get("description")), text(description.get("api-version")));
        declarePermissions(description.get("permissions"));
        Logger logger = LogOutput.attach(Logger.getLogger(name), "[" + name + "] ");

        List<Path> libraries = new ArrayList<>();
        String loaderClass = text(description.get("loader"));
        if (loaderClass != null) {
            ClassLoader bootstrap = jar != null ? jar : server;
            PluginLoader loader = (PluginLoader) Class.forName(loaderClass, true, bootstrap)
                    .getDeclaredConstructor().newInstance();
            List<ClassPathLibrary> added = new ArrayList<>();
            loader.classloader(new PluginClasspathBuilder() {
                @Override
                public PluginClasspathBuilder addLibrary(ClassPathLibrary library) {
                    added.add(library);
                    return this;
                }
            });
            for (ClassPathLibrary library : added) {
                library.register(libraries::add);
            }
            if (!libraries.isEmpty()) {
                logger.info("Loading " + libraries.size() + " libraries... please wait");
                libraries.forEach(l -> logger.info("Loaded library " + l));
            }
        }

        List<URL> urls = new ArrayList<>();
        if (jarPath != null) {
            urls.add(jarPath.toUri().toURL());
        }
        for (Path library : libraries) {
            urls.add(library.toUri().toURL());
        }
        URLClassLoader classLoader = new URLClassLoader(name, urls.toArray(URL[]::new), server);
        File dataFolder = serverDir.resolve("plugins").resolve(name).toFile();
        PluginHandle handle = new PluginHandle(meta, dataFolder, logger, classLoader,
                jar == null ? null : new URLClassLoader(new URL[] {jarPath.toUri().toURL()}, null), source);
        if (jar != null) {
            close(jar);
        }

        Class<?> main = Class.forName(meta.getMainClass(), true, classLoader);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new IllegalArgumentException("main class " + main.getName() + " does not extend JavaPlugin");
        }
        PluginHandle.CONSTRUCTING.set(handle);
        try {
            handle.plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            PluginHandle.CONSTRUCTING.remove();
        }
        return handle;
    }

    private static void declarePermissions(@Nullable Object permissions) {
        if (!(permissions instanceof Map<?, ?> nodes)) {
            return;
        }
        for (Map.Entry<?, ?> e : nodes.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> p) {
                Permissions.declare(String.valueOf(e.getKey()), defaultOf(p));
            }
        }
        for (Map.Entry<?, ?> e : nodes.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> p && p.get("children") instanceof Map<?, ?> children) {
                String def = defaultOf(p);
                for (Map.Entry<?, ?> child : children.entrySet()) {
                    // Only a child listed as true, and not itself a top-level node, takes the
                    // parent's default, and only one level deep. On Paper, a parent that applies
                    // by default also passes down to its children's children, sets children listed
                    // as false to false, and applies its child list to children that are declared
                    // on their own too. Here a false child keeps the operator-only default, and a
                    // declared child keeps its own default.
                    if (!nodes.containsKey(child.getKey()) && Boolean.TRUE.equals(child.getValue())) {
                        Permissions.declare(String.valueOf(child.getKey()), def);
                    }
                }
            }
        }
    }

    private static String defaultOf(Map<?, ?> permission) {
        Object def = permission.get("default");
        return def == null ? "op" : String.valueOf(def);
    }

    private static String required(Map<String, Object> description, String key, String source) {
        String value = text(description.get(key));
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("paper-plugin.yml in " + source + " has no " + key);
        }
        return value;
    }

    private static @Nullable String text(@Nullable Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static void close(URLClassLoader loader) {
        try {
            loader.close();
        } catch (IOException ignored) {
            // nothing to release
        }
    }
}
