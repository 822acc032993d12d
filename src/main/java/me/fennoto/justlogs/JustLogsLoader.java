/*
 * Builds the plugin's runtime classpath from the bundled libraries.txt resource before the plugin
 * itself is loaded. readLibraries turns the file into a list of coordinate strings, and
 * classloader registers each one on a resolver that points at the mirror repository. The resolver
 * is then handed to the classpath builder.
 */
package me.fennoto.justlogs;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.jspecify.annotations.NullMarked;

/**
 * Bootstrap-time dependency resolver. Runs before the plugin class loads, resolves
 * the runtime artifacts listed in libraries.txt from a Maven Central mirror, and
 * adds them to the plugin classpath.
 */
@NullMarked
public final class JustLogsLoader implements PluginLoader {

    /**
     * Registered with the repository id "central" and the "default" layout.
     */
    private static final String CENTRAL_MIRROR = "https://maven-central.storage-download.googleapis.com/maven2";

    @Override
    public void classloader(PluginClasspathBuilder classpathBuilder) {
        List<String> libraries = readLibraries();
        if (libraries.isEmpty()) {
            return; // nothing to resolve
        }
        MavenLibraryResolver resolver = new MavenLibraryResolver();
        resolver.addRepository(new RemoteRepository.Builder(
                "central", "default", CENTRAL_MIRROR).build());
        // Keep SLF4J out of the resolved dependencies
        List<Exclusion> excluded = List.of(new Exclusion("org.slf4j", "slf4j-api", "*", "*"));
        for (String coordinates : libraries) {
            // Each entry must be a coordinate string that DefaultArtifact can parse, such as
            // group:artifact:version, or it throws IllegalArgumentException. Scope and optional
            // flag are left null, and every dependency shares the same exclusion list.
            resolver.addDependency(new Dependency(new DefaultArtifact(coordinates), null, null, excluded));
        }
        classpathBuilder.addLibrary(resolver);
    }

    private static List<String> readLibraries() {
        try (InputStream in = JustLogsLoader.class.getResourceAsStream("/libraries.txt")) {
            if (in == null) {
                // A missing file aborts loading. Only a file that exists but has no entries
                // reaches the early return.
                throw new IllegalStateException("libraries.txt missing from the jar");
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // Lines are stripped before filtering. For example, "  # note" is dropped, a line
                // of only spaces is dropped, and " g:a:1 " becomes "g:a:1".
                return reader.lines()
                        .map(String::strip)
                        .filter(l -> !l.isEmpty() && !l.startsWith("#"))
                        .toList();
            }
        } catch (IOException e) {
            // Read and close failures are rethrown unchecked because classloader declares no
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
