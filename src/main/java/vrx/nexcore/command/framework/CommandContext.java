package vrx.nexcore.command.framework;

import org.bukkit.command.CommandSender;

/** The sender, label and arguments of one routed command call. */
public record CommandContext(CommandSender sender, String label, String[] args) {
}
