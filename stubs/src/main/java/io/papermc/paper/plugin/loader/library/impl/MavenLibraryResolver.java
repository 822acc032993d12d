/*
 * Stand-in for Paper's MavenLibraryResolver, written from the plugin's calls; not copied or
 * recalled from Paper's source. It keeps the repositories and dependencies it is given and
 * resolves each artifact's jar from the local Maven repository (~/.m2/repository, or the
 * maven.repo.local system property); it never uses the network and does not follow transitive
 * dependencies.
 */
package io.papermc.paper.plugin.loader.library.impl;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.LibraryLoadingException;
import io.papermc.paper.plugin.loader.library.LibraryStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

public class MavenLibraryResolver implements ClassPathLibrary {
    private final List<Dependency> dependencies = new ArrayList<>();
    private final List<RemoteRepository> repositories = new ArrayList<>();

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    public void addRepository(RemoteRepository remoteRepository) {
        repositories.add(remoteRepository);
    }

    public List<Dependency> getDependencies() {
        return List.copyOf(dependencies);
    }

    public List<RemoteRepository> getRepositories() {
        return List.copyOf(repositories);
    }

    @Override
    public void register(LibraryStore store) throws LibraryLoadingException {
        for (Dependency dependency : dependencies) {
            Path jar = localPath(dependency.getArtifact());
            if (!Files.isRegularFile(jar)) {
                throw new LibraryLoadingException("Could not resolve " + dependency.getArtifact()
                        + ": not in the local Maven repository (" + jar + "); the stand-in server never downloads");
            }
            store.addLibrary(jar);
        }
    }

    static Path localRepository() {
        String local = System.getProperty("maven.repo.local");
        return local != null && !local.isBlank()
                ? Path.of(local)
                : Path.of(System.getProperty("user.home"), ".m2", "repository");
    }

    static Path localPath(Artifact a) {
        String classifier = a.getClassifier() == null || a.getClassifier().isEmpty() ? "" : "-" + a.getClassifier();
        String extension = a.getExtension() == null || a.getExtension().isEmpty() ? "jar" : a.getExtension();
        return localRepository().resolve(a.getGroupId().replace('.', '/')).resolve(a.getArtifactId())
                .resolve(a.getBaseVersion())
                .resolve(a.getArtifactId() + "-" + a.getVersion() + classifier + "." + extension);
    }
}
