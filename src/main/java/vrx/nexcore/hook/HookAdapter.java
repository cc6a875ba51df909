package vrx.nexcore.hook;

import java.util.Optional;

import org.bukkit.plugin.Plugin;

/**
 * Lifecycle and availability contract for one optional dependency.
 */
public interface HookAdapter {

    String pluginName();

    boolean isAvailable();

    Optional<Plugin> plugin();

    void refresh();

    void shutdown();
}
