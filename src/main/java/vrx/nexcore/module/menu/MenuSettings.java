/*
 * Reads the GUI config into an immutable snapshot of engine options and menu definitions, using a
 * default for each missing key. Each menu's items, actions and conditions are parsed in config
 * order, and menus are keyed by lower-cased id so MenuService lookups ignore case. Item and page
 * slots are bounded by the menu's own row count, and a malformed placeholder condition throws from
 * PlaceholderCondition.parse and stops the load.
 */
package vrx.nexcore.module.menu;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record MenuSettings(boolean enabled, String serverId, Duration scanInterval, Duration placeholderCache,
                           Duration balanceCache, Map<String, MenuDefinition> menus) {
    public static MenuSettings load(ConfigService configs) {
        ConfigView v = configs.view(ConfigFile.GUI);
        String root = "gui.menu-engine.";
        // The global GUI switch and the engine switch must both be on; each defaults to true.
        boolean enabled = v.getBoolean("gui.enabled", true) && v.getBoolean(root + "enabled", true);
        String serverId = v.getString(root + "server-id", "local").trim();
        Duration scan = v.contains(root + "scan-interval") ? v.getDuration(root + "scan-interval") : Duration.ofMillis(250);
        Duration placeholders = v.contains(root + "placeholder-cache") ? v.getDuration(root + "placeholder-cache") : Duration.ofMillis(500);
        Duration balance = v.contains(root + "balance-cache") ? v.getDuration(root + "balance-cache") : Duration.ofSeconds(5);
        Map<String, MenuDefinition> menus = new LinkedHashMap<>();
        for (String id : v.getSectionKeys(root + "menus")) {
            String p = root + "menus." + id + ".";
            // Rows are read with bounds 1 and 6, and every slot list below is bounded by this
            // value.
            int rows = v.getInt(p + "rows", 1, 6);
            Duration refresh = v.contains(p + "refresh-interval") ? v.getDuration(p + "refresh-interval") : Duration.ZERO;
            // Slots are bounded to 0 through rows*9-1, e.g. 3 rows allow slots 0 to 26.
            List<Integer> pageSlots = v.contains(p + "page-slots") ? v.getIntList(p + "page-slots", 0, rows * 9 - 1) : List.of();
            MenuCondition menuCondition = condition(v, p + "conditions.");
            List<MenuItemDefinition> items = new ArrayList<>();
            for (String itemId : v.getSectionKeys(p + "items")) {
                String ip = p + "items." + itemId + ".";
                Material material = v.contains(ip + "material") ? v.getMaterial(ip + "material") : Material.STONE;
                String headOwner = v.getString(ip + "head", "").trim();
                String name = v.getString(ip + "name", "");
                List<String> lore = v.contains(ip + "lore") ? v.getStringList(ip + "lore") : List.of();
                List<Integer> slots = v.contains(ip + "slots") ? v.getIntList(ip + "slots", 0, rows * 9 - 1) : List.of();
                // Stays null when absent, so it is distinct from an explicit 0.
                Integer cmd = v.contains(ip + "custom-model-data") ? v.getInt(ip + "custom-model-data", 0, Integer.MAX_VALUE) : null;
                boolean glow = v.getBoolean(ip + "glow", false);
                boolean paginated = v.getBoolean(ip + "paginated", false);
                boolean backButton = v.getBoolean(ip + "back", false);
                Duration cooldown = v.contains(ip + "cooldown") ? v.getDuration(ip + "cooldown") : Duration.ZERO;
                List<MenuAction> actions = new ArrayList<>();
                if (v.contains(ip + "actions")) for (String raw : v.getStringList(ip + "actions")) actions.add(MenuActionType.parse(raw));
                items.add(new MenuItemDefinition(itemId, material, headOwner, name, lore, slots, cmd, glow, paginated, backButton, condition(v, ip + "conditions."), cooldown, List.copyOf(actions)));
            }
            // The key is lower-cased while the definition keeps the id as written, which the title
            // also defaults to.
            menus.put(id.toLowerCase(Locale.ROOT), new MenuDefinition(id, v.getString(p + "title", id), rows, refresh, menuCondition, List.copyOf(pageSlots), List.copyOf(items)));
        }
        return new MenuSettings(enabled, serverId, scan, placeholders, balance, Map.copyOf(menus));
    }

    /**
     * Missing keys give empty lists and null money bounds, which MenuService.matches treats as no
     * restriction.
     */
    private static MenuCondition condition(ConfigView v, String p) {
        List<String> permissions = v.contains(p + "permissions") ? v.getStringList(p + "permissions") : List.of();
        List<String> worlds = v.contains(p + "worlds") ? v.getStringList(p + "worlds") : List.of();
        List<String> servers = v.contains(p + "servers") ? v.getStringList(p + "servers") : List.of();
        BigDecimal min = decimal(v, p + "money-min"), max = decimal(v, p + "money-max");
        List<PlaceholderCondition> ph = new ArrayList<>();
        if (v.contains(p + "placeholders")) for (String raw : v.getStringList(p + "placeholders")) ph.add(PlaceholderCondition.parse(raw));
        return new MenuCondition(List.copyOf(permissions), List.copyOf(worlds), List.copyOf(servers), min, max, List.copyOf(ph));
    }

    /**
     * Absent returns null, meaning no bound; present values are read with bounds of plus or minus
     * 1E15 and converted with BigDecimal.valueOf, which uses the double's shortest decimal form,
     * so 10.1 stays 10.1.
     */
    private static BigDecimal decimal(ConfigView v, String path) {
        if (!v.contains(path)) return null;
        return BigDecimal.valueOf(v.getDouble(path, -1E15, 1E15));
    }
}
