/*
 * Builds a 27-slot summary inventory of the economy configuration for an administrator. It shows
 * the Vault state, the starting and maximum balances, the transfer limits and the tax. open builds
 * three labelled items from the current settings and message templates, then opens the inventory
 * for the viewer. Holder tags the inventory as this GUI and records who opened it.
 */
package vrx.nexcore.module.economy;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.service.MessageService;

public final class EconomyAdminGui {
    private final JavaPlugin plugin;
    private final EconomyService economy;
    private final MessageService messages;
    /**
     * Queried each time the GUI opens, so the status line shows the current Vault registration
     * rather than the state at construction.
     */
    private final BooleanSupplier vaultEnabled;
    public EconomyAdminGui(JavaPlugin plugin, EconomyService economy, MessageService messages, BooleanSupplier vaultEnabled) {
        this.plugin = plugin; this.economy = economy; this.messages = messages; this.vaultEnabled = vaultEnabled; }
    public void open(Player viewer) {
        Holder holder = new Holder(viewer.getUniqueId());
        Inventory inventory = Bukkit.createInventory(holder, 27, messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.title"));
        // The holder has to exist before createInventory is called, so its inventory reference is
        // filled in only afterwards; until then getInventory returns null.
        holder.inventory = inventory;
        EconomySettings s = economy.settings();
        // Slots 11, 13 and 15 lie in the middle row of the three rows of nine, with one empty slot
        // between each item.
        inventory.setItem(11, item(Material.GOLD_INGOT, messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.status"), List.of(
            messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.vault", Map.of("state", vaultEnabled.getAsBoolean() ? "enabled" : "disabled")),
            messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.starting", Map.of("balance", economy.format(s.startingBalance()))),
            messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.maximum", Map.of("balance", economy.format(s.maxBalance()))))));
        // The tax percentage has trailing zeros stripped and is printed in plain notation, so
        // 10.00 shows as 10 rather than 1E+1, followed by the formatted fixed fee; with taxes off
        // the line reads disabled.
        inventory.setItem(13, item(Material.PAPER, messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.transfers"), List.of(
            messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.transfer-range", Map.of("min", economy.format(s.minimumTransfer()), "max", economy.format(s.maximumTransfer()))),
            messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.tax", Map.of("tax", s.taxesEnabled() ? s.taxPercent().stripTrailingZeros().toPlainString() + "% + " + economy.format(s.taxFixed()) : "disabled")))));
        inventory.setItem(15, item(Material.NAME_TAG, messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.commands"), List.of(messages.getFormattedTextWithoutPrefix(viewer, "economy.admin-gui.commands-lore"))));
        viewer.openInventory(inventory);
    }
    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta();
        // Item meta is null for materials that cannot carry it, and edits take effect only once
        // the meta is written back with setItemMeta.
        if (meta != null) { meta.setDisplayName(name); meta.setLore(lore); item.setItemMeta(meta); }
        return item;
    }
    /**
     * Lets inventory handlers recognise this GUI by its holder type and read the UUID of the
     * player it was opened for.
     */
    public static final class Holder implements InventoryHolder {
        private final UUID viewer; private Inventory inventory; Holder(UUID viewer) { this.viewer = viewer; }
        public UUID viewer() { return viewer; } public Inventory getInventory() { return inventory; }
    }
}
