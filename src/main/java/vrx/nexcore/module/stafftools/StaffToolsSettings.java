/*
 * Immutable settings record built by load from the modules config view. Each key under
 * modules.staff-tools.inventory becomes one Tool. A tool without a material falls back to its
 * action's default, and one without lore gets an empty list. The three flags default to true, and
 * the tool list is copied into an unmodifiable list.
 */
package vrx.nexcore.module.stafftools;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

/** Staff-tools settings from modules.yml: flight, item drops, vanish messages and the tool items. */
public record StaffToolsSettings(boolean flight, boolean preventItemDrop, boolean hideJoinQuitMessages, List<Tool> tools) {

    /** What a staff tool does when used. */
    public enum Action {
        /**
         * Default materials, used only when a tool entry has no material of its own.
         */
        FREEZE(Material.PACKED_ICE), INSPECT(Material.BOOK), RANDOM_TELEPORT(Material.COMPASS), VANISH(Material.GRAY_DYE),
        EXIT_STAFF_MODE(Material.BARRIER);

        private final Material defaultMaterial;

        Action(Material defaultMaterial) {
            this.defaultMaterial = defaultMaterial;
        }
    }

    /** One configured tool item (modules.staff-tools.inventory.<key>). */
    public record Tool(String key, Action action, int slot, Material material, String name, List<String> lore) {}

    public static StaffToolsSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        String root = "modules.staff-tools.";
        List<Tool> tools = new ArrayList<>();
        for (String key : view.getSectionKeys(root + "inventory")) {
            String base = root + "inventory." + key + ".";
            Action action = view.getEnum(base + "action", Action.class);
            // Slot is bounded to 0 through 35, the player inventory's hotbar and main slots.
            tools.add(new Tool(key, action, view.getInt(base + "slot", 0, 35),
                    view.contains(base + "material") ? view.getMaterial(base + "material") : action.defaultMaterial,
                    view.getString(base + "name"), view.contains(base + "lore") ? view.getStringList(base + "lore") : List.of()));
        }
        // List.copyOf gives an unmodifiable list, so the tool set cannot change after loading.
        return new StaffToolsSettings(view.getBoolean(root + "flight", true), view.getBoolean(root + "prevent-item-drop", true),
                view.getBoolean(root + "vanish.hide-join-quit-messages", true), List.copyOf(tools));
    }
}
