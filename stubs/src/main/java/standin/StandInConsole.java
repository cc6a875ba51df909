// Stand-in server: the console command sender; what it receives is printed and logged (colour codes stripped).
package standin;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** The console: an operator whose messages go to the output. */
final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final StandInPermissible permissions;

    StandInConsole(StandInServer server) {
        this.server = server;
        this.permissions = new StandInPermissible(server, this, true);
    }

    @Override
    public void sendMessage(String message) {
        server.outputLog().console(StandInOutput.strip(message));
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions.has(name);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return permissions.addAttachment(plugin);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        permissions.removeAttachment(attachment);
    }

    @Override
    public void recalculatePermissions() {
        permissions.recalculate();
    }
}
