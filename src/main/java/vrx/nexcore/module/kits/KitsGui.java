/*
 * Shows kits in chest inventories in three modes: a clickable list of kits, a read-only preview of
 * one kit's items, and an editor where the kit's stored items fill slots 0 to 44 and flag buttons
 * sit in the bottom row. Each inventory is owned by a Holder that records the mode, the kit or
 * kits shown and the inventory itself, so the listener can recognise these views and map a clicked
 * slot back to a kit. Items copied from a stored kit into the editor are tagged in their
 * persistent data, and the listener uses isEditorSeed and stripEditorSeed to tell them apart from
 * items the player adds.
 */
package vrx.nexcore.module.kits;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.database.dto.KitDto;
import vrx.nexcore.service.MessageService;

public final class KitsGui {
    private final JavaPlugin plugin;
    private final KitService service;
    private final MessageService messages;
    /**
     * Key of the byte tag written onto editor copies of stored kit items; only its presence is
     * checked, never its value.
     */
    private final NamespacedKey editorSeedKey;

    public KitsGui(JavaPlugin plugin, KitService service, MessageService messages) {
        this.plugin = plugin;
        this.service = service;
        this.messages = messages;
        this.editorSeedKey = new NamespacedKey(plugin, "kit_editor_seed");
    }

    public void openList(Player player) {
        // The kit query completes off the main thread, so the result is handed back through the
        // scheduler before any inventory is built or opened.
        service.all().whenComplete((kits, error) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) { messages.send(player, "kits.database-error"); return; }
            int size = service.settings().guiSize();
            // The holder keeps the full kit list in slot order, so the listener reads the kit for
            // slot n as kits.get(n).
            Holder holder = new Holder(Mode.LIST, null, kits);
            Inventory inv = Bukkit.createInventory(holder, size, messages.getFormattedTextWithoutPrefix(player, "kits.gui-title"));
            // The holder must exist before createInventory, so its inventory reference can only be
            // filled in afterwards.
            holder.inventory = inv;
            int slot = 0;
            for (KitDto kit : kits) {
                // Kits beyond the configured size get no slot; with size 27 and 30 kits, only the
                // first 27 are shown.
                if (slot >= size) break;
                Material material = Material.matchMaterial(kit.icon());
                // An unknown or non-item icon name falls back to a chest.
                if (material == null || !material.isItem()) material = Material.CHEST;
                ItemStack icon = new ItemStack(material);
                ItemMeta meta = icon.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName("§e" + kit.name());
                    List<String> lore = new ArrayList<>();
                    // The lore is chosen per viewer, so the same kit can read as claimable for one
                    // player and locked for another.
                    lore.add(service.canUse(player, kit) ? "§7Left click: claim" : "§cPermission required");
                    lore.add("§7Right click: preview");
                    if (kit.oneTime()) lore.add("§6One-time kit");
                    if (kit.cooldownMillis() > 0L) lore.add("§7Cooldown: §f" + KitService.formatDuration(kit.cooldownMillis()));
                    meta.setLore(lore);
                    icon.setItemMeta(meta);
                }
                inv.setItem(slot++, icon);
            }
            player.openInventory(inv);
        }));
    }

    public void openPreview(Player player, KitDto kit) {
        // Only the first 45 decoded items are shown, leaving row six for the back button in slot
        // 49, which the listener turns into a return to the list.
        ItemStack[] items = ItemStackCodec.decode(kit.items());
        Holder holder = new Holder(Mode.PREVIEW, kit, List.of(kit));
        Inventory inv = Bukkit.createInventory(holder, 54, messages.getFormattedTextWithoutPrefix(player, "kits.gui-preview", Map.of("kit", kit.name())));
        holder.inventory = inv;
        // Clones keep the shown stacks separate from the decoded array.
        for (int i = 0; i < Math.min(45, items.length); i++) if (items[i] != null) inv.setItem(i, items[i].clone());
        inv.setItem(49, button(Material.ARROW, "§eBack"));
        player.openInventory(inv);
    }

    public void openEditor(Player player, KitDto kit) {
        ItemStack[] items = ItemStackCodec.decode(kit.items());
        Holder holder = new Holder(Mode.EDITOR, kit, List.of(kit));
        Inventory inv = Bukkit.createInventory(holder, 54, messages.getFormattedTextWithoutPrefix(player, "kits.gui-editor", Map.of("kit", kit.name())));
        holder.inventory = inv;
        // Each stored item is placed as a tagged copy, so the listener can block taking it out and
        // the close handler leaves it in place.
        for (int i = 0; i < Math.min(45, items.length); i++) if (items[i] != null) inv.setItem(i, markEditorSeed(items[i]));
        Material icon = Material.matchMaterial(kit.icon());
        if (icon == null || !icon.isItem()) icon = Material.CHEST;
        // Slots 45 to 48 show the icon and the three flags, and slot 53 is save; the listener acts
        // on 46, 47, 48 and 53.
        inv.setItem(45, button(icon, "§eIcon: §f" + icon.name()));
        inv.setItem(46, button(kit.oneTime() ? Material.LIME_DYE : Material.GRAY_DYE, "§eOne-time: §f" + kit.oneTime()));
        inv.setItem(47, button(kit.firstJoin() ? Material.LIME_DYE : Material.GRAY_DYE, "§eFirst join: §f" + kit.firstJoin()));
        inv.setItem(48, button(kit.permissionRequired() ? Material.LIME_DYE : Material.GRAY_DYE, "§ePermission: §f" + kit.permissionRequired()));
        inv.setItem(53, button(Material.EMERALD_BLOCK, "§aSave"));
        player.openInventory(inv);
    }

    /**
     * True only for a non-air stack whose meta carries the seed tag.
     */
    boolean isEditorSeed(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(editorSeedKey, PersistentDataType.BYTE);
    }

    /**
     * Works on a clone, so the stack still in the inventory keeps its tag; null passes through as
     * null.
     */
    ItemStack stripEditorSeed(ItemStack item) {
        if (item == null) return null;
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta != null) { meta.getPersistentDataContainer().remove(editorSeedKey); copy.setItemMeta(meta); }
        return copy;
    }

    /**
     * A stack with no meta is returned untagged.
     */
    private ItemStack markEditorSeed(ItemStack item) {
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(editorSeedKey, PersistentDataType.BYTE, (byte) 1);
            copy.setItemMeta(meta);
        }
        return copy;
    }

    private ItemStack button(Material m, String name) { ItemStack item = new ItemStack(m); ItemMeta meta = item.getItemMeta(); if (meta != null) { meta.setDisplayName(name); item.setItemMeta(meta);} return item; }

    enum Mode { LIST, PREVIEW, EDITOR }

    public static final class Holder implements InventoryHolder {
        /**
         * saved tells the close handler that the editor contents went into a save, so it should
         * not hand items back.
         */
        final Mode mode; final KitDto kit; final List<KitDto> kits; Inventory inventory; boolean saved;
        Holder(Mode mode, KitDto kit, List<KitDto> kits) { this.mode = mode; this.kit = kit; this.kits = kits; }
        @Override public Inventory getInventory() { return inventory; }
    }
}
