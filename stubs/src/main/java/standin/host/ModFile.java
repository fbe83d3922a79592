// Part of the stand-in host: one META-INF/neoforge.mods.toml on the class path, read for what the loader needs.
package standin.host;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @param root         the class path root (folder or jar) holding the file
 * @param dependencies mod id to the mod ids it names under [[dependencies.id]]
 */
record ModFile(Path root, List<String> modIds, Map<String, List<String>> dependencies, List<String> mixinConfigs) {
    static List<ModFile> onClassPath() throws IOException {
        List<ModFile> files = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            files.add(read(url));
        }
        return files;
    }

    private static ModFile read(URL url) throws IOException {
        Path toml;
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    // Opened for an earlier read.
                }
            }
            toml = Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        ModFile file = new ModFile(toml.getParent().getParent(), new ArrayList<>(), new HashMap<>(), new ArrayList<>());
        String table = "";
        for (String raw : Files.readAllLines(toml)) {
            String line = raw.strip();
            int eq = line.indexOf('=');
            if (line.startsWith("[")) {
                table = line.replace("[", "").replace("]", "").strip();
            } else if (!line.startsWith("#") && eq > 0) {
                String key = line.substring(0, eq).strip();
                String value = line.substring(eq + 1).strip();
                // Lines are read one at a time rather than by a TOML parser, so escaped quotes,
                // arrays and multi-line strings are not handled as TOML defines them, and every
                // dependency modId counts, whatever its type.
                value = value.startsWith("\"") ? value.substring(1, value.indexOf('"', 1)) : value;
                if (table.equals("mods") && key.equals("modId")) {
                    file.modIds.add(value);
                } else if (table.equals("mixins") && key.equals("config")) {
                    file.mixinConfigs.add(value);
                } else if (table.startsWith("dependencies.") && key.equals("modId")) {
                    file.dependencies.computeIfAbsent(table.substring("dependencies.".length()), id -> new ArrayList<>()).add(value);
                }
            }
        }
        return file;
    }
}
