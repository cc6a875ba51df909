/*
 * Builds and opens a 45-slot personal settings inventory for one player. Titles and lore come from
 * MessageService keys under profiles.settings-gui, and item styling comes from GuiManager. The
 * Holder marks the inventory as this screen and carries a copy of the selectable statuses for
 * whoever handles its clicks. Scoreboard and tablist use nullable Booleans: null shows an
 * unavailable item, while true or false shows a toggle.
 */
package vrx.nexcore.module.profiles;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.service.MessageService;

/**
 * Only static use; the private constructor keeps instances from being created.
 */
public final class SettingsGui {
    /**
     * Identifies inventories created by open and carries their status options. getInventory
     * returns null because the holder keeps no reference to the inventory.
     */
    public record Holder(List<String> statuses) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private SettingsGui() {
    }

    public static void open(Player player, String language, String status, List<String> statuses,
                            Boolean scoreboardEnabled, Boolean tablistEnabled,
                            MessageService messages, GuiManager gui) {
        // 45 slots form five rows of nine. Copying the statuses keeps later changes to the
        // caller's list away from the holder; List.copyOf also rejects a null list or null
        // elements.
        Inventory inventory = Bukkit.createInventory(new Holder(List.copyOf(statuses)), 45,
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.title"));
        // The frame is applied before the item slots are set, so every item placed afterwards
        // takes its slot.
        gui.frame(inventory);
        // language must be non-null. It is upper-cased with Locale.ROOT, so "en" shows as "EN"
        // whatever the server locale.
        inventory.setItem(10, gui.item(Material.BOOK, messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.language-title"), List.of(
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.language-current",
                        Map.of("language", language.toUpperCase(Locale.ROOT))),
                "",
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.language-click"))));
        // A null or blank status shows as "-". Substituting first also matters because Map.of
        // rejects null values.
        inventory.setItem(12, gui.item(Material.NAME_TAG, messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.status-title"), List.of(
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.status-current",
                        Map.of("status", status == null || status.isBlank() ? "-" : status)),
                "",
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.status-click"))));
        inventory.setItem(14, gui.item(Material.COMPARATOR, messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.privacy-title"), List.of(
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.privacy-lore"),
                "",
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.privacy-click"))));
        // Row two holds language, status and privacy (10, 12, 14). Row four holds scoreboard,
        // tablist and profile (28, 30, 32), and slot 40 is the bottom-centre close button.
        inventory.setItem(28, scoreboardEnabled == null
                ? gui.unavailable(Material.ITEM_FRAME,
                        messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.scoreboard-title"),
                        messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.display-unavailable"))
                : gui.toggle(Material.ITEM_FRAME,
                        messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.scoreboard-title"),
                        scoreboardEnabled,
                        messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.scoreboard-lore")));
        // Same rule as the scoreboard slot: null gives the shared display-unavailable item, and
        // otherwise the toggle reflects the current state.
        inventory.setItem(30, tablistEnabled == null
                ? gui.unavailable(Material.PLAYER_HEAD,
                        messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.tablist-title"),
                        messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.display-unavailable"))
                : gui.toggle(Material.PLAYER_HEAD,
                        messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.tablist-title"),
                        tablistEnabled,
                        messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.tablist-lore")));
        inventory.setItem(32, gui.item(Material.PLAYER_HEAD, messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.profile-title"), List.of(
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.profile-lore"),
                "",
                messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.profile-click"))));
        inventory.setItem(40, gui.item(Material.BARRIER, messages.getFormattedTextWithoutPrefix(player, "profiles.settings-gui.close"), List.of()));
        player.openInventory(inventory);
    }
}
