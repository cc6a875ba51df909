// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfiguration: YAML parsed and dumped by snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A YAML file: maps become sections; saving writes the header as comments, then the tree in block style. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @Override
    public boolean copiesDefaults() {
        return options.copyDefaults();
    }

    @Override
    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setWidth(Integer.MAX_VALUE);
        String body = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dumper), dumper)
                .dump(toPlain(this));
        if ("{}\n".equals(body)) {
            body = "";
        }
        StringBuilder text = new StringBuilder();
        if (!options.header().isEmpty()) {
            for (String line : options.header().split("\n", -1)) {
                text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            text.append('\n');
        }
        return text.append(body).toString();
    }

    private static Map<String, Object> toPlain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((key, value) ->
                out.put(key, value instanceof ConfigurationSection child ? toPlain(child) : value));
        return out;
    }

    /** Replaces the contents with the parsed text; throws when it is not YAML or its top level is not a map. */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            LoaderOptions loader = new LoaderOptions();
            loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
            loader.setCodePointLimit(Integer.MAX_VALUE);
            loaded = new Yaml(new SafeConstructor(loader)).load(contents);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage(), exception);
        } catch (ClassCastException exception) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        // Unlike Bukkit, comments in the text, including a header, are not read into
        // options().header(), so saving this configuration back writes none of them.
        map.clear();
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> values)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** Loads a file; like Bukkit, a missing file gives an empty configuration and a broken one is logged and empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // Bukkit ignores a missing file.
        } catch (IOException | InvalidConfigurationException exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }
}
