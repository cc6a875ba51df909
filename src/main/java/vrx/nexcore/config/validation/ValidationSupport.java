/*
 * Shared checks that each validator calls for one config path at a time. No check throws to its
 * caller; each appends a message prefixed by loc to the errors list and returns. Required checks
 * report a missing key as a wrong type, and the optional variants return early when contains is
 * false. Several checks stop at the first bad element, so a single path yields at most one message
 * per check. The constant sets hold the allowed values for enum-style keys.
 */
package vrx.nexcore.config.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.DurationParser;
import vrx.nexcore.platform.SoundCompat;

final class ValidationSupport {

    /**
     * The first character must be a letter or digit, so "nexcore.admin" and "nexcore.*" match but
     * "*" or ".admin" do not.
     */
    static final Pattern PERMISSION = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._*\\-]*$");
    static final Set<String> STORAGE_TYPES = Set.of("sqlite", "mysql", "mariadb");
    static final Set<String> LANGUAGES = Set.of("de", "en", "es", "fr", "it", "pt", "nl", "pl", "ru", "tr", "ja", "zh");

    private ValidationSupport() {
    }

    /**
     * A value must be a quoted YAML string, so a bare 100.00 is rejected even though it is
     * numeric. BigDecimal then parses it exactly, and the bounds are inclusive.
     */
    static void decimalString(ConfigFile file, YamlConfiguration config, String path, double min, double max, List<String> errors) {
        if (!config.isString(path)) {
            errors.add(loc(file, path) + " must be a quoted decimal string, for example '100.00' (this avoids floating-point money parsing)");
            return;
        }
        try {
            BigDecimal value = new BigDecimal(String.valueOf(config.get(path)));
            BigDecimal minimum = BigDecimal.valueOf(min);
            BigDecimal maximum = BigDecimal.valueOf(max);
            if (value.compareTo(minimum) < 0 || value.compareTo(maximum) > 0) {
                errors.add(loc(file, path) + " must be between " + min + " and " + max);
            }
        } catch (NumberFormatException error) {
            errors.add(loc(file, path) + " must be a valid decimal number");
        }
    }

    static void string(ConfigFile file, YamlConfiguration config, String path, boolean allowEmpty, List<String> errors) {
        if (!config.isString(path)) {
            errors.add(loc(file, path) + " must be a string");
            return;
        }
        // Blank includes whitespace-only text, so "   " fails when allowEmpty is false.
        if (!allowEmpty && config.getString(path, "").isBlank()) {
            errors.add(loc(file, path) + " must not be empty");
        }
    }

    static void bool(ConfigFile file, YamlConfiguration config, String path, List<String> errors) {
        if (!config.isBoolean(path)) {
            errors.add(loc(file, path) + " must be true or false");
        }
    }

    /**
     * Both bounds are inclusive; with 0..200, the values 0 and 200 pass and 201 yields "(got
     * 201)".
     */
    static void integer(ConfigFile file, YamlConfiguration config, String path, int min, int max, List<String> errors) {
        if (!config.isInt(path)) {
            errors.add(loc(file, path) + " must be an integer");
            return;
        }
        int value = config.getInt(path);
        if (value < min || value > max) {
            errors.add(loc(file, path) + " must be between " + min + " and " + max + " (got " + value + ")");
        }
    }

    static void integerList(ConfigFile file, YamlConfiguration config, String path, int min, int max, List<String> errors) {
        if (!config.isList(path)) {
            errors.add(loc(file, path) + " must be a list of integers");
            return;
        }
        // Stops at the first non-integer or out-of-range element, so a list with several bad
        // entries produces one message.
        for (Object value : config.getList(path, List.of())) {
            if (!(value instanceof Integer integer)) {
                errors.add(loc(file, path) + " must contain only integers");
                return;
            }
            if (integer < min || integer > max) {
                errors.add(loc(file, path) + " values must be between " + min + " and " + max);
                return;
            }
        }
    }

    static void stringList(ConfigFile file, YamlConfiguration config, String path, List<String> errors) {
        if (!config.isList(path)) {
            errors.add(loc(file, path) + " must be a list of strings");
            return;
        }
        for (Object value : config.getList(path, List.of())) {
            if (!(value instanceof String)) {
                errors.add(loc(file, path) + " must contain only strings");
                return;
            }
        }
    }

    /**
     * Unlike decimalString, this accepts any YAML number, integers included. Double.isFinite
     * rejects NaN and infinities, which would otherwise slip past the range comparison.
     */
    static void decimal(ConfigFile file, YamlConfiguration config, String path, double min, double max, List<String> errors) {
        Object rawValue = config.get(path);
        if (!(rawValue instanceof Number number)) {
            errors.add(loc(file, path) + " must be a number");
            return;
        }
        double value = number.doubleValue();
        if (!Double.isFinite(value) || value < min || value > max) {
            errors.add(loc(file, path) + " must be between " + min + " and " + max + " (got " + value + ")");
        }
    }

    static void enumString(ConfigFile file, YamlConfiguration config, String path, Set<String> allowed, List<String> errors) {
        if (!config.isString(path)) {
            errors.add(loc(file, path) + " must be one of " + allowed);
            return;
        }
        // The value is lowercased with Locale.ROOT before the lookup, so allowed sets must hold
        // lowercase entries, and the message echoes the lowercased value.
        String value = config.getString(path, "").toLowerCase(java.util.Locale.ROOT);
        if (!allowed.contains(value)) {
            errors.add(loc(file, path) + " must be one of " + allowed + " (got '" + value + "')");
        }
    }

    static void duration(ConfigFile file, YamlConfiguration config, String path, List<String> errors) {
        if (!config.isString(path)) {
            errors.add(loc(file, path) + " must be a duration string");
            return;
        }
        try {
            // The parsed result is discarded; only the exception matters. Its message is recorded
            // as-is, so the wording of the error comes from DurationParser, which is given loc as
            // its label.
            DurationParser.parse(config.getString(path), loc(file, path));
        } catch (RuntimeException exception) {
            errors.add(exception.getMessage());
        }
    }

    static void optionalDuration(ConfigFile file, YamlConfiguration config, String path, List<String> errors) {
        if (config.contains(path)) {
            duration(file, config, path, errors);
        }
    }

    static void optionalDouble(ConfigFile file, YamlConfiguration config, String path, double min, double max, List<String> errors) {
        if (config.contains(path)) {
            decimal(file, config, path, min, max, errors);
        }
    }

    static void optionalMaterial(ConfigFile file, YamlConfiguration config, String path, List<String> errors) {
        if (!config.contains(path)) {
            return;
        }
        // A present value that is not a string, such as a number, is reported with the same
        // message as an unknown material name.
        if (!config.isString(path) || Material.matchMaterial(config.getString(path, "")) == null) {
            errors.add(loc(file, path) + " must be a valid Bukkit Material");
        }
    }

    static void optionalSound(ConfigFile file, YamlConfiguration config, String path, List<String> errors) {
        if (!config.contains(path)) {
            return;
        }
        if (!config.isString(path)) {
            errors.add(loc(file, path) + " must be a valid Bukkit Sound");
            return;
        }
        // Name resolution is left to SoundCompat; a null result is taken as an unknown sound.
        if (SoundCompat.resolve(config.getString(path, "")) == null) {
            errors.add(loc(file, path) + " must be a valid Bukkit Sound");
        }
    }

    static void optionalWorld(ConfigFile file, YamlConfiguration config, String path, List<String> errors) {
        if (!config.contains(path)) {
            return;
        }
        if (!config.isString(path)) {
            errors.add(loc(file, path) + " must be a world name string");
            return;
        }
        // A blank name is allowed and is not looked up. Any other name must be a world that Bukkit
        // has loaded when validation runs.
        String value = config.getString(path, "").trim();
        if (!value.isEmpty() && Bukkit.getWorld(value) == null) {
            errors.add(loc(file, path) + " references unknown loaded world '" + value + "'");
        }
    }

    static void optionalPermission(ConfigFile file, YamlConfiguration config, String path, List<String> errors) {
        if (!config.contains(path)) {
            return;
        }
        if (!config.isString(path) || !PERMISSION.matcher(config.getString(path, "")).matches()) {
            errors.add(loc(file, path) + " must be a valid permission string");
        }
    }

    /**
     * Produces the prefix used by every message, for example the file name, a colon, then
     * modules.rules.gui.size.
     */
    static String loc(ConfigFile file, String path) {
        return file.fileName() + ":" + path;
    }
}
