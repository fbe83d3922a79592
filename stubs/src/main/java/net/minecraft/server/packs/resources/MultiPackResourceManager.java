// Stand-in for Minecraft's net.minecraft.server.packs.resources.MultiPackResourceManager: a
// resource manager over a list of data/ folders; a later folder wins for the same id.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * listResources turns each file under root/namespace/path into namespace:relative-path, so
 * root/ns/recipes/a.json with path recipes gives ns:recipes/a.json; names tryParse rejects are
 * skipped and an IOException is rethrown unchecked.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> dataRoots;

    /**
     * dataRoots are folders named data, each holding one folder per namespace.
     */
    public MultiPackResourceManager(List<Path> dataRoots) {
        this.dataRoots = List.copyOf(dataRoots);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (Path root : dataRoots) {
            try (Stream<Path> namespaces = Files.isDirectory(root) ? Files.list(root) : Stream.empty()) {
                for (Path namespaceDir : namespaces.toList()) {
                    Path dir = namespaceDir.resolve(path);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String relative = namespaceDir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryParse(namespaceDir.getFileName() + ":" + relative);
                            if (id != null && filter.test(id)) {
                                out.put(id, new Resource(file));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }
}
