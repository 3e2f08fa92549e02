// Stand-in for the Bukkit API's YamlConfiguration: reads and writes the sections as YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /** An absent file gives an empty configuration; a broken one is logged and gives one too. */
    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try {
            final Object loaded = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            if (loaded instanceof Map<?, ?> map) {
                config.root.putAll(asText(map));
            }
        } catch (final IOException | YAMLException ex) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    @Override
    public String saveToString() {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // An empty configuration dumps as {} here, while Bukkit writes an empty text.
        return new Yaml(options).dump(root);
    }

    // Keys are paths, so they are read as text even where YAML sees a number.
    private static Map<String, Object> asText(final Map<?, ?> map) {
        final Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(String.valueOf(key), value instanceof Map<?, ?> child ? asText(child) : value));
        return out;
    }
}
