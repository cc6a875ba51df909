package vrx.nexcore.webpanel.console;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.main;

/** Runs web-panel console commands as the server console, applying the blocked and critical lists of settings.yml web-panel.console. */
public final class ConsoleCommandService {
    private final main plugin;
    private final ConsoleService console;
    private final ConsoleTabCompletionAdapter completions;

    public ConsoleCommandService(main plugin, ConsoleService console) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.console = Objects.requireNonNull(console, "console");
        CommandMap commandMap = findCommandMap();
        this.completions = input -> {
            List<String> found = commandMap == null ? null : commandMap.tabComplete(Bukkit.getConsoleSender(), input);
            return found == null ? List.of() : List.copyOf(found);
        };
    }

    /** Current policy; read on every call so a reload applies at once. */
    public Policy policy() {
        ConfigView settings = plugin.getConfigService().view(ConfigFile.SETTINGS);
        return new Policy(roots(settings, "web-panel.console.critical-commands"), roots(settings, "web-panel.console.blocked-commands"));
    }

    /** Dispatches the command on the main thread; throws with a reason when the policy refuses it or no such command exists. */
    public String execute(String command, String actorName, boolean criticalApproved) {
        String line = stripSlash(Objects.requireNonNullElse(command, ""));
        if (line.isEmpty()) {
            throw new IllegalArgumentException("The console command is empty.");
        }
        String actor = Objects.requireNonNullElse(actorName, "Web Panel");
        String root = line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        Policy policy = policy();
        if (Policy.matches(policy.blockedCommands(), root)) {
            console.recordCommand(actor, line, false);
            throw new IllegalStateException("/" + root + " is blocked for the web panel console.");
        }
        if (!criticalApproved && Policy.matches(policy.criticalCommands(), root)) {
            throw new IllegalStateException("/" + root + " is a critical command and must be confirmed.");
        }
        plugin.getLogger().info(actor + " issued a console command from the web panel: /" + line);
        boolean known;
        try {
            known = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
        } catch (RuntimeException exception) {
            console.recordCommand(actor, line, false);
            throw exception;
        }
        console.recordCommand(actor, line, known);
        if (!known) {
            throw new IllegalArgumentException("Unknown command: /" + root);
        }
        return "EXECUTED:" + line;
    }

    /** Tab completions for a partly typed console line, with or without the leading slash. */
    public List<String> suggestions(String input) {
        return completions.complete(stripSlash(Objects.requireNonNullElse(input, "")));
    }

    private static List<String> roots(ConfigView settings, String path) {
        if (!settings.contains(path)) {
            return List.of();
        }
        return settings.getStringList(path).stream()
                .map(value -> stripSlash(value).toLowerCase(Locale.ROOT))
                .filter(value -> !value.isEmpty())
                .distinct()
                .toList();
    }

    private static String stripSlash(String value) {
        String trimmed = value.trim();
        return trimmed.startsWith("/") ? trimmed.substring(1).trim() : trimmed;
    }

    private CommandMap findCommandMap() {
        Object server = Bukkit.getServer();
        for (Class<?> type = server.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("commandMap");
                field.setAccessible(true);
                if (field.get(server) instanceof CommandMap map) {
                    return map;
                }
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException exception) {
                break;
            }
        }
        plugin.getLogger().warning("Could not reach the server command map; web panel console suggestions are off.");
        return null;
    }

    /** Command roots that need a confirmed request (critical) or are never run (blocked). */
    public record Policy(List<String> criticalCommands, List<String> blockedCommands) {
        /** A listed root matches itself and, when listed without a namespace, any namespaced form of it. */
        static boolean matches(List<String> listed, String root) {
            int colon = root.indexOf(':');
            String plain = colon >= 0 ? root.substring(colon + 1) : root;
            return listed.contains(root) || listed.contains(plain);
        }
    }
}
