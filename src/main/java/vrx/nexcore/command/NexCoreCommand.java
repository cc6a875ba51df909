/*
 * Handles the /nexcore root command and its tab completion. onCommand lower-cases the first
 * argument and rejects names not in SUBCOMMANDS. It then forwards to the shared
 * PermissionsCommand, a module (analytics or cooldowns), the migration or preset service, or a GUI
 * controller, each behind its own permission node. Anything left falls through to a switch guarded
 * by nexcore.core.<name>. onTabComplete mirrors that routing and hides names the sender may not
 * use via hasSubcommandPermission, which sendHelp also uses; all replies go out by message key
 * through the plugin's MessageService.
 */
package vrx.nexcore.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import vrx.nexcore.main;
import vrx.nexcore.migration.essentials.EssentialsMigrationService;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.module.analytics.AnalyticsModule;
import vrx.nexcore.module.cooldowns.CooldownsModule;
import vrx.nexcore.permission.PermissionsCommand;
import vrx.nexcore.preset.NexCorePreset;
import vrx.nexcore.preset.PresetService;
import vrx.nexcore.service.DoctorService;
import vrx.nexcore.service.MessageService;

public final class NexCoreCommand implements CommandExecutor, TabCompleter {

    /**
     * The order here sets the order of tab suggestions and help entries. Every name must also be
     * handled in onCommand, by an early branch or a switch case, or the switch default throws
     * IllegalStateException.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help",
            "version",
            "reload",
            "status",
            "doctor",
            "debug",
            "modules",
            "module",
            "stats",
            "cooldown",
            "migrate",
            "setup",
            "preset",
            "config",
            "permissions",
            "perms",
            "user"
    );

    private final main plugin;
    private final EssentialsMigrationService migrationService;
    private final PresetService presetService;
    private final PermissionsCommand permissionsCommand;

    public NexCoreCommand(main plugin, PermissionsCommand permissionsCommand) {
        this.plugin = plugin;
        this.permissionsCommand = permissionsCommand;
        // The migration and preset services are built once per command instance and reused across
        // invocations.
        this.migrationService = new EssentialsMigrationService(plugin);
        this.presetService = new PresetService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /nexcore shows the version overview instead of help, and needs no permission.
        if (args.length == 0) {
            sendOverview(sender);
            return true;
        }

        // Locale.ROOT keeps lower-casing independent of the server locale, so e.g. RELOAD matches
        // reload everywhere.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (!SUBCOMMANDS.contains(subcommand)) {
            messages().send(sender, "unknown-subcommand");
            return true;
        }

        // Forwarded arguments drop the leading subcommand: /nexcore perms group list reaches
        // PermissionsCommand as [group, list].
        if (subcommand.equals("permissions") || subcommand.equals("perms")) {
            return permissionsCommand.onCommand(sender, command, label, Arrays.copyOfRange(args, 1, args.length));
        }
        // user stays as the first argument, only normalised to lower case: /nexcore USER Steve
        // becomes [user, Steve], the same shape /nexperm user Steve passes.
        if (subcommand.equals("user")) {
            String[] delegated = new String[args.length];
            delegated[0] = "user";
            if (args.length > 1) {
                System.arraycopy(args, 1, delegated, 1, args.length - 1);
            }
            return permissionsCommand.onCommand(sender, command, label, delegated);
        }
        // From here to the switch, each branch returns before the generic nexcore.core.<name>
        // check, so these subcommands depend only on their own nodes.
        if (subcommand.equals("module")) {
            handleModuleCommand(sender, args);
            return true;
        }
        if (subcommand.equals("stats")) {
            handleStatsCommand(sender, args);
            return true;
        }
        if (subcommand.equals("cooldown")) {
            handleCooldownCommand(sender, args);
            return true;
        }
        if (subcommand.equals("migrate")) {
            handleMigrationCommand(sender, args);
            return true;
        }
        if (subcommand.equals("setup")) {
            if (!sender.hasPermission("nexcore.setup.use")) {
                messages().send(sender, "no-permission");
                return true;
            }
            // Permission is checked before sender type, so a console without the node gets
            // no-permission rather than player-only.
            if (!(sender instanceof Player player)) {
                messages().send(sender, "player-only");
                return true;
            }
            plugin.getSetupWizardController().open(player);
            return true;
        }
        if (subcommand.equals("preset")) {
            handlePresetCommand(sender, args);
            return true;
        }
        if (subcommand.equals("config")) {
            if (!sender.hasPermission("nexcore.configeditor.use")) {
                messages().send(sender, "no-permission");
                return true;
            }
            if (!(sender instanceof Player player)) {
                messages().send(sender, "player-only");
                return true;
            }
            plugin.getConfigEditorController().open(player);
            return true;
        }

        // Only help, version, reload, status, doctor, debug and modules reach this point; each
        // needs nexcore.core.<name>, e.g. nexcore.core.reload.
        if (!hasPermission(sender, subcommand)) {
            messages().send(sender, "no-permission");
            return true;
        }

        switch (subcommand) {
            case "help" -> sendHelp(sender);
            case "version" -> messages().send(sender, "version", Map.of("version", plugin.getDescription().getVersion()));
            // The boolean from reloadNexCore picks the success or failure message.
            case "reload" -> messages().send(sender, plugin.reloadNexCore() ? "reload-success" : "reload-failed");
            case "status" -> sendStatus(sender);
            case "doctor" -> {
                // Players get the health-center GUI; other senders, such as the console, have
                // DoctorService run against them instead.
                if (sender instanceof Player player) {
                    plugin.getHealthCenterController().open(player);
                } else {
                    new DoctorService(plugin).run(sender);
                }
            }
            // Only reports whether debug mode is on, in the sender's language; nothing here
            // toggles it.
            case "debug" -> messages().send(sender, "debug-status", Map.of("status", stateWord(sender, plugin.getDebugManager().isEnabled())));
            case "modules" -> sendModules(sender);
            // Reached only if a name is added to SUBCOMMANDS without a matching branch or case.
            default -> throw new IllegalStateException("Unhandled subcommand: " + subcommand);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes to subcommand prefixes the sender may use, in SUBCOMMANDS
        // order; e.g. re with nexcore.core.reload yields [reload].
        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            for (String subcommand : SUBCOMMANDS) {
                if (subcommand.startsWith(input) && hasSubcommandPermission(sender, subcommand)) {
                    matches.add(subcommand);
                }
            }
            return matches;
        }
        // Arguments are reshaped exactly as onCommand does, so forwarded completion sees the same
        // input as forwarded execution.
        if (args[0].equalsIgnoreCase("permissions") || args[0].equalsIgnoreCase("perms")) {
            String[] delegated = Arrays.copyOfRange(args, 1, args.length);
            return permissionsCommand.onTabComplete(sender, command, alias, delegated);
        }
        if (args[0].equalsIgnoreCase("user")) {
            String[] delegated = new String[args.length];
            delegated[0] = "user";
            if (args.length > 1) {
                System.arraycopy(args, 1, delegated, 1, args.length - 1);
            }
            return permissionsCommand.onTabComplete(sender, command, alias, delegated);
        }
        // Only the second argument is completed, and only while the analytics module is present
        // and enabled.
        if (args[0].equalsIgnoreCase("stats")) {
            AnalyticsModule analytics = analyticsModule();
            return analytics != null && analytics.isEnabled() && args.length == 2
                    ? analytics.coreTabComplete(sender, args[1])
                    : List.of();
        }
        if (args[0].equalsIgnoreCase("cooldown")) {
            CooldownsModule cooldowns = cooldownsModule();
            // The cooldowns module receives the full array with cooldown at index 0, the same
            // array handleCooldownCommand passes to handleAdmin.
            return cooldowns != null && cooldowns.isEnabled() ? cooldowns.tabComplete(sender, args) : List.of();
        }
        if (args[0].equalsIgnoreCase("migrate")) {
            if (!sender.hasPermission("nexcore.migration.essentials")) {
                return List.of();
            }
            if (args.length == 2) {
                // Prefix match: ess suggests essentials, while x suggests nothing.
                return "essentials".startsWith(args[1].toLowerCase(Locale.ROOT)) ? List.of("essentials") : List.of();
            }
            // The mode is only suggested after the literal essentials, matching what
            // handleMigrationCommand accepts.
            if (args.length == 3 && args[1].equalsIgnoreCase("essentials")) {
                String input = args[2].toLowerCase(Locale.ROOT);
                return List.of("dry-run", "run").stream()
                        .filter(value -> value.startsWith(input))
                        .toList();
            }
            return List.of();
        }
        if (args[0].equalsIgnoreCase("preset")) {
            if (!sender.hasPermission("nexcore.presets.use")) {
                return List.of();
            }
            if (args.length == 2) {
                String input = args[1].toLowerCase(Locale.ROOT);
                // Preset ids are sorted alphabetically, independent of the enum's declaration
                // order.
                return Arrays.stream(NexCorePreset.values())
                        .map(NexCorePreset::id)
                        .filter(id -> id.startsWith(input))
                        .sorted()
                        .toList();
            }
            if (args.length == 3) {
                String input = args[2].toLowerCase(Locale.ROOT);
                List<String> actions = new ArrayList<>();
                // preview is offered to anyone holding nexcore.presets.use, while apply and exact
                // also need nexcore.presets.apply, matching handlePresetCommand.
                if ("preview".startsWith(input)) {
                    actions.add("preview");
                }
                if (sender.hasPermission("nexcore.presets.apply") && "apply".startsWith(input)) {
                    actions.add("apply");
                }
                if (sender.hasPermission("nexcore.presets.apply") && "exact".startsWith(input)) {
                    actions.add("exact");
                }
                return actions;
            }
            return List.of();
        }
        if (!args[0].equalsIgnoreCase("module")) {
            return List.of();
        }
        // Module ids are offered only to senders who can switch modules in at least one direction.
        if (args.length == 2 && (sender.hasPermission("nexcore.module.on") || sender.hasPermission("nexcore.module.off"))) {
            String input = args[1].toLowerCase(Locale.ROOT);
            return plugin.getModuleManager().getModules().stream()
                    .map(NexCoreModule::getId)
                    .filter(id -> id.startsWith(input))
                    .sorted()
                    .toList();
        }
        if (args.length == 3) {
            String input = args[2].toLowerCase(Locale.ROOT);
            List<String> actions = new ArrayList<>();
            // Each action appears only if the sender holds its matching node, nexcore.module.on or
            // nexcore.module.off.
            if (sender.hasPermission("nexcore.module.on") && "on".startsWith(input)) {
                actions.add("on");
            }
            if (sender.hasPermission("nexcore.module.off") && "off".startsWith(input)) {
                actions.add("off");
            }
            return actions;
        }
        return List.of();
    }

    /**
     * Accepts /nexcore preset <id> [preview|apply|exact]; with no action the preset is only
     * previewed. A preview is always computed first, and its counts are both shown to the user and
     * used to skip applying when nothing would change.
     */
    private void handlePresetCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.presets.use")) {
            messages().send(sender, "no-permission");
            return;
        }
        // A fourth argument is treated as misuse rather than ignored.
        if (args.length < 2 || args.length > 3) {
            messages().send(sender, "presets.usage");
            return;
        }

        NexCorePreset preset = NexCorePreset.byId(args[1]);
        if (preset == null) {
            messages().send(sender, "presets.unknown", Map.of("preset", args[1]));
            return;
        }

        String action = args.length == 3 ? args[2].toLowerCase(Locale.ROOT) : "preview";
        if (!action.equals("preview") && !action.equals("apply") && !action.equals("exact")) {
            messages().send(sender, "presets.usage");
            return;
        }

        // Only exact selects EXACT; preview and apply both use ADDITIVE, so a plain preview shows
        // what apply would do, not what exact would do.
        PresetService.ApplyMode mode = action.equals("exact")
                ? PresetService.ApplyMode.EXACT
                : PresetService.ApplyMode.ADDITIVE;
        PresetService.Preview preview = presetService.preview(preset, mode);

        if (action.equals("preview")) {
            messages().send(sender, "presets.preview", Map.of(
                    "preset", preset.displayName(),
                    "enable", preview.enableCount(),
                    "disable", preview.disableCount(),
                    "defaults", preview.missingDefaultCount(),
                    "changes", preview.totalChanges()
            ));
            // The storage warning appears only for the network preset and only on preview, not
            // when applying.
            if (preset == NexCorePreset.NETWORK && preview.networkStorageWarning()) {
                messages().send(sender, "presets.network-warning");
            }
            return;
        }

        // The apply node is checked after the preview branch, so users holding only
        // nexcore.presets.use can still preview.
        if (!sender.hasPermission("nexcore.presets.apply")) {
            messages().send(sender, "no-permission");
            return;
        }
        // Zero planned changes stops before apply is called, so e.g. re-running an already applied
        // preset reports no-changes.
        if (preview.totalChanges() == 0) {
            messages().send(sender, "presets.no-changes", Map.of("preset", preset.displayName()));
            return;
        }

        boolean success = presetService.apply(preset, mode);
        // The reported change count comes from the preview taken before applying, not from apply
        // itself; mode shows as exact or safe.
        messages().send(sender, success ? "presets.applied" : "presets.failed", Map.of(
                "preset", preset.displayName(),
                "changes", preview.totalChanges(),
                "mode", action.equals("exact") ? "exact" : "safe"
        ));
    }

    /**
     * Expects exactly /nexcore module <id> <on|off>; any other argument count shows usage.
     */
    private void handleModuleCommand(CommandSender sender, String[] args) {
        if (args.length != 3) {
            messages().send(sender, "module-usage");
            return;
        }

        String moduleId = args[1].toLowerCase(Locale.ROOT);
        String action = args[2].toLowerCase(Locale.ROOT);
        // Validating the action first limits the derived node to nexcore.module.on or
        // nexcore.module.off.
        if (!action.equals("on") && !action.equals("off")) {
            messages().send(sender, "module-action-unknown");
            return;
        }

        String permission = "nexcore.module." + action;
        if (!sender.hasPermission(permission)) {
            messages().send(sender, "no-permission");
            return;
        }

        // The module is resolved before toggling so its display name is available for the reply
        // and an unknown id is reported without calling enable or disable.
        NexCoreModule module = plugin.getModuleManager().getModule(moduleId).orElse(null);
        if (module == null) {
            messages().send(sender, "module-unknown", Map.of("module", moduleId));
            return;
        }

        try {
            if (action.equals("on")) {
                // A false result from enableModule or disableModule is reported as the module
                // already being in that state.
                boolean changed = plugin.getModuleManager().enableModule(moduleId);
                messages().send(sender, changed ? "module-enabled" : "module-already-enabled", Map.of("module", module.getDisplayName()));
            } else {
                boolean changed = plugin.getModuleManager().disableModule(moduleId);
                messages().send(sender, changed ? "module-disabled" : "module-already-disabled", Map.of("module", module.getDisplayName()));
            }
        } catch (IllegalStateException exception) {
            messages().send(sender, "module-error", Map.of("error", exception.getMessage()));
        }
    }

    /**
     * A missing or disabled analytics module yields analytics.disabled; otherwise the module gets
     * the untouched argument array, and this method checks no permission itself.
     */
    private void handleStatsCommand(CommandSender sender, String[] args) {
        AnalyticsModule analytics = analyticsModule();
        if (analytics == null || !analytics.isEnabled()) {
            messages().send(sender, "analytics.disabled");
            return;
        }
        analytics.handleCoreStats(sender, args);
    }

    /**
     * Returns null when no module with id analytics is registered or it is not an AnalyticsModule,
     * so callers must null-check.
     */
    private AnalyticsModule analyticsModule() {
        return plugin.getModuleManager().getModule("analytics")
                .filter(AnalyticsModule.class::isInstance)
                .map(AnalyticsModule.class::cast)
                .orElse(null);
    }

    private void handleCooldownCommand(CommandSender sender, String[] args) {
        CooldownsModule cooldowns = cooldownsModule();
        if (cooldowns == null || !cooldowns.isEnabled()) {
            messages().send(sender, "cooldowns.disabled");
            return;
        }
        cooldowns.handleAdmin(sender, args);
    }

    /**
     * Accepts /nexcore migrate essentials [dry-run|run]; omitting the mode defaults to dry-run,
     * and arguments after the third are ignored.
     */
    private void handleMigrationCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("nexcore.migration.essentials")) {
            messages().send(sender, "no-permission");
            return;
        }
        if (args.length < 2 || !args[1].equalsIgnoreCase("essentials")) {
            messages().send(sender, "migration.essentials-usage");
            return;
        }

        String mode = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "dry-run";
        if (!mode.equals("dry-run") && !mode.equals("run")) {
            messages().send(sender, "migration.essentials-usage");
            return;
        }

        // The flag passed to start is true for dry-run and false for run.
        migrationService.start(sender, mode.equals("dry-run"));
    }

    /**
     * Same lookup as analyticsModule, for the cooldowns id and the CooldownsModule type.
     */
    private CooldownsModule cooldownsModule() {
        return plugin.getModuleManager().getModule("cooldowns")
                .filter(CooldownsModule.class::isInstance)
                .map(CooldownsModule.class::cast)
                .orElse(null);
    }

    private void sendOverview(CommandSender sender) {
        messages().send(sender, "overview-title", Map.of("version", plugin.getDescription().getVersion()));
        messages().send(sender, "overview-help");
    }

    /**
     * Lists only subcommands the sender may use, in SUBCOMMANDS order; module alone gets an
     * argument synopsis, the rest show as /nexcore <name>.
     */
    private void sendHelp(CommandSender sender) {
        messages().send(sender, "help-title");
        for (String subcommand : SUBCOMMANDS) {
            if (!hasSubcommandPermission(sender, subcommand)) {
                continue;
            }
            String command = subcommand.equals("module") ? "/nexcore module <name> <on|off>" : "/nexcore " + subcommand;
            messages().send(sender, "help-entry", Map.of("command", command));
        }
    }

    /**
     * Modules are listed sorted by id, and each state word is resolved in the sender's language
     * before it goes into the entry.
     */
    private void sendModules(CommandSender sender) {
        int enabled = plugin.getModuleManager().getEnabledModuleCount();
        int total = plugin.getModuleManager().getModules().size();
        messages().send(sender, "modules-title", Map.of("enabled", enabled, "total", total));
        plugin.getModuleManager().getModules().stream()
                .sorted(Comparator.comparing(NexCoreModule::getId))
                .forEach(module -> messages().send(sender, "modules-entry", Map.of(
                        "state", raw(sender, module.isEnabled() ? "state-on" : "state-off"),
                        "id", module.getId(),
                        "display", module.getDisplayName()
                )));
    }

    /**
     * Reports platform name, configured storage type, live database connection state, and enabled
     * versus total module count.
     */
    private void sendStatus(CommandSender sender) {
        messages().send(sender, "status-platform", Map.of("platform", plugin.getPlatformService().getName()));
        messages().send(sender, "status-storage", Map.of("storage", plugin.getDatabaseManager().getConfiguredStorageType()));
        messages().send(sender, "status-database", Map.of("status", stateWord(sender, plugin.getDatabaseManager().isConnected())));
        messages().send(sender, "status-modules", Map.of(
                "enabled", plugin.getModuleManager().getEnabledModuleCount(),
                "total", plugin.getModuleManager().getModules().size()
        ));
    }

    /**
     * Maps a subcommand to the node that gates it in help and tab completion. permissions, perms
     * and user share nexcore.permissions.use, module accepts either toggle node, and names without
     * a dedicated node fall back to nexcore.core.<name>.
     */
    private boolean hasSubcommandPermission(CommandSender sender, String subcommand) {
        if (subcommand.equals("permissions") || subcommand.equals("perms") || subcommand.equals("user")) {
            return sender.hasPermission("nexcore.permissions.use");
        }
        if (subcommand.equals("module")) {
            return sender.hasPermission("nexcore.module.on") || sender.hasPermission("nexcore.module.off");
        }
        if (subcommand.equals("stats")) {
            return sender.hasPermission("nexcore.analytics.view");
        }
        if (subcommand.equals("cooldown")) {
            return sender.hasPermission("nexcore.cooldowns.admin");
        }
        if (subcommand.equals("migrate")) {
            return sender.hasPermission("nexcore.migration.essentials");
        }
        if (subcommand.equals("setup")) {
            return sender.hasPermission("nexcore.setup.use");
        }
        if (subcommand.equals("preset")) {
            return sender.hasPermission("nexcore.presets.use");
        }
        if (subcommand.equals("config")) {
            return sender.hasPermission("nexcore.configeditor.use");
        }
        return hasPermission(sender, subcommand);
    }

    private boolean hasPermission(CommandSender sender, String subcommand) {
        return sender.hasPermission("nexcore.core." + subcommand);
    }

    /**
     * Localized enabled or disabled word, for insertion into other messages.
     */
    private String stateWord(CommandSender sender, boolean value) {
        return raw(sender, value ? "state-enabled" : "state-disabled");
    }

    /**
     * Players get text in their own language; console and other senders get the lookup without a
     * language.
     */
    private String raw(CommandSender sender, String key) {
        if (sender instanceof Player player) {
            return messages().getRawText(messages().getPlayerLanguage(player), key);
        }
        return messages().getRawText(key);
    }

    /**
     * Fetched from the plugin on each call rather than kept in a field.
     */
    private MessageService messages() {
        return plugin.getMessageService();
    }
}
