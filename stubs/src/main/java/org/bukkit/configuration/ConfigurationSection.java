// Stand-in for the Bukkit API: a section of a YAML configuration; '.' splits paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each lookup walks the raw snakeyaml maps again, and getConfigurationSection wraps the map it
 * finds in a new section on every call, whereas Bukkit keeps child sections as stored objects and
 * returns the same one each time.
 */
public class ConfigurationSection {
    private final String name;
    private final Map<?, ?> values;

    public ConfigurationSection(String name, Map<?, ?> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    /** The keys of this section; the stand-in has no deep listing. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            // YAML reads a key such as 1 as a number: keys are compared as text
            value = map.entrySet().stream().filter(e -> String.valueOf(e.getKey()).equals(key))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
        }
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(path.substring(path.lastIndexOf('.') + 1), map) : null;
    }
}
