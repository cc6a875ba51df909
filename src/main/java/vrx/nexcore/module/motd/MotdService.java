/*
 * Chooses and renders the MOTD, server icon and hover player list for each server-list ping, and
 * carries out the command's preview and icon changes. Settings are held in a volatile field that
 * reload replaces as a whole, so a ping reads either the old snapshot or the new one. apply
 * selects the highest-priority matching layout, fills in its placeholders, picks an icon and then
 * trims the hover sample. Icon changes are saved to the modules config and followed by a full
 * reload, so the settings, the icon files and the placeholder bridge are refreshed together.
 */
package vrx.nexcore.module.motd;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.CachedServerIcon;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.service.MessageService;

public final class MotdService {
    private final Plugin plugin;
    private final ConfigService configs;
    private final MessageService messages;
    private final MotdNetworkCounts counts;
    private final MotdIconRegistry icons;
    private final MotdPlaceholderBridge placeholders;
    private volatile MotdSettings settings;

    public MotdService(Plugin plugin, ConfigService configs, MessageService messages, MotdSettings settings) {
        this.plugin = plugin;
        this.configs = configs;
        this.messages = messages;
        this.counts = new MotdNetworkCounts(plugin);
        this.icons = new MotdIconRegistry(plugin);
        this.placeholders = new MotdPlaceholderBridge(plugin);
        this.settings = settings;
        // Icons are loaded at construction so the first ping can use them before any reload.
        icons.reload();
    }

    public void reload() { settings = MotdSettings.load(configs); icons.reload(); placeholders.clear(); }
    public List<String> iconNames() { return icons.names(); }
    public String forcedIcon() { return settings.forcedIcon(); }
    public boolean rotationEnabled() { return settings.rotationEnabled(); }

    public void setForcedIcon(String name) {
        // Only "auto" or a currently loaded icon name is accepted; validation happens before
        // anything is saved.
        if (!name.equalsIgnoreCase("auto") && icons.get(name) == null) throw new IllegalArgumentException("Unknown icon: " + name);
        // "auto" is stored as an empty string, which selectIcon treats as no forced icon.
        configs.setAndSave(ConfigFile.MODULES, "modules.motd.icons.forced", name.equalsIgnoreCase("auto") ? "" : name);
        reload();
    }

    public void setRotation(boolean enabled) {
        configs.setAndSave(ConfigFile.MODULES, "modules.motd.icons.rotation.enabled", enabled);
        reload();
    }

    public String preview(String layoutId) {
        MotdLayout layout = settings.layouts().get(layoutId);
        if (layout == null) throw new IllegalArgumentException("Unknown layout: " + layoutId);
        // A preview has no ping event, so it uses the local online count and the same max-players
        // override that apply uses.
        return render(layout, Bukkit.getOnlinePlayers().size(), settings.maxPlayersOverride() > 0 ? settings.maxPlayersOverride() : Bukkit.getMaxPlayers());
    }

    public Set<String> layouts() { return settings.layouts().keySet(); }

    public void apply(ServerListPingEvent event) {
        // This is computed before selection because a layout's maintenance condition depends on
        // it.
        final boolean maintenance = isMaintenanceMotdAlreadyApplied(event);
        MotdLayout layout = select(event, maintenance);
        // When no layout matches, the ping is left entirely as it was, including max players, icon
        // and hover list.
        if (layout == null) return;
        // The override is set before rendering, because render reads {max} from
        // event.getMaxPlayers().
        if (settings.maxPlayersOverride() > 0) event.setMaxPlayers(settings.maxPlayersOverride());
        // When another listener has already set a maintenance MOTD and the override is enabled,
        // that text is kept, but the icon and hover rules still apply.
        if (!maintenance || !settings.maintenanceOverride()) event.setMotd(render(layout, event.getNumPlayers(), event.getMaxPlayers()));
        CachedServerIcon icon = selectIcon(layout);
        if (icon != null) { try { event.setServerIcon(icon); } catch (UnsupportedOperationException ignored) {} }
        if (!settings.hoverEnabled()) {
            // With hover disabled, every player is removed from the sample shown on hover.
            Iterator<?> it = event.iterator(); while (it.hasNext()) { it.next(); it.remove(); }
        } else if (settings.hideVanishedFromHover()) {
            Iterator<Player> it = event.iterator(); while (it.hasNext()) { Player p = it.next(); if (isLikelyVanished(p)) it.remove(); }
        }
    }

    private MotdLayout select(ServerListPingEvent event, boolean maintenance) {
        // Filters the layouts by their conditions and then takes the highest priority; for
        // example, if layouts with priorities 10 and 50 both match, the one with 50 wins.
        return settings.layouts().values().stream().filter(layout -> matches(layout, event, maintenance)).sorted(Comparator.comparingInt(MotdLayout::priority).reversed()).findFirst().orElse(null);
    }

    private boolean matches(MotdLayout layout, ServerListPingEvent event, boolean maintenance) {
        int players = event.getNumPlayers();
        // Both bounds are inclusive: with min 0 and max 20, a count of 20 matches and 21 does not.
        if (players < layout.minOnline() || players > layout.maxOnline()) return false;
        if (layout.maintenance() == MotdLayout.MaintenanceCondition.ACTIVE && !maintenance) return false;
        if (layout.maintenance() == MotdLayout.MaintenanceCondition.INACTIVE && maintenance) return false;
        // An empty hostname list or "*" matches any host; otherwise the host must equal an entry
        // or be a subdomain of one, so "play.example.org" matches "example.org".
        if (!layout.hostnames().isEmpty() && !layout.hostnames().contains("*")) {
            String host = event.getHostname().toLowerCase(Locale.ROOT);
            return layout.hostnames().stream().anyMatch(h -> host.equalsIgnoreCase(h) || host.endsWith("." + h.toLowerCase(Locale.ROOT)));
        }
        return true;
    }

    private String render(MotdLayout layout, int online, int max) {
        // With network counts disabled, {network_online} repeats the online count that was passed
        // in.
        int network = settings.networkCounts() ? counts.networkOnline() : online;
        Map<String, String> placeholderValues = Map.of("server", settings.serverId(), "online", String.valueOf(online), "max", String.valueOf(max), "network_online", String.valueOf(network), "server_online", String.valueOf(counts.serverOnline(settings.serverId())));
        // Layout lines are joined with newlines, and MessageService formatting runs before the
        // placeholder bridge.
        return placeholders.apply(messages.formatInline(String.join("\n", layout.lines()), placeholderValues));
    }

    private CachedServerIcon selectIcon(MotdLayout layout) {
        // Icon order is forced, then the active event's icon, then rotation, then the layout's own
        // icon. A forced name that is not loaded returns null, so the ping keeps its icon and
        // later sources are not tried.
        String forced = settings.forcedIcon();
        if (!forced.isBlank()) return icons.get(forced);
        String event = settings.activeEvent();
        if (!event.isBlank()) {
            // An event with no mapping, or with an icon that is not loaded, falls through to
            // rotation.
            String mapped = settings.eventIcons().get(event);
            CachedServerIcon cached = icons.get(mapped);
            if (cached != null) return cached;
        }
        if (settings.rotationEnabled() && !icons.names().isEmpty()) {
            // The interval is at least one second. With 30 s and two icons, at 95,000 ms the slot
            // is 95000 / 30000 = 3, and 3 % 2 = 1 selects the second name in sorted order.
            long ms = Math.max(1000, settings.rotationInterval().toMillis());
            int idx = (int) ((System.currentTimeMillis() / ms) % icons.names().size());
            return icons.get(icons.names().get(idx));
        }
        return icons.get(layout.icon());
    }

    private boolean isMaintenanceMotdAlreadyApplied(ServerListPingEvent event) {
        String current = event.getMotd();
        // Maintenance is inferred when the override is enabled and the ping's MOTD already differs
        // from the server's configured MOTD, which means an earlier listener changed it.
        return settings.maintenanceOverride() && current != null && !current.equals(Bukkit.getMotd());
    }

    private boolean isLikelyVanished(Player player) {
        // A player counts as vanished when any "vanished" metadata value is true.
        if (player.hasMetadata("vanished")) return player.getMetadata("vanished").stream().anyMatch(value -> value.asBoolean());
        return false;
    }
}
