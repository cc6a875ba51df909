/*
 * Builds or updates the Bukkit inventory a player sees for a menu. `render` keeps only the items
 * whose conditions the service accepts and splits them into fixed-slot and paginated items. It
 * then works out the page count and the desired stack for each slot. The existing inventory is
 * reused when its size, holder menu id, page and title still match; otherwise a new one is
 * created. Only slots whose contents differ are written. `build` resolves placeholders through the
 * service and applies the head owner, name, lore, model data and glow.
 */
package vrx.nexcore.module.menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import vrx.nexcore.platform.EnchantmentCompat;
import vrx.nexcore.service.MessageService;

final class MenuRenderer {

    private final MenuService service;
    private final MessageService messages;

    MenuRenderer(MenuService service, MessageService messages) {
        this.service = service;
        this.messages = messages;
    }

    MenuService.RenderResult render(Player player, MenuDefinition menu, int requestedPage, Inventory existing) {
        List<MenuItemDefinition> paginated = new ArrayList<>();
        List<MenuItemDefinition> fixed = new ArrayList<>();
        for (MenuItemDefinition item : menu.items()) {
            // Hidden items are dropped before pagination, so they neither take page slots nor
            // count toward the page total.
            if (!service.matches(player, item.condition())) {
                continue;
            }
            (item.paginated() ? paginated : fixed).add(item);
        }
        int pageSize = menu.pageSlots().size();
        // With 11 paginated items and 5 page slots this gives ceil(2.2) = 3 pages, and with no
        // paginated items it gives 1 page. With zero page slots the divisor is clamped to 1, so
        // the count equals the item count, but the check below draws none of them.
        int pages = paginated.isEmpty() ? 1 : Math.max(1, (int) Math.ceil(paginated.size() / (double) Math.max(1, pageSize)));
        // The requested page is clamped into 1..pages, so page 0 or page 7 of 3 becomes 1 or 3.
        int page = Math.max(1, Math.min(requestedPage, pages));
        String title = color(service.resolve(player, menu.title(), page, pages));
        Map<Integer, MenuItemDefinition> clickable = new LinkedHashMap<>();
        Map<Integer, ItemStack> desired = new HashMap<>();

        // Fixed items are placed first. A later item in the same slot overwrites an earlier one,
        // and slots outside 0..size-1 are skipped.
        for (MenuItemDefinition item : fixed) {
            for (int slot : item.slots()) {
                if (slot < 0 || slot >= menu.size()) {
                    continue;
                }
                desired.put(slot, build(player, item, page, pages));
                clickable.put(slot, item);
            }
        }

        // Paginated items go in after fixed ones and overwrite them in shared slots. Page 2 with 5
        // page slots covers item indices 5..9, and i - from picks positions 0..4 of pageSlots.
        if (!paginated.isEmpty() && pageSize > 0) {
            int from = (page - 1) * pageSize;
            int to = Math.min(paginated.size(), from + pageSize);
            for (int i = from; i < to; i++) {
                int slot = menu.pageSlots().get(i - from);
                MenuItemDefinition item = paginated.get(i);
                desired.put(slot, build(player, item, page, pages));
                clickable.put(slot, item);
            }
        }

        Inventory inventory = existing;
        // Any change of size, menu id or page, or a foreign holder, forces a new inventory.
        // `holder` is bound only for the last two tests.
        boolean recreate = inventory == null
                || inventory.getSize() != menu.size()
                || !(inventory.getHolder() instanceof MenuHolder holder)
                || holder.page() != page
                || !holder.menuId().equalsIgnoreCase(menu.id());
        if (recreate) {
            MenuHolder holder = new MenuHolder(menu.id(), page, clickable);
            inventory = Bukkit.createInventory(holder, menu.size(), title);
            holder.inventory(inventory);
        } else {
            MenuHolder holder = (MenuHolder) inventory.getHolder();
            // An open inventory's title cannot be changed in place, so the player's current title
            // is compared. If the player is not viewing this inventory, the new title is assumed
            // and no rebuild happens.
            String current = player.getOpenInventory().getTopInventory() == inventory
                    ? player.getOpenInventory().getTitle() : title;
            if (!current.equals(title)) {
                MenuHolder replacement = new MenuHolder(menu.id(), page, clickable);
                inventory = Bukkit.createInventory(replacement, menu.size(), title);
                replacement.inventory(inventory);
            } else {
                // The map is updated in place, so the holder already attached to the open
                // inventory sees the new click targets.
                holder.clickable().clear();
                holder.clickable().putAll(clickable);
            }
        }

        // Unchanged slots are not rewritten. Slots with no desired stack get null, which clears
        // them.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack want = desired.get(slot);
            ItemStack have = inventory.getItem(slot);
            if (!same(have, want)) {
                inventory.setItem(slot, want);
            }
        }
        return new MenuService.RenderResult(inventory, page, pages);
    }

    private ItemStack build(Player player, MenuItemDefinition def, int page, int pages) {
        ItemStack item;
        // A non-blank head owner yields a player head whose owner is placeholder-resolved; the
        // configured material is then ignored.
        if (!def.headOwner().isBlank()) {
            item = new ItemStack(Material.PLAYER_HEAD);
            ItemMeta raw = item.getItemMeta();
            if (raw instanceof SkullMeta skull) {
                String owner = service.resolve(player, def.headOwner(), page, pages);
                skull.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
                item.setItemMeta(skull);
            }
        } else {
            item = new ItemStack(def.material());
        }
        ItemMeta meta = item.getItemMeta();
        // Without meta there is nothing to decorate, so the bare stack is returned.
        if (meta == null) {
            return item;
        }
        if (!def.name().isEmpty()) {
            meta.setDisplayName(color(service.resolve(player, def.name(), page, pages)));
        }
        if (!def.lore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String line : def.lore()) {
                lore.add(color(service.resolve(player, line, page, pages)));
            }
            meta.setLore(lore);
        }
        if (def.customModelData() != null) {
            try {
                meta.setCustomModelData(def.customModelData());
            } catch (NoSuchMethodError ignored) {
                // Server API without custom model data support; leave the item as is.
            }
        }
        if (def.glow()) {
            // The glint comes from a hidden level-1 unbreaking enchant; if the lookup returns
            // null, only the hide flag is added.
            Enchantment glow = EnchantmentCompat.resolve("unbreaking");
            if (glow != null) {
                meta.addEnchant(glow, 1, true);
            }
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        item.setItemMeta(meta);
        return item;
    }

    private boolean same(ItemStack have, ItemStack want) {
        // Null and air both count as empty and match each other; other stacks use
        // `ItemStack.equals`.
        if (have == null || have.getType().isAir()) {
            return want == null || want.getType().isAir();
        }
        if (want == null || want.getType().isAir()) {
            return false;
        }
        return have.equals(want);
    }

    private String color(String text) {
        // Null text becomes empty, and '&' codes are translated into colour codes.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
