// Stand-in for the Vault plug-in (main class net.milkbowl.vault.Vault): its "vault" command calls the registered providers.
package net.milkbowl.vault;

import java.util.Arrays;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * "vault economy &lt;balance|deposit|withdraw&gt; &lt;player&gt; [amount]", "vault permission &lt;has|add|remove&gt; &lt;player&gt; &lt;node&gt;"
 * and "vault permission groups &lt;player&gt;" call the Economy / Permission provider the services manager holds, as another
 * plug-in does, and print the provider's name and its answer.
 */
public final class Vault extends JavaPlugin {
    /**
     * Unlike the real Vault plug-in, whose commands are vault-info and vault-convert, this stub
     * answers a single "vault" command that calls the registered Economy and Permission providers
     * directly.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || args.length > 4) {
            return false;
        }
        OfflinePlayer player = getServer().getOfflinePlayer(args[2]);
        String action = args[1].toLowerCase(Locale.ROOT);
        String argument = args.length == 4 ? args[3] : null;
        String answer = switch (args[0].toLowerCase(Locale.ROOT)) {
            case "economy" -> economy(action, player, argument);
            case "permission" -> permission(action, player, argument);
            default -> null;
        };
        if (answer != null) {
            sender.sendMessage(answer);
        }
        return answer != null;
    }

    private String economy(String action, OfflinePlayer player, String amount) {
        Economy economy = getServer().getServicesManager().load(Economy.class);
        if (economy == null) {
            return "No Economy provider is registered.";
        }
        if (amount == null) {
            return action.equals("balance") ? "Economy " + economy.getName() + ": balance of " + player.getName() + " " + economy.getBalance(player) : null;
        }
        if (!amount.matches("-?\\d+(\\.\\d+)?")) {
            return null;
        }
        EconomyResponse response = switch (action) {
            case "deposit" -> economy.depositPlayer(player, Double.parseDouble(amount));
            case "withdraw" -> economy.withdrawPlayer(player, Double.parseDouble(amount));
            default -> null;
        };
        return response == null ? null : "Economy " + economy.getName() + ": " + response.type + ", amount " + response.amount
                + ", balance " + response.balance + ", error " + response.errorMessage;
    }

    private String permission(String action, OfflinePlayer player, String node) {
        Permission permission = getServer().getServicesManager().load(Permission.class);
        if (permission == null) {
            return "No Permission provider is registered.";
        }
        String name = player.getName();
        String answer = node == null ? action.equals("groups") ? "groups of " + name + ": " + Arrays.toString(permission.getPlayerGroups(null, player)) : null
                : switch (action) {
                    case "has" -> name + " has " + node + ": " + permission.playerHas(null, player, node);
                    case "add" -> "add " + node + " to " + name + ": " + permission.playerAdd(null, player, node);
                    case "remove" -> "remove " + node + " from " + name + ": " + permission.playerRemove(null, player, node);
                    default -> null;
                };
        return answer == null ? null : "Permission " + permission.getName() + ": " + answer;
    }
}
