package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's ConfigurationSection: nested keys and values, read and set by a path
 * whose parts are split at '.', as the real API does.
 */
public class ConfigurationSection {

    private final ConfigurationSection parent;
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected ConfigurationSection(ConfigurationSection parent) {
        this.parent = parent;
    }

    /** The character that splits a path; the root configuration decides it. */
    protected char pathSeparator() {
        return parent.pathSeparator();
    }

    /** This section's own keys; LifeStealGuard asks for no deeper ones. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    private Object get(String path) {
        int split = path.indexOf(pathSeparator());
        if (split < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, split));
        return child instanceof ConfigurationSection section ? section.get(path.substring(split + 1)) : null;
    }

    /** Sets the value at {@code path}, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        int split = path.indexOf(pathSeparator());
        if (split >= 0) {
            String key = path.substring(0, split);
            if (!(values.get(key) instanceof ConfigurationSection)) {
                values.put(key, new ConfigurationSection(this));
            }
            ((ConfigurationSection) values.get(key)).set(path.substring(split + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection(this);
        set(path, section);
        return section;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    /** A new list each call, so changing it changes nothing until it is set back. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    /** The values as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) ->
                map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
