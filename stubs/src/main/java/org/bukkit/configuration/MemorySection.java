// Stand-in for the Bukkit API type org.bukkit.configuration.MemorySection: the in-memory tree behind YamlConfiguration.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in a LinkedHashMap; paths are split on '.', missing values fall back to the root's defaults. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** Root constructor, for Configuration implementations. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        ConfigurationSection defaults = getDefaultSection();
        if (defaults != null && root.copiesDefaults()) {
            result.addAll(defaults.getKeys(deep));
        }
        collectKeys(result, "", deep);
        return result;
    }

    private void collectKeys(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection section) {
                section.collectKeys(out, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        ConfigurationSection defaults = getDefaultSection();
        if (defaults != null && root.copiesDefaults()) {
            result.putAll(defaults.getValues(deep));
        }
        collectValues(result, "", deep);
        return result;
    }

    private void collectValues(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(prefix + entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection section) {
                section.collectValues(out, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.copiesDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // Paths always split on '.', whereas Bukkit splits on the root's configurable path
        // separator.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    /** Sets a value, creating sections on the way; null removes it. Maps become sections. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection section = map.get(key) instanceof ConfigurationSection child ? child : null;
            if (section == null) {
                if (value == null) {
                    return;
                }
                section = createSection(key);
            }
            section.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection section = new MemorySection(this, path);
            values.forEach((key, item) -> section.set(String.valueOf(key), item));
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            ConfigurationSection child = map.get(key) instanceof ConfigurationSection section ? section : createSection(key);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean bool && bool);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's strings and primitive wrappers as strings; an empty list when the path holds no list. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                // Number also takes BigInteger, which snakeyaml produces for integers too large
                // for a long, and BigDecimal; Bukkit keeps only the primitive wrappers and skips
                // those items.
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    private ConfigurationSection getDefaultSection() {
        Configuration defaults = root.getDefaults();
        if (defaults == null || defaults == this) {
            return null;
        }
        return fullPath.isEmpty() ? defaults : defaults.getConfigurationSection(fullPath);
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null || defaults == this) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
