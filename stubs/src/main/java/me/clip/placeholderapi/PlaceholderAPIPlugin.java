// Stand-in for the PlaceholderAPI plug-in (main class me.clip.placeholderapi.PlaceholderAPIPlugin): its "papi parse" command.
package me.clip.placeholderapi;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** "papi parse &lt;player&gt; &lt;text&gt;" prints the text with every registered expansion's placeholders set for that player. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            return false;
        }
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(PlaceholderAPI.setPlaceholders(getServer().getOfflinePlayer(args[1]), text));
        return true;
    }
}
