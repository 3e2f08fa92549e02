// Stand-in for the Bukkit API's FileConfiguration: nested sections under dotted paths, kept in a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration implements ConfigurationSection {

    protected final Map<String, Object> root = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(final boolean deep) {
        return keys(root, "", deep, new LinkedHashSet<>());
    }

    public String getString(final String path, final String def) {
        final Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(final String path, final boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(final String path, final int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public boolean isConfigurationSection(final String path) {
        return get(path) instanceof Map;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(final String path) {
        // A live view: keys set later under the path show in it.
        return get(path) instanceof Map<?, ?> map ? deep -> keys((Map<String, Object>) map, "", deep, new LinkedHashSet<>()) : null;
    }

    public ConfigurationSection createSection(final String path) {
        set(path, new LinkedHashMap<String, Object>());
        return getConfigurationSection(path);
    }

    /** Sets the value at the dotted path, making the sections on the way; null removes the key. */
    @SuppressWarnings("unchecked")
    public void set(final String path, final Object value) {
        final String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.get(parts[i]) instanceof Map)) {
                if (value == null) {
                    return;
                }
                section.put(parts[i], new LinkedHashMap<String, Object>());
            }
            section = (Map<String, Object>) section.get(parts[i]);
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            section.put(parts[parts.length - 1], value);
        }
    }

    /**
     * Unlike Bukkit's FileConfiguration.save, which first creates missing parent folders, this
     * writes straight away, so a missing folder makes Files.writeString throw.
     */
    public void save(final File file) throws IOException {
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    private Object get(final String path) {
        Object node = root;
        for (final String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) {
                return null;
            }
            node = section.get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> keys(final Map<String, Object> section, final String prefix, final boolean deep, final Set<String> out) {
        for (final Map.Entry<String, Object> entry : section.entrySet()) {
            out.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof Map) {
                keys((Map<String, Object>) entry.getValue(), prefix + entry.getKey() + ".", true, out);
            }
        }
        return out;
    }
}
