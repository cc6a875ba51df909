/*
 * Immutable snapshot of the MOTD configuration, built by load from the modules.motd section of the
 * MODULES config file. load reads the event-icon mappings and every layout under layouts.<id>,
 * then the global switches. MotdService replaces its snapshot with a fresh load on each reload.
 */
package vrx.nexcore.module.motd;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record MotdSettings(String serverId,
                           boolean maintenanceOverride,
                           boolean networkCounts,
                           boolean hoverEnabled,
                           boolean hideVanishedFromHover,
                           int maxPlayersOverride,
                           boolean rotationEnabled,
                           Duration rotationInterval,
                           String forcedIcon,
                           String activeEvent,
                           Map<String, String> eventIcons,
                           Map<String, MotdLayout> layouts) {

    public static MotdSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        String base = "modules.motd.";
        Map<String, String> events = new LinkedHashMap<>();
        // Maps an event name to an icon name, kept in config order; selectIcon looks this up by
        // the active event.
        for (String key : view.getSectionKeys(base + "event-icons.mappings")) events.put(key, view.getString(base + "event-icons.mappings." + key));
        Map<String, MotdLayout> layouts = new LinkedHashMap<>();
        for (String id : view.getSectionKeys(base + "layouts")) {
            String p = base + "layouts." + id + ".";
            // The text is trimmed and upper-cased before parsing, so " active " becomes ACTIVE.
            String raw = view.getString(p + "conditions.maintenance", "any").trim().toUpperCase(Locale.ROOT);
            MotdLayout.MaintenanceCondition maintenance;
            // An unrecognised value such as "yes" falls back to ANY instead of failing the whole
            // load.
            try { maintenance = MotdLayout.MaintenanceCondition.valueOf(raw); } catch (Exception ignored) { maintenance = MotdLayout.MaintenanceCondition.ANY; }
            // The section key of each layout doubles as its id, which /motd preview accepts.
            layouts.put(id, new MotdLayout(id,
                    view.getInt(p + "priority", -100000, 100000),
                    view.getStringList(p + "lines"),
                    view.getString(p + "icon", ""),
                    view.getStringList(p + "conditions.hostnames"),
                    view.getInt(p + "conditions.min-online", 0, 1000000),
                    view.getInt(p + "conditions.max-online", 0, 1000000),
                    maintenance));
        }
        // When keys are missing, the defaults are: server id "local"; maintenance override,
        // network counts, hover and hide-vanished all on; max-players override 0 (which apply
        // ignores); rotation off; no forced icon and no active event.
        return new MotdSettings(
                view.getString(base + "server-id", "local"),
                view.getBoolean(base + "maintenance.use-maintenance-module-motd", true),
                view.getBoolean(base + "network-counts.enabled", true),
                view.getBoolean(base + "player-hover.enabled", true),
                view.getBoolean(base + "player-hover.hide-vanished", true),
                view.getInt(base + "player-count.max-players-override", 0, 1000000),
                view.getBoolean(base + "icons.rotation.enabled", false),
                view.getDuration(base + "icons.rotation.interval"),
                view.getString(base + "icons.forced", ""),
                view.getString(base + "event-icons.active", ""),
                events,
                Map.copyOf(layouts));
    }
}
