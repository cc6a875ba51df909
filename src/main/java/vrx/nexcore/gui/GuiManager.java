/*
 * Builds the shared look of plugin menus. reload reads materials and '&'-coded status texts from
 * the GUI config into one immutable Theme record. The item, toggle and unavailable builders turn
 * '&' codes into chat colors and hide the attribute, enchant and unbreakable tooltips. frame fills
 * the empty slots of an inventory and then paints its border. Every builder reads the current
 * theme when it runs, so after a reload later calls use the new theme, while items already placed
 * keep their old look.
 */
package vrx.nexcore.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.service.DebugManager;

public final class GuiManager {

    private final ConfigService configs;
    private final DebugManager debugManager;
    /**
     * The field is volatile so that a theme replaced by reload is seen by every thread that reads
     * it later. The whole record is swapped in one assignment, so no reader ever sees a mix of old
     * and new values.
     */
    private volatile Theme theme;

    public GuiManager(ConfigService configs, DebugManager debugManager) {
        this.configs = configs;
        this.debugManager = debugManager;
        // Calling reload here means the theme is set before any builder can use it.
        reload();
    }

    public void reload() {
        ConfigView view = configs.view(ConfigFile.GUI);
        // The text entries fall back to the defaults shown when the config does not provide them.
        // Each text is colored once here, so callers get ready-to-show strings.
        theme = new Theme(
                view.getMaterial("gui.theme.frame-material"),
                view.getMaterial("gui.theme.accent-material"),
                view.getMaterial("gui.theme.success-material"),
                view.getMaterial("gui.theme.warning-material"),
                view.getMaterial("gui.theme.danger-material"),
                view.getMaterial("gui.theme.back-material"),
                color(view.getString("gui.theme.enabled-text", "&aEnabled")),
                color(view.getString("gui.theme.disabled-text", "&cDisabled")),
                color(view.getString("gui.theme.unavailable-text", "&8Unavailable")),
                color(view.getString("gui.theme.click-text", "&8» &7Click to change"))
        );
        if (debugManager.isEnabled()) {
            debugManager.debug("Reloaded shared GUI theme.");
        }
    }

    public Theme theme() {
        return theme;
    }

    public String text(String value) {
        return color(value);
    }

    /**
     * When the stack has no meta, it is returned as is, without a name or lore.
     */
    public ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color(name));
            if (lore != null && !lore.isEmpty()) {
                List<String> coloredLore = new ArrayList<>(lore.size());
                for (String line : lore) {
                    coloredLore.add(color(line));
                }
                meta.setLore(coloredLore);
            } else {
                // Null or empty lore is stored as an empty list, so the item shows no lore lines.
                meta.setLore(List.of());
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_UNBREAKABLE);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Null detail lines are dropped, and a blank spacer line is added only when some detail
     * remains. For example, toggle(m, "X", true, "a", null) gives the lore ["a", "", enabled text,
     * click text].
     */
    public ItemStack toggle(Material material, String name, boolean enabled, String... detail) {
        List<String> lore = new ArrayList<>();
        if (detail != null) {
            for (String line : detail) {
                if (line != null) lore.add(line);
            }
        }
        if (!lore.isEmpty()) lore.add("");
        lore.add(enabled ? theme.enabledText() : theme.disabledText());
        lore.add(theme.clickText());
        return item(material, name, lore);
    }

    public ItemStack unavailable(Material material, String name, String detail) {
        List<String> lore = new ArrayList<>();
        // A null or blank detail leaves only the unavailable text, with no spacer line above it.
        if (detail != null && !detail.isBlank()) lore.add(detail);
        if (!lore.isEmpty()) lore.add("");
        lore.add(theme.unavailableText());
        return item(material, name, lore);
    }

    /**
     * Empty slots first get the frame material. Then columns 0 and 8 of every row, plus the top
     * and bottom rows, get the accent, but only where setIfFiller sees filler. For a 45-slot
     * inventory, rows is 5, so the accented slots are 0–8, 36–44, and 9, 17, 18, 26, 27, 35. The
     * method expects a size that is a positive multiple of nine.
     */
    public void frame(Inventory inventory) {
        ItemStack filler = item(theme.frameMaterial(), " ", List.of());
        ItemStack accent = item(theme.accentMaterial(), " ", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) inventory.setItem(slot, filler);
        }
        int rows = inventory.getSize() / 9;
        for (int row = 0; row < rows; row++) {
            setIfFiller(inventory, row * 9, accent);
            setIfFiller(inventory, row * 9 + 8, accent);
        }
        for (int slot = 0; slot < 9; slot++) {
            setIfFiller(inventory, slot, accent);
            setIfFiller(inventory, inventory.getSize() - 9 + slot, accent);
        }
    }

    private void setIfFiller(Inventory inventory, int slot, ItemStack item) {
        ItemStack current = inventory.getItem(slot);
        // The check compares only the material. Any border item whose material is the frame
        // material counts as filler and is replaced, while other items stay.
        if (current == null || current.getType() == theme.frameMaterial()) {
            inventory.setItem(slot, item);
        }
    }

    /**
     * A null value becomes an empty string before the '&' codes are translated.
     */
    private static String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }

    public record Theme(
            Material frameMaterial,
            Material accentMaterial,
            Material successMaterial,
            Material warningMaterial,
            Material dangerMaterial,
            Material backMaterial,
            String enabledText,
            String disabledText,
            String unavailableText,
            String clickText
    ) {
    }
}
