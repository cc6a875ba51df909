// Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPlugin (only the members NexCore, bStats and the stand-in server use).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Base class of a plug-in's main class; the stand-in server calls init before onLoad. Like Bukkit's, it runs its commands by default. */
public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    protected JavaPlugin() {
    }

    /** Stand-in hook: what the real plug-in class loader hands every plug-in before onLoad. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // The prefix is always the plug-in name. Bukkit's plug-in logger uses the plugin.yml
        // prefix field instead when one is set.
        String prefix = "[" + description.getName() + "] ";
        this.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        this.logger.setParent(server.getLogger());
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Stand-in hook: the server enables and disables plug-ins through this, calling onEnable/onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public InputStream getResource(String filename) {
        // A null filename fails here with a NullPointerException from replace. Bukkit rejects it
        // with IllegalArgumentException.
        return getClass().getClassLoader().getResourceAsStream(filename.replace('\\', '/'));
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            Files.createDirectories(target.toPath().getParent());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + target.getName() + " to " + target + ": " + exception);
        }
    }

    public PluginCommand getCommand(String name) {
        // The name is looked up exactly as given. Bukkit lower-cases it first and, failing a match
        // owned by this plug-in, also tries the "pluginname:command" form.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getName() + " v" + description.getVersion();
    }
}
