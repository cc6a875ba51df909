/*
 * Handles panel commands from players: an instance built with accessCommand confirms a six-digit
 * browser verification code. Any other instance creates a panel session link or, given the
 * recovery argument, recovery codes. Each request goes out through WebPanelClient, and the reply
 * is handed to onMainThread before the player is messaged. Every path first requires a Player
 * sender holding nexcore.panel.access.
 */
package vrx.nexcore.webpanel;

import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import vrx.nexcore.main;

public final class WebPanelCommand implements CommandExecutor {
    private final main plugin;
    private final WebPanelClient client;
    /**
     * Chooses which behaviour this instance serves: code verification when true, sessions and
     * recovery codes when false.
     */
    private final boolean accessCommand;

    public WebPanelCommand(main plugin, WebPanelClient client, boolean accessCommand) {
        this.plugin = plugin; this.client = client; this.accessCommand = accessCommand;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage("NexCore Webpanel commands must be used by a player."); return true; }
        if (!player.hasPermission("nexcore.panel.access")) {
            player.sendMessage("§cYou do not have permission to access the NexCore Webpanel."); return true;
        }
        if (accessCommand) {
            // Exactly one argument of six digits is accepted: 123456 passes, while 12345 or two
            // arguments fall through to the usage message.
            if (args.length == 1 && args[0].matches("\\d{6}")) {
                // Player messages are sent from the onMainThread callback rather than from the
                // HTTP completion thread.
                client.verifyCode(player.getUniqueId(), args[0]).whenComplete((ok, error) -> plugin.getDatabaseManager().onMainThread(() -> {
                    if (error != null) { plugin.getLogger().warning("Panel verification failed: " + error.getMessage()); player.sendMessage("§cPanel verification failed. Please create a new session if necessary."); }
                    else if (Boolean.TRUE.equals(ok)) player.sendMessage("§a✓ Verification successful. The browser can now continue.");
                    else player.sendMessage("§cThis verification code does not belong to you or is no longer valid.");
                })); return true;
            }
            player.sendMessage("§7Usage: §f/access <6-digit-code>"); return true;
        }
        // recovery is matched in any case and needs the extra nexcore.panel.recovery permission on
        // top of access.
        if (args.length > 0 && args[0].equalsIgnoreCase("recovery")) {
            if (!player.hasPermission("nexcore.panel.recovery")) {
                player.sendMessage("§cYou do not have permission to generate recovery codes."); return true;
            }
            client.createRecoveryCodes(player.getUniqueId(), player.getName(), panelPermissions(player)).whenComplete((json, error) -> plugin.getDatabaseManager().onMainThread(() -> {
                if (error != null) { player.sendMessage("§cCould not generate recovery codes."); return; }
                // Only the url field is read; the codes themselves are not shown in chat.
                Map<String, String> m = WebPanelJson.flatObject(json);
                player.sendMessage("§bNexCore Recovery Codes");
                player.sendMessage("§7Copy the codes shown at: §f" + m.getOrDefault("url", "the web panel"));
                player.sendMessage("§7Generating new codes invalidates all previous recovery codes.");
            }));
            return true;
        }
        // Any other arguments, including none, fall through to creating a session.
        String permissions = panelPermissions(player);
        client.createSession(player.getUniqueId(), player.getName(), permissions).whenComplete((result, error) -> plugin.getDatabaseManager().onMainThread(() -> {
            if (error != null) { plugin.getLogger().warning("Could not create web panel session: " + error.getMessage()); player.sendMessage("§cCould not create a web panel session."); return; }
            player.sendMessage("§b§lNexCore Webpanel"); player.sendMessage("§7Open: §f" + result.url()); player.sendMessage("§8The link still requires Minecraft verification in this session.");
        })); return true;
    }

    /**
     * Only permissions registered with the plugin manager are considered. Those that start with
     * nexcore.panel. and that the player holds are sorted and comma-joined, e.g.
     * nexcore.panel.access,nexcore.panel.recovery.
     */
    private String panelPermissions(Player player) {
        return plugin.getServer().getPluginManager().getPermissions().stream().map(p -> p.getName()).filter(n -> n.startsWith("nexcore.panel.") && player.hasPermission(n)).sorted().collect(Collectors.joining(","));
    }
}
