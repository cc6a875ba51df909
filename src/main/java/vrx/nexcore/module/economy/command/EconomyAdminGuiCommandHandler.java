/*
 * Opens the economy admin GUI for a player sender; the console and other non-player senders get
 * the player-only reply, and the call returns true either way.
 */
package vrx.nexcore.module.economy.command;

import java.util.Objects;

import org.bukkit.entity.Player;

import vrx.nexcore.command.framework.CommandContext;
import vrx.nexcore.module.economy.EconomyAdminGui;
import vrx.nexcore.service.MessageService;

/** /economyadmin: opens the read-only economy overview GUI. */
public final class EconomyAdminGuiCommandHandler {
    private final EconomyAdminGui adminGui;
    private final MessageService messages;

    public EconomyAdminGuiCommandHandler(EconomyAdminGui adminGui, MessageService messages) {
        this.adminGui = Objects.requireNonNull(adminGui, "adminGui");
        this.messages = Objects.requireNonNull(messages, "messages");
    }

    public boolean execute(CommandContext context) {
        if (context.sender() instanceof Player player) adminGui.open(player);
        else messages.send(context.sender(), "economy.player-only");
        return true;
    }
}
