/*
 * Registers one adapter for each supported optional plugin, keyed by lower-cased plugin name in
 * registration order, and keeps the adapters in step with the server. initialize registers this
 * listener and runs reload, which refreshes every adapter and logs which ones are active. After
 * that, plugin enable and disable events refresh only the adapter whose name matches. Lookups for
 * names with no adapter fall back to the server's plugin manager. shutdown unregisters the
 * listener and tears every adapter down, after which initialize can run again.
 */
package vrx.nexcore.hook;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.hook.adapter.DiscordSrvHook;
import vrx.nexcore.hook.adapter.GriefPreventionHook;
import vrx.nexcore.hook.adapter.LandsHook;
import vrx.nexcore.hook.adapter.LuckPermsHook;
import vrx.nexcore.hook.adapter.PlaceholderApiHook;
import vrx.nexcore.hook.adapter.ProtocolLibHook;
import vrx.nexcore.hook.adapter.TownyHook;
import vrx.nexcore.hook.adapter.VaultHook;
import vrx.nexcore.hook.adapter.WorldGuardHook;
import vrx.nexcore.service.DebugManager;

/**
 * Detects optional server integrations and tracks them as they are enabled or disabled.
 */
public final class HookManager implements Listener {

    private final JavaPlugin plugin;
    private final DebugManager debugManager;
    /**
     * Maps lower-cased names to adapters; LinkedHashMap keeps the constructor's registration order
     * for the log lines and for adapters().
     */
    private final Map<String, HookAdapter> adapters = new LinkedHashMap<>();
    private final VaultHook vault;
    private final PlaceholderApiHook placeholderApi;
    private final LuckPermsHook luckPerms;
    private final WorldGuardHook worldGuard;
    private final GriefPreventionHook griefPrevention;
    private final LandsHook lands;
    private final TownyHook towny;
    private final DiscordSrvHook discordSrv;
    private final ProtocolLibHook protocolLib;

    /**
     * Set by initialize and cleared by shutdown, so the listener is registered at most once
     * between shutdowns.
     */
    private boolean initialized;

    public HookManager(JavaPlugin plugin, DebugManager debugManager) {
        this.plugin = plugin;
        this.debugManager = debugManager;

        this.vault = register(new VaultHook(plugin, debugManager));
        this.placeholderApi = register(new PlaceholderApiHook(plugin, debugManager));
        this.luckPerms = register(new LuckPermsHook(plugin, debugManager));
        this.worldGuard = register(new WorldGuardHook(plugin, debugManager));
        this.griefPrevention = register(new GriefPreventionHook(plugin, debugManager));
        this.lands = register(new LandsHook(plugin, debugManager));
        this.towny = register(new TownyHook(plugin, debugManager));
        this.discordSrv = register(new DiscordSrvHook(plugin, debugManager));
        this.protocolLib = register(new ProtocolLibHook(plugin, debugManager));
    }

    /**
     * Repeated calls are ignored until shutdown clears the flag.
     */
    public void initialize() {
        if (initialized) return;
        initialized = true;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        reload();
    }

    /**
     * Can also be called on its own to re-check every hook. The info line lists the available
     * names in registration order, or "none" when the joined list is blank.
     */
    public void reload() {
        adapters.values().forEach(HookAdapter::refresh);
        String enabled = adapters.values().stream().filter(HookAdapter::isAvailable)
                .map(HookAdapter::pluginName).collect(Collectors.joining(", "));
        plugin.getLogger().info("[Hooks] Optional integrations: " + (enabled.isBlank() ? "none" : enabled));
        // The list of inactive hooks is only built when debug output is on.
        if (debugManager.isEnabled()) {
            String missing = adapters.values().stream().filter(adapter -> !adapter.isAvailable())
                    .map(HookAdapter::pluginName).collect(Collectors.joining(", "));
            if (!missing.isBlank()) debugManager.debug("Hooks not active: " + missing);
        }
    }

    public void shutdown() {
        if (!initialized) return;
        // The listener is removed before the adapters are torn down. initialized is reset last, so
        // a later initialize registers the listener again.
        HandlerList.unregisterAll(this);
        adapters.values().forEach(HookAdapter::shutdown);
        initialized = false;
    }

    /**
     * Events for every plugin arrive here; refresh ignores names that have no adapter.
     */
    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        refresh(event.getPlugin().getName());
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        refresh(event.getPlugin().getName());
    }

    public boolean isPluginAvailable(String pluginName) {
        // Plugins without an adapter fall back to a direct plugin lookup.
        return adapter(pluginName).map(HookAdapter::isAvailable).orElseGet(() -> getPlugin(pluginName).isPresent());
    }

    /**
     * A registered name answers through its adapter, so a plugin that is enabled but whose hook
     * failed setup gives empty. Any other name only needs to be enabled on the server.
     */
    public Optional<Plugin> getPlugin(String pluginName) {
        HookAdapter adapter = adapters.get(key(pluginName));
        if (adapter != null) return adapter.plugin();
        Plugin dependency = plugin.getServer().getPluginManager().getPlugin(pluginName);
        return dependency != null && dependency.isEnabled() ? Optional.of(dependency) : Optional.empty();
    }

    public Optional<HookAdapter> adapter(String pluginName) {
        return Optional.ofNullable(adapters.get(key(pluginName)));
    }

    /**
     * Returns an unmodifiable snapshot, so later changes to the map do not show in it.
     */
    public Collection<HookAdapter> adapters() {
        return List.copyOf(adapters.values());
    }

    public VaultHook vault() { return vault; }
    public PlaceholderApiHook placeholderApi() { return placeholderApi; }
    public LuckPermsHook luckPerms() { return luckPerms; }
    public WorldGuardHook worldGuard() { return worldGuard; }
    public GriefPreventionHook griefPrevention() { return griefPrevention; }
    public LandsHook lands() { return lands; }
    public TownyHook towny() { return towny; }
    public DiscordSrvHook discordSrv() { return discordSrv; }
    public ProtocolLibHook protocolLib() { return protocolLib; }

    /**
     * Logs transitions only. For example, enabling "WorldGuard" looks up the key "worldguard": was
     * is false, now is true after refresh, so "[Hooks] WorldGuard: enabled" is logged. A later
     * event for the already-ready instance changes nothing and logs nothing.
     */
    private void refresh(String pluginName) {
        HookAdapter adapter = adapters.get(key(pluginName));
        if (adapter == null) return;
        boolean was = adapter.isAvailable();
        adapter.refresh();
        boolean now = adapter.isAvailable();
        if (was != now) {
            plugin.getLogger().info("[Hooks] " + adapter.pluginName() + ": " + (now ? "enabled" : "disabled"));
        }
    }

    /**
     * A later adapter with the same lower-cased name would replace the earlier one in the map,
     * while the typed field still holds the adapter returned here.
     */
    private <T extends HookAdapter> T register(T adapter) {
        adapters.put(key(adapter.pluginName()), adapter);
        return adapter;
    }

    /**
     * Makes lookup case-insensitive: "LuckPerms" and "luckperms" both become "luckperms". A null
     * name becomes the empty string and so matches no registered adapter.
     */
    private String key(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
