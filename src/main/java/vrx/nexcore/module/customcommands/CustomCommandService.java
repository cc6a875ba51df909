/*
 * Turns the commands defined in custom-commands.yml into live server commands and carries out
 * their actions. register creates one Executor per definition through a DynamicCommandRegistry and
 * keeps the returned handles so that unregisterAll can remove them; reload parses the file before
 * unregistering anything. When a command runs, execute checks permission, sender type, argument
 * count and cooldown in that order. It then fills the placeholders and runs each action, with run
 * and runForPlayer choosing the behaviour by action type. The definitions map is replaced whole,
 * and changes to registration are synchronized.
 */
package vrx.nexcore.module.customcommands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.api.MenuProvider;
import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.command.framework.SuggestionService;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.module.economy.MoneyMath;
import vrx.nexcore.platform.SoundCompat;
import vrx.nexcore.service.MessageService;
import vrx.nexcore.service.cooldown.CooldownService;

/** Registers the commands of custom-commands.yml and runs their checks and actions. */
public final class CustomCommandService {
    private final JavaPlugin plugin;
    private final ConfigService configs;
    private final DatabaseManager database;
    private final MessageService messages;
    /**
     * Handles of the commands currently registered; they are only changed inside synchronized
     * methods.
     */
    private final List<DynamicCommandRegistry.RegisteredCommand> registered = new ArrayList<>();
    /**
     * Kept in memory for the life of this service; reload does not replace it, so running
     * cooldowns carry over a reload.
     */
    private final CustomCommandCooldowns cooldowns = new CustomCommandCooldowns();
    /**
     * Never changed in place, only replaced, so a reader of definitions() sees either the old set
     * or the new one.
     */
    private volatile Map<String, CustomCommandDefinition> definitions = Map.of();

    public CustomCommandService(JavaPlugin plugin, ConfigService configs, DatabaseManager database, MessageService messages) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.configs = Objects.requireNonNull(configs, "configs");
        this.database = Objects.requireNonNull(database, "database");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    public void registerAll() {
        // Parses the file and registers its commands without removing anything registered before.
        register(CustomCommandSettings.load(configs));
    }

    public synchronized void unregisterAll() {
        for (DynamicCommandRegistry.RegisteredCommand command : registered) command.unregister();
        registered.clear();
        // Emptied here so that definitions() lists nothing between unregistering and registering
        // again.
        definitions = Map.of();
    }

    /** Loads the file's commands first, so a broken file keeps the running ones. */
    public void reload() {
        CustomCommandSettings settings = CustomCommandSettings.load(configs);
        unregisterAll();
        register(settings);
    }

    public Collection<CustomCommandDefinition> definitions() {
        // A view of whichever map is current when this is called.
        return definitions.values();
    }

    private synchronized void register(CustomCommandSettings settings) {
        DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);
        for (CustomCommandDefinition definition : settings.commands().values()) {
            registered.add(registry.register(definition.name(), definition.aliases(), "NexCore custom command.", definition.usage(),
                    new Executor(definition)));
        }
        // Published only after every command in the file is registered.
        definitions = settings.commands();
        plugin.getLogger().info("Registered " + definitions.size() + " custom command(s).");
    }

    private void execute(CustomCommandDefinition definition, CommandSender sender, String[] args) {
        // A blank permission lets anyone run the command.
        if (!definition.permission().isBlank() && !sender.hasPermission(definition.permission())) {
            messages.send(sender, "no-permission");
            return;
        }
        Player player = sender instanceof Player online ? online : null;
        // A non-player is refused when the command is player-only or console use is off; the
        // console passes only when playerOnly is false and consoleAllowed is true.
        if (player == null && (definition.playerOnly() || !definition.consoleAllowed())) {
            messages.send(sender, "custom-commands.player-only");
            return;
        }
        if (!definition.acceptsArguments(args.length)) {
            messages.send(sender, "custom-commands.usage", Map.of("usage", definition.usage()));
            return;
        }
        // Only players with a non-zero cooldown are checked. acquire both tests and starts the
        // cooldown, so a call that passes starts the next wait before any action runs.
        if (player != null && !definition.cooldown().isZero()) {
            long remaining = cooldowns.acquire(player.getUniqueId(), definition.name(), definition.cooldown(), System.currentTimeMillis());
            if (remaining > 0L) {
                messages.send(player, "custom-commands.cooldown", Map.of("remaining", CooldownService.formatDuration(remaining)));
                return;
            }
        }
        // Placeholders are filled for each action on its own. A failing action is logged and the
        // actions after it still run.
        for (CustomAction action : definition.actions()) {
            try {
                run(definition, action, sender, player, replace(action.payload(), sender, args));
            } catch (RuntimeException error) {
                plugin.getLogger().log(Level.WARNING, "Custom command /" + definition.name() + " action [" + action.type() + "] failed.", error);
            }
        }
    }

    private void run(CustomCommandDefinition definition, CustomAction action, CommandSender sender, Player player, String value) {
        switch (action.type()) {
            // Players get the formatted text, while other senders get the console form of the same
            // text.
            case MESSAGE -> sender.sendMessage(player != null ? messages.formatInline(value) : messages.formatInlineForConsole(value, Map.of()));
            // COMMAND runs as the sender, so the sender's own permissions apply; CONSOLE runs as
            // the console. In both, a leading slash is removed, so "/spawn" and "spawn" are
            // treated alike.
            case COMMAND -> Bukkit.dispatchCommand(sender, stripSlash(value));
            case CONSOLE -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), stripSlash(value));
            case MONEY -> money(definition, player, value);
            // The remaining action types need a player; for a console sender they are skipped
            // without a message.
            default -> {
                if (player != null) runForPlayer(action.type(), player, value);
            }
        }
    }

    private void runForPlayer(CustomAction.Type type, Player player, String value) {
        switch (type) {
            case SERVER -> connect(player, value);
            case SOUND -> sound(player, value);
            case TITLE -> {
                // The payload is "title|subtitle", split only at the first bar so later bars stay
                // in the subtitle; the times are 10, 70 and 20 ticks.
                String[] parts = value.split("\\|", 2);
                player.sendTitle(messages.formatInline(parts[0]), parts.length > 1 ? messages.formatInline(parts[1]) : "", 10, 70, 20);
            }
            case ACTIONBAR -> player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(messages.formatInline(value)));
            case OPEN -> {
                // The menu provider is looked up on each call; a missing provider or a failed open
                // only logs a warning.
                MenuProvider menus = Bukkit.getServicesManager().load(MenuProvider.class);
                if (menus == null || !menus.open(player, value)) plugin.getLogger().warning("Custom command menu '" + value + "' could not be opened.");
            }
            case ITEM -> item(player, value);
            default -> { }
        }
    }

    /** "[MONEY] amount" pays the sender; "[MONEY] player amount" pays that online player. */
    private void money(CustomCommandDefinition definition, Player player, String value) {
        // "100" pays the sender and "Steve 100" pays Steve. With "a b 100" the target is "a" and
        // the amount is the last word. From the console a single word leaves the target null, and
        // the exception below is logged by execute.
        String[] parts = value.split("\\s+");
        Player target = parts.length > 1 ? Bukkit.getPlayerExact(parts[0]) : player;
        BigDecimal amount = MoneyMath.parse(parts[parts.length - 1]);
        if (target == null || amount.signum() <= 0) throw new IllegalArgumentException("No online target or no positive amount in '" + value + "'.");
        UUID uuid = target.getUniqueId();
        // A registered EconomyService is preferred; otherwise the amount is deposited straight
        // through the database.
        EconomyService economy = Bukkit.getServicesManager().load(EconomyService.class);
        CompletableFuture<?> payment = economy != null
                ? economy.give(uuid, amount, null, "Custom command /" + definition.name())
                : database.economy().deposit(uuid, amount);
        // The payment completes later, so its failure is logged here instead of reaching execute.
        payment.whenComplete((result, error) -> {
            if (error != null) plugin.getLogger().log(Level.WARNING, "Custom command /" + definition.name() + " could not pay " + target.getName() + ".", error);
        });
    }

    private void connect(Player player, String server) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The plugin message "Connect" followed by a server name on the BungeeCord channel
            // asks the proxy to move the player.
            out.writeUTF("Connect");
            out.writeUTF(server.trim());
            player.sendPluginMessage(plugin, "BungeeCord", bytes.toByteArray());
        } catch (IOException error) {
            plugin.getLogger().log(Level.WARNING, "Could not send " + player.getName() + " to server " + server + ".", error);
        }
    }

    private void sound(Player player, String value) {
        String[] parts = value.split("\\s+");
        Sound sound = SoundCompat.resolve(parts[0]);
        // An unknown sound name ends the action without a warning.
        if (sound == null) return;
        // Volume and pitch default to 1; a word that is not a number throws, and execute logs
        // that.
        float volume = parts.length > 1 ? Float.parseFloat(parts[1]) : 1f;
        float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1f;
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    private void item(Player player, String value) {
        String[] parts = value.split("\\s+");
        Material material = Material.matchMaterial(parts[0]);
        if (material == null) throw new IllegalArgumentException("Unknown item material '" + parts[0] + "'.");
        // The amount is clamped to 1..2304 (64 × 36): "DIAMOND 5000" gives 2304 and "DIAMOND 0"
        // gives 1. A word that is not a number throws.
        int amount = parts.length > 1 ? Math.max(1, Math.min(64 * 36, Integer.parseInt(parts[1]))) : 1;
        // addItem returns what did not fit, and that is dropped at the player's location.
        for (ItemStack left : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    /** Fills {player}, {args}, {arg1}, {arg2} ... (or the same names between % signs) in an action payload. */
    private static String replace(String text, CommandSender sender, String[] args) {
        String result = text;
        // The brace form is filled first, then the percent form. For example, with sender Steve
        // and args [a, b], "{player} got %arg2%" becomes "Steve got b". Indexes beyond the
        // argument count stay as written.
        for (String[] marks : new String[][] {{"{", "}"}, {"%", "%"}}) {
            result = result.replace(marks[0] + "player" + marks[1], sender.getName()).replace(marks[0] + "args" + marks[1], String.join(" ", args));
            for (int i = 1; i <= args.length; i++) result = result.replace(marks[0] + "arg" + i + marks[1], args[i - 1]);
        }
        return result;
    }

    private static String stripSlash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private final class Executor implements TabExecutor {
        private final CustomCommandDefinition definition;

        private Executor(CustomCommandDefinition definition) {
            this.definition = definition;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Returns true even on failure, because execute sends its own usage and error
            // messages.
            execute(definition, sender, args);
            return true;
        }

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            // Suggestions are keyed by the number of arguments typed so far and filtered by the
            // last one. Typing the second argument uses the list under key 2.
            if (args.length == 0 || (!definition.permission().isBlank() && !sender.hasPermission(definition.permission()))) return List.of();
            return SuggestionService.filter(definition.tabCompletion().getOrDefault(args.length, List.of()), args[args.length - 1]);
        }
    }
}
