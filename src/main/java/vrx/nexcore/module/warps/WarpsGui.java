/*
 * Shows three kinds of chest inventory for warps: a category menu, a paged warp list (player or
 * admin mode) and a fixed editor for one warp. Each inventory is created with its own holder
 * subclass, which records what each slot stands for, and handleClick dispatches on that holder
 * type to open the next screen, teleport, or change a warp. Warp data arrives through futures from
 * the warp service, and every callback goes back through database.onMainThread before it touches
 * inventories or players. Edits build a changed copy of the warp, save it with update, and reopen
 * the editor with the saved result.
 */
package vrx.nexcore.module.warps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.WarpDto;
import vrx.nexcore.service.MessageService;

/** Lightweight paginated GUI for browsing, teleporting to and editing warps. */
public final class WarpsGui {
    /**
     * In this class the database is only used to run future callbacks on the main thread.
     */
    private final DatabaseManager database;
    private final ConfigService configs;
    private final MessageService messages;
    private final WarpService warps;
    private final WarpTeleportService teleports;

    public WarpsGui(DatabaseManager database, ConfigService configs, MessageService messages, WarpService warps, WarpTeleportService teleports) {
        this.database = database;
        this.configs = configs;
        this.messages = messages;
        this.warps = warps;
        this.teleports = teleports;
    }

    /**
     * A null category shows the category menu when "gui.warps.category-menu" is enabled (default
     * true); otherwise it lists warps, all of them when the category is null and only matching
     * ones when it is not.
     */
    public void openBrowser(Player viewer, String category, int page) {
        warps.findAll().whenComplete((all, error) -> database.onMainThread(() -> {
            if (error != null) { messages.sendPlayer(viewer, "warps.database-error"); return; }
            if (category == null && configs.view(ConfigFile.GUI).getBoolean("gui.warps.category-menu", true)) openCategories(viewer, all);
            else openWarpList(viewer, all, category, page, false);
        }));
    }

    public void openAdmin(Player viewer, int page) {
        warps.findAll().whenComplete((all, error) -> database.onMainThread(() -> {
            if (error != null) { messages.sendPlayer(viewer, "warps.database-error"); return; }
            openWarpList(viewer, all, null, page, true);
        }));
    }

    public void openEditor(Player viewer, String name) {
        warps.find(name).whenComplete((found, error) -> database.onMainThread(() -> {
            if (error != null) { messages.sendPlayer(viewer, "warps.database-error"); return; }
            if (found.isEmpty()) { messages.sendPlayer(viewer, "warps.not-found", Map.of("warp", name)); return; }
            openEditorLoaded(viewer, found.get());
        }));
    }

    private void openCategories(Player viewer, List<WarpDto> all) {
        List<String> categories = new ArrayList<>();
        // Configured categories come first, in their configured order, but only those holding at
        // least one warp this viewer can see.
        for (String category : warps.configuredCategories()) if (all.stream().anyMatch(w -> w.category().equalsIgnoreCase(category) && canSee(viewer, w))) categories.add(category);
        // Categories found on visible warps but not configured are appended after that; names are
        // compared ignoring case, so "Shops" and "shops" give one entry, spelled as first seen.
        for (WarpDto warp : all) if (canSee(viewer, warp) && categories.stream().noneMatch(c -> c.equalsIgnoreCase(warp.category()))) categories.add(warp.category());
        // Rounds the category count up to whole rows: 10 categories give (10+8)/9 = 2 rows, so 18
        // slots, bounded to between 9 and 54.
        int size = normalizedSize(Math.max(9, ((categories.size() + 8) / 9) * 9), 9, 54);
        CategoryHolder holder = new CategoryHolder(); Inventory inventory = Bukkit.createInventory(holder, size, messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-categories-title")); holder.inventory = inventory;
        Material material = material("gui.warps.category-material", Material.CHEST);
        // The i < size bound means that with more than 54 categories the extra ones get no slot.
        for (int i = 0; i < categories.size() && i < size; i++) {
            String category = categories.get(i); holder.categories.put(i, category);
            long count = all.stream().filter(w -> canSee(viewer, w) && w.category().equalsIgnoreCase(category)).count();
            inventory.setItem(i, item(material, messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-category-name", Map.of("category", category)), List.of(messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-category-count", Map.of("count", count)))));
        }
        viewer.openInventory(inventory);
    }

    private void openWarpList(Player viewer, List<WarpDto> all, String category, int requestedPage, boolean admin) {
        // Admin mode skips canSee, so protected warps are listed regardless of the viewer's
        // permissions.
        List<WarpDto> visible = all.stream().filter(w -> admin || canSee(viewer, w)).filter(w -> category == null || w.category().equalsIgnoreCase(category)).toList();
        // The configured size is forced to 18..54 in whole rows, and the last row is kept for
        // navigation, so a size of 27 leaves 18 warp slots.
        int size = normalizedSize(configs.view(ConfigFile.GUI).getInt("gui.warps.size", 18, 54), 18, 54); int content = size - 9;
        // With 40 warps and 18 per page, maxPage = 39/18 = 2 and a requested page 5 becomes 2;
        // with no warps, (0-1)/18 is 0 in integer division, so there is still one empty page 0.
        int maxPage = Math.max(0, (visible.size() - 1) / content); int page = Math.max(0, Math.min(requestedPage, maxPage));
        WarpListHolder holder = new WarpListHolder(category, page, maxPage, admin); String key = admin ? "warps.gui-admin-title" : "warps.gui-title";
        Inventory inventory = Bukkit.createInventory(holder, size, messages.getFormattedTextWithoutPrefix(viewer, key, Map.of("category", category == null ? "all" : category))); holder.inventory = inventory;
        // On page 2 of that example, start = 36 and end = min(40, 54) = 40, so four warps are
        // shown.
        int start = page * content; int end = Math.min(visible.size(), start + content);
        for (int i = start; i < end; i++) {
            // Slots are stored relative to the page, so slot 0 on page 2 maps to the 37th visible
            // warp when it is clicked.
            int slot = i - start; WarpDto warp = visible.get(i); holder.warps.put(slot, warp);
            // Icon names that Bukkit cannot match are shown as an ender pearl.
            Material icon = Material.matchMaterial(warp.icon()); if (icon == null) icon = Material.ENDER_PEARL;
            List<String> lore = new ArrayList<>(); if (!warp.description().isBlank()) lore.add(messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-description", Map.of("description", warp.description())));
            lore.add(messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-category", Map.of("category", warp.category())));
            if (warp.cost().signum() > 0) lore.add(messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-cost", Map.of("cost", warp.cost())));
            if (warp.protectedWarp()) lore.add(messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-protected")); lore.add(messages.getFormattedTextWithoutPrefix(viewer, admin ? "warps.gui-admin-click" : "warps.gui-click"));
            inventory.setItem(slot, item(icon, messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-warp-name", Map.of("warp", warp.name())), lore));
        }
        // The navigation row puts previous in its first slot and back in its middle slot (nav +
        // 4), with next in the last slot; for 27 slots these are 18, 22 and 26. The arrows only
        // appear when there is a page to move to.
        int nav = size - 9; if (page > 0) inventory.setItem(nav, item(material("gui.warps.previous-material", Material.ARROW), messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-previous"), List.of()));
        inventory.setItem(nav + 4, item(material("gui.warps.back-material", Material.BARRIER), messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-back"), List.of()));
        if (page < maxPage) inventory.setItem(size - 1, item(material("gui.warps.next-material", Material.ARROW), messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-next"), List.of()));
        viewer.openInventory(inventory);
    }

    private void openEditorLoaded(Player viewer, WarpDto warp) {
        // The editor always has 27 slots, and the slot numbers used below must match the ones
        // checked in handleEditor.
        EditHolder holder = new EditHolder(warp); Inventory inventory = Bukkit.createInventory(holder, 27, messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-title", Map.of("warp", warp.name()))); holder.inventory = inventory;
        // The warp's icon is not a "gui." path, so material() parses it as a material name and
        // falls back to an ender pearl.
        inventory.setItem(10, item(material(warp.icon(), Material.ENDER_PEARL), messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-icon", Map.of("icon", warp.icon())), List.of()));
        inventory.setItem(11, item(material("gui.warps.category-material", Material.CHEST), messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-category", Map.of("category", warp.category())), List.of()));
        inventory.setItem(12, item(warp.protectedWarp() ? Material.IRON_DOOR : Material.OAK_DOOR, messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-protected", Map.of("value", warp.protectedWarp())), List.of()));
        inventory.setItem(13, item(Material.GOLD_INGOT, messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-cost", Map.of("cost", warp.cost())), List.of(messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-cost-lore"))));
        inventory.setItem(14, item(Material.COMPARATOR, messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-order", Map.of("order", warp.sortOrder())), List.of(messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-order-lore"))));
        inventory.setItem(16, item(material("gui.warps.back-material", Material.BARRIER), messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-back"), List.of()));
        inventory.setItem(22, item(Material.REDSTONE_BLOCK, messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-delete"), List.of(messages.getFormattedTextWithoutPrefix(viewer, "warps.gui-edit-delete-lore"))));
        viewer.openInventory(inventory);
    }

    /**
     * Clicks on slots that the holder does not map, and on holders of other types, do nothing.
     */
    public void handleClick(Player viewer, InventoryHolder rawHolder, int slot, boolean rightClick, boolean shiftClick) {
        if (rawHolder instanceof CategoryHolder categoryHolder) { String category = categoryHolder.categories.get(slot); if (category != null) openBrowser(viewer, category, 0); return; }
        if (rawHolder instanceof WarpListHolder warpListHolder) {
            int size = warpListHolder.getInventory().getSize(); int nav = size - 9;
            // The arrow checks repeat the conditions used when drawing the arrows, so clicking an
            // empty navigation slot does nothing. Navigation slots sit past the content area and
            // can never hold a warp.
            if (slot == nav && warpListHolder.page > 0) { if (warpListHolder.admin) openAdmin(viewer, warpListHolder.page - 1); else openBrowser(viewer, warpListHolder.category, warpListHolder.page - 1); return; }
            if (slot == size - 1 && warpListHolder.page < warpListHolder.maxPage) { if (warpListHolder.admin) openAdmin(viewer, warpListHolder.page + 1); else openBrowser(viewer, warpListHolder.category, warpListHolder.page + 1); return; }
            // Back closes admin lists; a player list filtered to one category returns to the
            // category menu when that menu is enabled, and closes otherwise.
            if (slot == nav + 4) { if (warpListHolder.admin) viewer.closeInventory(); else if (warpListHolder.category != null && configs.view(ConfigFile.GUI).getBoolean("gui.warps.category-menu", true)) openBrowser(viewer, null, 0); else viewer.closeInventory(); return; }
            // Admins get the editor for the warp kept in the holder without reloading it; players
            // have the inventory closed before the teleport is started.
            WarpDto warp = warpListHolder.warps.get(slot); if (warp != null) { if (warpListHolder.admin) openEditorLoaded(viewer, warp); else { viewer.closeInventory(); teleports.teleport(viewer, warp); } } return;
        }
        if (rawHolder instanceof EditHolder editHolder) handleEditor(viewer, editHolder.warp, slot, rightClick, shiftClick);
    }

    private void handleEditor(Player viewer, WarpDto warp, int slot, boolean rightClick, boolean shiftClick) {
        // Back from the editor always returns to the first admin page.
        if (slot == 16) { openAdmin(viewer, 0); return; }
        if (slot == 22) {
            // A plain click on delete only sends a confirmation message; only a shift-click
            // deletes the warp.
            if (!shiftClick) { messages.sendPlayer(viewer, "warps.delete-confirm", Map.of("warp", warp.name())); return; }
            warps.delete(warp.name()).whenComplete((deleted, error) -> database.onMainThread(() -> { if (error != null) messages.sendPlayer(viewer, "warps.database-error"); else { messages.sendPlayer(viewer, "warps.deleted", Map.of("warp", warp.name())); openAdmin(viewer, 0); } })); return;
        }
        // Each editable slot that is clicked produces a changed copy; any other slot leaves
        // changed null.
        WarpDto changed = null;
        // Icons and categories cycle through their configured lists: a left click moves forward,
        // and a right click adds size-1, which moves back one with wrap-around (4 icons at index
        // 0, right click, gives (0+3)%4 = 3). A value not in the list counts as index 0. Cost and
        // sort order step by 1, or by 10 with shift, and a right click subtracts; the new cost is
        // passed through normalizeCost.
        if (slot == 10) { List<String> icons = warps.configuredIcons(); int index = Math.max(0, icons.indexOf(warp.icon().toUpperCase(Locale.ROOT))); String icon = icons.get((index + (rightClick ? icons.size() - 1 : 1)) % icons.size()); changed = copy(warp, null, icon, null, null, null); }
        else if (slot == 11) { List<String> categories = warps.configuredCategories(); int index = Math.max(0, categories.indexOf(warp.category().toLowerCase(Locale.ROOT))); String category = categories.get((index + (rightClick ? categories.size() - 1 : 1)) % categories.size()); changed = copy(warp, category, null, null, null, null); }
        else if (slot == 12) changed = copy(warp, null, null, !warp.protectedWarp(), null, null);
        else if (slot == 13) { BigDecimal step = BigDecimal.valueOf(shiftClick ? 10L : 1L); BigDecimal cost = rightClick ? warp.cost().subtract(step) : warp.cost().add(step); changed = copy(warp, null, null, null, warps.normalizeCost(cost), null); }
        else if (slot == 14) { int step = shiftClick ? 10 : 1; changed = copy(warp, null, null, null, null, warp.sortOrder() + (rightClick ? -step : step)); }
        if (changed == null) return;
        // The editor is redrawn from the value returned by update rather than from the local copy.
        warps.update(changed).whenComplete((saved, error) -> database.onMainThread(() -> { if (error != null) messages.sendPlayer(viewer, "warps.database-error"); else openEditorLoaded(viewer, saved); }));
    }

    /**
     * Null arguments keep the current value, which is why the flag, cost and order parameters are
     * boxed types. Name, location, description and updatedAt are always carried over unchanged.
     */
    private WarpDto copy(WarpDto w, String category, String icon, Boolean protectedWarp, BigDecimal cost, Integer order) {
        return new WarpDto(w.name(), w.world(), w.x(), w.y(), w.z(), w.yaw(), w.pitch(), category == null ? w.category() : category, icon == null ? w.icon() : icon, w.description(), protectedWarp == null ? w.protectedWarp() : protectedWarp, cost == null ? w.cost() : cost, order == null ? w.sortOrder() : order, w.updatedAt());
    }

    /**
     * Unprotected warps are visible to everyone. A protected warp needs either its own permission,
     * built from the lowercased name, or the warps admin permission.
     */
    private boolean canSee(Player viewer, WarpDto warp) { return !warp.protectedWarp() || viewer.hasPermission("nexcore.warp." + warp.name().toLowerCase(Locale.ROOT)) || viewer.hasPermission("nexcore.warps.admin"); }
    /**
     * Clamps the value to min..max and then rounds down to a whole row, never below 9: a value of
     * 50 becomes 45.
     */
    private int normalizedSize(int value, int min, int max) { int bounded = Math.max(min, Math.min(max, value)); return Math.max(9, (bounded / 9) * 9); }
    /**
     * Strings starting with "gui." are read as material keys from the GUI config, and any runtime
     * exception falls back; other strings are parsed as material names.
     */
    private Material material(String path, Material fallback) {
        if (path.startsWith("gui.")) try { return configs.view(ConfigFile.GUI).getMaterial(path); } catch (RuntimeException ignored) { return fallback; }
        Material result = Material.matchMaterial(path); return result == null ? fallback : result;
    }
    /**
     * Name and lore are only applied when the item has meta, and lore is left unset when the list
     * is empty.
     */
    private ItemStack item(Material material, String name, List<String> lore) { ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta(); if (meta != null) { meta.setDisplayName(name); if (!lore.isEmpty()) meta.setLore(lore); item.setItemMeta(meta); } return item; }

    /**
     * The inventory field is set right after Bukkit.createInventory, because the holder has to
     * exist before the inventory; handleClick reads the size back through getInventory.
     */
    private abstract static class BaseHolder implements InventoryHolder { Inventory inventory; @Override public Inventory getInventory() { return inventory; } }
    public static final class CategoryHolder extends BaseHolder { private final Map<Integer, String> categories = new HashMap<>(); }
    /**
     * Keeps the page, last page, category and mode that were drawn, so a click can work out the
     * neighbouring page and return to the same kind of list.
     */
    public static final class WarpListHolder extends BaseHolder { private final String category; private final int page, maxPage; private final boolean admin; private final Map<Integer, WarpDto> warps = new HashMap<>(); private WarpListHolder(String category, int page, int maxPage, boolean admin) { this.category = category; this.page = page; this.maxPage = maxPage; this.admin = admin; } }
    /**
     * Holds the warp snapshot that the editor shows, and each edit is applied to this snapshot.
     */
    public static final class EditHolder extends BaseHolder { private final WarpDto warp; private EditHolder(WarpDto warp) { this.warp = warp; } }
}
