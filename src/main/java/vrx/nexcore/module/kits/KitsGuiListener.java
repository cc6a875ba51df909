/*
 * Handles clicks, drags and closes for the inventories KitsGui opens, recognised by their Holder.
 * In the list a left click claims a kit and a right click previews it, the preview only answers
 * its back button, and the editor lets players add and remove their own items while locking the
 * tagged kit items and the button row. Saving or toggling a flag collects slots 0 to 44 without
 * tags, stores the kit, and reopens the editor from the stored copy on the main thread. Closing an
 * editor that was not saved returns the untagged items to the player.
 */
package vrx.nexcore.module.kits;

import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import vrx.nexcore.database.dto.KitDto;
import vrx.nexcore.service.MessageService;

public final class KitsGuiListener implements Listener {
    private final JavaPlugin plugin;
    private final KitService service;
    private final KitsGui gui;
    private final MessageService messages;

    public KitsGuiListener(JavaPlugin plugin, KitService service, KitsGui gui, MessageService messages) {
        this.plugin = plugin; this.service = service; this.gui = gui; this.messages = messages;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only views owned by KitsGui.Holder and clicked by a player are handled.
        if (!(event.getInventory().getHolder() instanceof KitsGui.Holder holder) || !(event.getWhoClicked() instanceof Player player)) return;

        int raw = event.getRawSlot();
        if (holder.mode == KitsGui.Mode.EDITOR) {
            // These click types can move stacks between slots or out of the view without going
            // through the per-slot seed check below, so the editor refuses them outright.
            boolean dangerous = event.isShiftClick()
                    || event.getClick() == ClickType.NUMBER_KEY
                    || event.getClick() == ClickType.SWAP_OFFHAND
                    || event.getClick() == ClickType.DOUBLE_CLICK
                    || event.getClick() == ClickType.DROP
                    || event.getClick() == ClickType.CONTROL_DROP;
            if (dangerous) {
                event.setCancelled(true);
                return;
            }
            // In the item area an untagged stack may be moved freely, but a tagged kit item stays
            // locked.
            if (raw >= 0 && raw < 45) {
                if (gui.isEditorSeed(event.getCurrentItem())) {
                    event.setCancelled(true);
                }
                return;
            }
            // A raw slot past the top inventory is the player's own inventory, which stays usable
            // in the editor.
            if (raw >= event.getView().getTopInventory().getSize()) return;
        }

        // Every remaining click is cancelled, so list, preview and button slots can never be
        // taken.
        event.setCancelled(true);
        if (raw < 0 || raw >= event.getInventory().getSize()) return;

        if (holder.mode == KitsGui.Mode.LIST) {
            // The slot index is used as the list index; slots with no kit do nothing.
            if (raw >= holder.kits.size()) return;
            KitDto kit = holder.kits.get(raw);
            if (!service.canUse(player, kit)) { messages.send(player, "kits.no-kit-permission", Map.of("kit", kit.name())); return; }
            // Right click previews; any other click closes the view and claims, and the bypass
            // permission is passed on to the claim.
            if (event.isRightClick()) gui.openPreview(player, kit);
            else { player.closeInventory(); service.claim(player, kit, player.hasPermission("nexcore.kits.cooldown.bypass")); }
            return;
        }
        // In the preview only slot 49, the back arrow, does anything; it reloads the list.
        if (holder.mode == KitsGui.Mode.PREVIEW) { if (raw == 49) gui.openList(player); return; }
        if (holder.mode == KitsGui.Mode.EDITOR) {
            KitDto kit = holder.kit;
            // Each toggle saves the kit with one flag inverted and the other two unchanged; for a
            // kit with oneTime true, slot 46 stores it with oneTime false.
            if (raw == 46) updateFromEditor(player, holder, !kit.oneTime(), kit.firstJoin(), kit.permissionRequired());
            else if (raw == 47) updateFromEditor(player, holder, kit.oneTime(), !kit.firstJoin(), kit.permissionRequired());
            else if (raw == 48) updateFromEditor(player, holder, kit.oneTime(), kit.firstJoin(), !kit.permissionRequired());
            else if (raw == 53) saveContents(player, holder);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof KitsGui.Holder holder)) return;
        // Drags are refused in the list and preview; in the editor only those that touch the
        // button row or a tagged item are refused.
        if (holder.mode != KitsGui.Mode.EDITOR) { event.setCancelled(true); return; }
        for (int slot : event.getRawSlots()) {
            if (slot >= 45 && slot < 54) { event.setCancelled(true); return; }
            if (slot >= 0 && slot < 45 && gui.isEditorSeed(event.getView().getTopInventory().getItem(slot))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Skipped for other views, non-editors, saved editors and non-player viewers.
        if (!(event.getInventory().getHolder() instanceof KitsGui.Holder holder) || holder.mode != KitsGui.Mode.EDITOR || holder.saved
                || !(event.getPlayer() instanceof Player player)) return;
        // Items placed in the editor but neither saved nor toggled into the kit go back to the player.
        for (int i = 0; i < 45; i++) {
            ItemStack item = holder.inventory.getItem(i);
            if (item == null || gui.isEditorSeed(item)) continue;
            holder.inventory.setItem(i, null);
            // addItem returns the stacks that did not fit, and each of those is dropped at the
            // player's feet.
            player.getInventory().addItem(item).values().forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        }
    }

    private void saveContents(Player player, KitsGui.Holder holder) {
        // Tags are removed before encoding, so the stored kit never carries the editor marker.
        ItemStack[] items = new ItemStack[45];
        for (int i = 0; i < 45; i++) {
            ItemStack item = holder.inventory.getItem(i);
            items[i] = item == null ? null : gui.stripEditorSeed(item);
        }
        KitDto old = holder.kit;
        // Only the items and the update time change; the flags are kept from the kit shown.
        KitDto updated = new KitDto(old.name(), ItemStackCodec.encode(items), old.icon(), old.cooldownMillis(), old.oneTime(), old.firstJoin(), old.permissionRequired(), old.createdAt(), System.currentTimeMillis());
        // Set before the save, so the close event fired when serviceResult opens a new editor
        // leaves the old view's items alone.
        holder.saved = true;
        service.save(updated).whenComplete((v,e) -> serviceResult(player, updated, e, "kits.saved"));
    }

    private void updateFromEditor(Player player, KitsGui.Holder holder, boolean oneTime, boolean firstJoin, boolean permission) {
        ItemStack[] items = new ItemStack[45];
        for (int i = 0; i < 45; i++) {
            ItemStack item = holder.inventory.getItem(i);
            items[i] = item == null ? null : gui.stripEditorSeed(item);
        }
        KitDto old = holder.kit;
        KitDto kit = new KitDto(old.name(), ItemStackCodec.encode(items), old.icon(), old.cooldownMillis(), oneTime, firstJoin, permission, old.createdAt(), System.currentTimeMillis());
        // As in saveContents, the current items are stored along with the flags, so items added
        // before a toggle are kept instead of being returned on close.
        holder.saved = true;
        service.save(kit).whenComplete((v,e) -> serviceResult(player, kit, e, null));
    }

    private void serviceResult(Player player, KitDto kit, Throwable error, String message) {
        // The save may complete off the main thread, so the reply and the reopened editor are
        // scheduled back onto it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (error != null) { messages.send(player, "kits.database-error"); return; }
            if (message != null) messages.send(player, message, Map.of("kit", kit.name()));
            // The editor is rebuilt from the updated kit, so the items just saved now appear as
            // tagged kit items and the buttons show the new flags.
            gui.openEditor(player, kit);
        });
    }
}
