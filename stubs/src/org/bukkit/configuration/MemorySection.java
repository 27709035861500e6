// Stand-in for Paper's org.bukkit.configuration.MemorySection: a tree of values kept in memory,
// with the comments above each key.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final String path;

    /**
     * Bukkit's no-argument MemorySection constructor throws IllegalStateException unless the
     * object is a Configuration. This stub lets any subclass build a root section with an empty
     * path.
     */
    protected MemorySection() {
        this("");
    }

    private MemorySection(String path) {
        this.path = path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                for (String sub : section.getKeys(true)) keys.add(key + "." + sub);
            }
        });
        return keys;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    // the section that holds the last part of the path, created on the way when asked
    private MemorySection holder(String path, boolean create) {
        MemorySection at = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = at.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = new MemorySection(at.path.isEmpty() ? parts[i] : at.path + "." + parts[i]);
                at.map.put(parts[i], next);
            }
            at = (MemorySection) next;
        }
        return at;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public ConfigurationSection createSection(String path) {
        MemorySection at = holder(path, true);
        MemorySection section = new MemorySection(at.path.isEmpty() ? last(path) : at.path + "." + last(path));
        at.map.put(last(path), section);
        return section;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection at = holder(path, false);
        Object value = at == null ? null : at.map.get(last(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection at = holder(path, value != null);
        if (at == null) return;
        if (value == null) {
            at.map.remove(last(path));
            at.comments.remove(last(path));
        } else {
            at.map.put(last(path), value);
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object value : getList(path, List.of())) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character) {
                out.add(String.valueOf(value));
            }
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object value : getList(path, List.of())) {
            if (value instanceof Map<?, ?> entry) out.add(entry);
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection at = holder(path, false);
        List<String> lines = at == null ? null : at.comments.get(last(path));
        return lines == null ? List.of() : new ArrayList<>(lines);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        MemorySection at = holder(path, false);
        if (at == null) return;
        if (lines == null || lines.isEmpty()) {
            at.comments.remove(last(path));
        } else {
            at.comments.put(last(path), new ArrayList<>(lines));
        }
    }

    /** Empties the section. */
    protected void clear() {
        map.clear();
        comments.clear();
    }
}
