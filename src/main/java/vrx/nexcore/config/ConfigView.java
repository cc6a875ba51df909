/*
 * Validating getters over one parsed YamlConfiguration, tied to its ConfigFile so that errors name
 * the file and path, e.g. storage.yml:storage.pool.minimum-idle. Strict getters throw
 * ConfigException when a value is missing, has the wrong type or falls outside a range. The
 * two-argument getString and getBoolean and the optional section getters return a fallback, null
 * or an empty set instead. getEnum, getDuration, getMaterial, getSound, getWorldName and
 * getPermission first read a strict string and then convert or check it.
 */
package vrx.nexcore.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.platform.SoundCompat;

/** Strongly typed read access to a loaded YAML file. */
public final class ConfigView {
    /**
     * The first character must be a letter or digit, followed by letters, digits, dots,
     * underscores, asterisks or hyphens. nexcore.admin.* passes, while .admin and nex core fail.
     */
    private static final Pattern PERMISSION_PATTERN = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._*\\-]*$");

    private final ConfigFile file;
    private final YamlConfiguration config;

    /**
     * Package-private, so views are created only within vrx.nexcore.config.
     */
    ConfigView(ConfigFile file, YamlConfiguration config) {
        this.file = file;
        this.config = config;
    }

    public boolean contains(String path) {
        return config.contains(path);
    }

    public String getString(String path) {
        if (!config.isString(path)) {
            throw typeError(path, "string");
        }
        return config.getString(path, "");
    }

    /**
     * Returns the fallback both for a missing key and for a non-string value, such as port: 5 read
     * here.
     */
    public String getString(String path, String fallback) {
        return config.isString(path) ? config.getString(path, fallback) : fallback;
    }

    public boolean getBoolean(String path) {
        if (!config.isBoolean(path)) {
            throw typeError(path, "boolean (true/false)");
        }
        return config.getBoolean(path);
    }

    public boolean getBoolean(String path, boolean fallback) {
        return config.isBoolean(path) ? config.getBoolean(path) : fallback;
    }

    /**
     * Bounds are inclusive: with 1 and 65535, a value of 0 fails with a message ending (got 0).
     */
    public int getInt(String path, int min, int max) {
        if (!config.isInt(path)) {
            throw typeError(path, "integer");
        }
        int value = config.getInt(path);
        if (value < min || value > max) {
            throw new ConfigException(location(path) + " must be between " + min + " and " + max + " (got " + value + ")");
        }
        return value;
    }

    public double getDouble(String path, double min, double max) {
        // Any Number is accepted, so an integer 5 in YAML reads as 5.0. NaN and infinities are
        // rejected along with out-of-range values.
        Object raw = config.get(path);
        if (!(raw instanceof Number number)) {
            throw typeError(path, "number");
        }
        double value = number.doubleValue();
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new ConfigException(location(path) + " must be between " + min + " and " + max
                    + " (got " + value + ")");
        }
        return value;
    }

    public <E extends Enum<E>> E getEnum(String path, Class<E> enumType) {
        // The value is trimmed, hyphens become underscores and it is uppercased before lookup, so
        // " my-value " becomes MY_VALUE. The error message shows this normalized form.
        String value = getString(path).trim().replace('-', '_').toUpperCase(Locale.ROOT);
        try {
            return Enum.valueOf(enumType, value);
        } catch (IllegalArgumentException exception) {
            throw new ConfigException(location(path) + " has invalid value '" + value + "' for "
                    + enumType.getSimpleName());
        }
    }

    public Duration getDuration(String path) {
        return DurationParser.parse(getString(path), location(path));
    }

    public Material getMaterial(String path) {
        Material material = Material.matchMaterial(getString(path));
        if (material == null) {
            throw new ConfigException(location(path) + " must be a valid Bukkit Material");
        }
        return material;
    }

    public Sound getSound(String path) {
        String value = getString(path).trim();
        // A null from SoundCompat.resolve is treated as an unknown sound.
        Sound sound = SoundCompat.resolve(value);
        if (sound == null) {
            throw new ConfigException(location(path) + " must be a valid Bukkit Sound (got '" + value + "')");
        }
        return sound;
    }

    /**
     * The name is trimmed and must not be empty. requireLoaded additionally demands that Bukkit
     * currently has a world by that name.
     */
    public String getWorldName(String path, boolean requireLoaded) {
        String world = getString(path).trim();
        if (world.isEmpty()) {
            throw new ConfigException(location(path) + " must not be empty");
        }
        if (requireLoaded && Bukkit.getWorld(world) == null) {
            throw new ConfigException(location(path) + " references unknown loaded world '" + world + "'");
        }
        return world;
    }

    public String getPermission(String path) {
        String permission = getString(path).trim();
        if (!PERMISSION_PATTERN.matcher(permission).matches()) {
            throw new ConfigException(location(path) + " must be a valid permission string (got '" + permission + "')");
        }
        return permission;
    }

    /**
     * Requires a YAML list and returns an immutable copy.
     */
    public List<String> getStringList(String path) {
        if (!config.isList(path)) {
            throw typeError(path, "list");
        }
        return List.copyOf(config.getStringList(path));
    }

    /**
     * Each element must be an Integer, so 1.5 or "3" fails the whole read. Each element is also
     * range-checked with inclusive bounds.
     */
    public List<Integer> getIntList(String path, int min, int max) {
        if (!config.isList(path)) {
            throw typeError(path, "list of integers");
        }
        ArrayList<Integer> values = new ArrayList<>();
        for (Object raw : config.getList(path, List.of())) {
            if (!(raw instanceof Integer value)) {
                throw typeError(path, "list of integers");
            }
            if (value < min || value > max) {
                throw new ConfigException(location(path) + " values must be between " + min + " and " + max
                        + " (got " + value + ")");
            }
            values.add(value);
        }
        return List.copyOf(values);
    }

    public ConfigurationSection getSection(String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            throw typeError(path, "section");
        }
        return section;
    }

    /**
     * Returns null instead of throwing when the section is absent or not a section.
     */
    public ConfigurationSection getOptionalSection(String path) {
        return config.getConfigurationSection(path);
    }

    /**
     * Returns direct child keys only (getKeys(false)). The set is empty when the path is absent or
     * not a section, and it cannot be modified.
     */
    public Set<String> getSectionKeys(String path) {
        ConfigurationSection section = config.getConfigurationSection(path);
        if (section == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(section.getKeys(false));
    }

    private ConfigException typeError(String path, String expected) {
        return new ConfigException(location(path) + " must be a " + expected);
    }

    private String location(String path) {
        return file.fileName() + ":" + path;
    }
}
