/*
 * A module built from a plugin, id and display name whose enable step does nothing.
 */
package vrx.nexcore.module;

import org.bukkit.plugin.Plugin;

final class CoreModule extends NexCoreModule {

    CoreModule(Plugin plugin, String id, String displayName) {
        super(plugin, id, displayName);
    }

    @Override
    protected void onEnable() {
    }
}
