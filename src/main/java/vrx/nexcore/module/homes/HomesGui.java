/*
 * Builds a paged chest menu of one player's homes and turns clicks on it into actions. open asks
 * HomesService for the owner's homes asynchronously. On success, render sorts the homes by name,
 * fills the content slots of the chosen page and puts previous, close and next buttons in the
 * bottom row. The Holder attached to each inventory keeps the owner, the page bounds and the
 * slot-to-home map. handleClick uses that holder to change page, close the menu or teleport
 * through HomeTeleportService. The menu size and icons come from the GUI config, with defaults.
 */
package vrx.nexcore.module.homes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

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
import vrx.nexcore.database.dto.HomeDto;
import vrx.nexcore.service.MessageService;

/** Paged home list; clicking a home teleports the viewer to it. */
public final class HomesGui {
    private final DatabaseManager database;
    private final ConfigService configs;
    private final MessageService messages;
    private final HomesService homes;
    private final HomeTeleportService teleports;

    public HomesGui(DatabaseManager database, ConfigService configs, MessageService messages, HomesService homes, HomeTeleportService teleports) {
        this.database = Objects.requireNonNull(database, "database");
        this.configs = Objects.requireNonNull(configs, "configs");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.homes = Objects.requireNonNull(homes, "homes");
        this.teleports = Objects.requireNonNull(teleports, "teleports");
    }

    public void open(Player viewer, UUID owner, String ownerName, boolean admin, int page) {
        // The failure message tells a connected database, where the query itself failed, apart
        // from storage that is not connected yet.
        homes.loadHomes(owner, list -> render(viewer, owner, ownerName, admin, page, list),
                () -> messages.sendPlayer(viewer, database.isConnected() ? "homes.database-error" : "homes.storage-not-ready"));
    }

    private void render(Player viewer, UUID owner, String ownerName, boolean admin, int requestedPage, List<HomeDto> list) {
        // Sorting ignores case, so the same homes land on the same pages each time the menu opens.
        List<HomeDto> sorted = list.stream().sorted((a, b) -> a.name().compareToIgnoreCase(b.name())).toList();
        int size = size();
        // The bottom row of nine slots is kept for navigation, so only the rows above it hold
        // homes.
        int content = size - 9;
        // With 27 slots there are 18 content slots, so 40 homes give (39)/18 = 2, which is three
        // pages. An empty list gives -1/18 = 0 under Java's truncating division, which is one
        // empty page.
        int maxPage = Math.max(0, (sorted.size() - 1) / content);
        // Clamps the request to 0..maxPage, so a page number that is stale after deletions opens
        // the last existing page.
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        Holder holder = new Holder(owner, ownerName, admin, page, maxPage);
        Inventory inventory = Bukkit.createInventory(holder, size, text(viewer, "homes.gui-title", Map.of("player", ownerName, "page", page + 1)));
        // The inventory needs the holder at creation, so the holder's inventory field can only be
        // filled in afterwards.
        holder.inventory = inventory;
        Material icon = material("gui.homes.home-material", Material.RED_BED);
        // Starts at the first home of this page and stops at the end of the list or when the
        // content slots run out.
        for (int i = page * content, slot = 0; i < sorted.size() && slot < content; i++, slot++) {
            HomeDto home = sorted.get(i);
            // Only content slots are mapped, so handleClick finds no home on navigation or empty
            // slots.
            holder.homes.put(slot, home);
            inventory.setItem(slot, item(icon, text(viewer, "homes.gui-home-name", Map.of("home", home.name())), List.of(
                    text(viewer, "homes.gui-home-location", Map.of("world", home.world(), "x", (long) Math.floor(home.x()),
                            "y", (long) Math.floor(home.y()), "z", (long) Math.floor(home.z()))),
                    text(viewer, "homes.gui-click", Map.of()))));
        }
        int nav = size - 9;
        // Previous sits in the first bottom-row slot and appears only when an earlier page exists.
        if (page > 0) inventory.setItem(nav, item(material("gui.homes.previous-material", Material.ARROW), text(viewer, "homes.gui-previous", Map.of()), List.of()));
        // Close sits in the middle of the bottom row, four slots after the first.
        inventory.setItem(nav + 4, item(material("gui.homes.back-material", Material.BARRIER), text(viewer, "homes.gui-close", Map.of()), List.of()));
        // Next sits in the last slot and appears only when a later page exists.
        if (page < maxPage) inventory.setItem(size - 1, item(material("gui.homes.next-material", Material.ARROW), text(viewer, "homes.gui-next", Map.of()), List.of()));
        viewer.openInventory(inventory);
    }

    public void handleClick(Player viewer, Holder holder, int slot) {
        // The layout is recomputed from the inventory's own size, so it matches what render built.
        int nav = holder.inventory.getSize() - 9;
        // The page checks mirror render. A click on the empty previous slot of the first page
        // falls through to the home lookup, finds nothing and does nothing.
        if (slot == nav && holder.page > 0) {
            // Reopening reloads the homes from storage, so the new page reflects changes made in
            // the meantime.
            open(viewer, holder.owner, holder.ownerName, holder.admin, holder.page - 1);
        } else if (slot == holder.inventory.getSize() - 1 && holder.page < holder.maxPage) {
            open(viewer, holder.owner, holder.ownerName, holder.admin, holder.page + 1);
        } else if (slot == nav + 4) {
            viewer.closeInventory();
        } else {
            HomeDto home = holder.homes.get(slot);
            if (home == null) return;
            // The menu is closed before the teleport starts.
            viewer.closeInventory();
            teleports.teleport(viewer, home);
        }
    }

    private int size() {
        // Without a configured size the menu has 27 slots.
        int value = configs.view(ConfigFile.GUI).contains("gui.homes.size") ? configs.view(ConfigFile.GUI).getInt("gui.homes.size", 18, 54) : 27;
        // Rounds down to whole rows with at least two rows, one for content and one for
        // navigation, so 40 becomes 36.
        return Math.max(18, value / 9 * 9);
    }

    private Material material(String path, Material fallback) {
        // A missing path gives the fallback, and so does any runtime exception while the material
        // is read.
        try {
            return configs.view(ConfigFile.GUI).contains(path) ? configs.view(ConfigFile.GUI).getMaterial(path) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private String text(Player viewer, String key, Map<String, ?> placeholders) {
        return messages.getFormattedTextWithoutPrefix(viewer, key, placeholders);
    }

    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Without item meta the item keeps its default name.
        if (meta != null) {
            meta.setDisplayName(name);
            // Lore is set only when there is some, because the navigation buttons pass empty
            // lists.
            if (!lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Inventory holder of one opened homes page. */
    public static final class Holder implements InventoryHolder {
        private final UUID owner;
        private final String ownerName;
        private final boolean admin;
        private final int page;
        private final int maxPage;
        /**
         * Maps slot numbers of this page only to the homes shown there.
         */
        private final Map<Integer, HomeDto> homes = new HashMap<>();
        /**
         * Set by render right after construction, and getInventory returns null until then.
         */
        private Inventory inventory;

        private Holder(UUID owner, String ownerName, boolean admin, int page, int maxPage) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.admin = admin;
            this.page = page;
            this.maxPage = maxPage;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
