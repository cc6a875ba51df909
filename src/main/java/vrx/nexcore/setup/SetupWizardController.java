/*
 * Entry point for the setup wizard: it builds one shared service, register() attaches that
 * service's listener to the plugin manager, and open() starts a player's wizard.
 */
package vrx.nexcore.setup;

import org.bukkit.entity.Player;

import vrx.nexcore.main;

public final class SetupWizardController {
    private final main plugin;

    private final SetupWizardService service;
    public SetupWizardController(main plugin) { this.plugin = plugin; this.service = new SetupWizardService(plugin); }
    public void register() { plugin.getServer().getPluginManager().registerEvents(new SetupWizardListener(service), plugin); }
    public void open(Player player) { service.open(player); }
}
