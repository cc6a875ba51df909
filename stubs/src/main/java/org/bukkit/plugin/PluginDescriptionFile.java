// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile: plugin.yml read with snakeyaml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of a plug-in's plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException exception) {
            throw new InvalidDescriptionException(exception, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new InvalidDescriptionException("plugin.yml needs name and main");
        }
        // The name is kept as written. Bukkit rejects names with characters other than letters,
        // digits, space, underscore, dot and hyphen, and turns spaces into underscores.
        this.name = String.valueOf(map.get("name"));
        // A missing version becomes the string "null" here. Bukkit rejects such a plugin.yml with
        // InvalidDescriptionException.
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        this.depend = strings(map.get("depend"));
        this.softDepend = strings(map.get("softdepend"));
        this.commands = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> raw) {
            raw.forEach((key, value) -> {
                Map<String, Object> entry = new LinkedHashMap<>();
                if (value instanceof Map<?, ?> fields) {
                    fields.forEach((field, fieldValue) -> entry.put(String.valueOf(field), fieldValue));
                }
                commands.put(String.valueOf(key), entry);
            });
        }
        this.permissions = new ArrayList<>();
        if (map.get("permissions") instanceof Map<?, ?> raw) {
            raw.forEach((key, value) -> permissions.add(permission(String.valueOf(key), value)));
        }
    }

    private static Permission permission(String node, Object value) {
        Map<?, ?> fields = value instanceof Map<?, ?> map ? map : Map.of();
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (fields.get("children") instanceof Map<?, ?> raw) {
            raw.forEach((child, granted) -> children.put(String.valueOf(child), !Boolean.FALSE.equals(granted)));
        } else {
            strings(fields.get("children")).forEach(child -> children.put(child, true));
        }
        PermissionDefault defaultValue = PermissionDefault.getByName(String.valueOf(fields.get("default")));
        Object description = fields.get("description");
        return new Permission(node, description == null ? null : String.valueOf(description),
                defaultValue == null ? Permission.DEFAULT_PERMISSION : defaultValue, children);
    }

    /**
     * A single value such as "depend: Vault" becomes the one-item list [Vault] here. Bukkit
     * rejects a depend or softdepend that is not a list.
     */
    private static List<String> strings(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            list.forEach(item -> out.add(String.valueOf(item)));
        } else if (raw != null) {
            out.add(String.valueOf(raw));
        }
        return List.copyOf(out);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name → its plugin.yml fields (description, usage, aliases, permission, permission-message). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
