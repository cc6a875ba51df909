/*
 * Builds the rules chest inventories: an overview of categories and a view of a single category
 * page. Each inventory is owned by a Holder that records its mode, the acceptance and editor
 * flags, the slot-to-category mapping and the shown indices. Both views frame the border with
 * filler, put an info item in slot 4 and controls on the bottom row. The accept button appears
 * only when acceptance is required, and it stays locked until every page is read if the settings
 * demand that.
 */
package vrx.nexcore.module.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.service.MessageService;

public final class RulesGui {

    public enum Mode { CATEGORIES, PAGE }

    /**
     * percent rounds to the nearest whole number and caps at 100: 7 of 9 pages gives 77.8, shown
     * as 78. With no pages it reports 100.
     */
    public record Progress(int readPages, int totalPages, Set<String> completedCategories, boolean complete) {
        public int percent() {
            return totalPages <= 0 ? 100 : Math.min(100, (int) Math.round((readPages * 100.0D) / totalPages));
        }
    }

    /**
     * Created before its inventory because createInventory needs the holder; the inventory field
     * is filled straight after.
     */
    public static final class Holder implements InventoryHolder {
        private final Mode mode;
        private final boolean acceptanceRequired;
        private final boolean editor;
        /**
         * Maps an inventory slot to an index in settings.categories(); it is an empty immutable
         * map in page mode.
         */
        private final Map<Integer, Integer> categorySlots;
        /**
         * categoryIndex and pageIndex are -1 in category mode.
         */
        private final int categoryIndex;
        private final int pageIndex;
        private Inventory inventory;

        private Holder(Mode mode, boolean acceptanceRequired, boolean editor, Map<Integer, Integer> categorySlots, int categoryIndex, int pageIndex) {
            this.mode = mode;
            this.acceptanceRequired = acceptanceRequired;
            this.editor = editor;
            this.categorySlots = categorySlots;
            this.categoryIndex = categoryIndex;
            this.pageIndex = pageIndex;
        }

        public Mode mode() { return mode; }
        public boolean acceptanceRequired() { return acceptanceRequired; }
        public boolean editor() { return editor; }
        public Map<Integer, Integer> categorySlots() { return categorySlots; }
        public int categoryIndex() { return categoryIndex; }
        public int pageIndex() { return pageIndex; }
        @Override public Inventory getInventory() { return inventory; }
    }

    private final MessageService messages;
    private final RulesSettings settings;

    public RulesGui(MessageService messages, RulesSettings settings) {
        this.messages = messages;
        this.settings = settings;
    }

    public void openCategories(Player player, boolean acceptanceRequired, boolean editor, Progress progress) {
        Holder holder = new Holder(Mode.CATEGORIES, acceptanceRequired, editor, new HashMap<>(), -1, -1);
        Inventory inventory = Bukkit.createInventory(holder, settings.guiSize(), text(player, "rules.gui.title", Map.of("version", settings.version())));
        // Until this assignment getInventory returns null.
        holder.inventory = inventory;
        // Decorating first lets the later setItem calls overwrite border slots such as 4 and the
        // bottom-row controls.
        decorate(inventory);

        inventory.setItem(4, item(settings.infoMaterial(), text(player, "rules.gui.info-title", Map.of()), List.of(
                text(player, "rules.gui.info-version", Map.of("version", settings.version())),
                text(player, "rules.gui.info-categories", Map.of("categories", settings.categories().size())),
                text(player, "rules.gui.info-progress", Map.of("read", progress.readPages(), "total", progress.totalPages(), "percent", progress.percent()))
        )));

        // Categories beyond the available slots are not shown; a 54-slot inventory has 4 inner
        // rows × 3 columns = 12 slots.
        List<Integer> slots = categorySlots(settings.guiSize());
        for (int index = 0; index < settings.categories().size() && index < slots.size(); index++) {
            RuleCategory category = settings.categories().get(index);
            int slot = slots.get(index);
            boolean complete = progress.completedCategories().contains(category.id());
            List<String> lore = new ArrayList<>();
            category.description().forEach(line -> lore.add(color(line)));
            // A blank spacer separates the description from the page count only when there is a
            // description.
            if (!lore.isEmpty()) lore.add(" ");
            lore.add(text(player, "rules.gui.category-pages", Map.of("pages", category.pages().size())));
            lore.add(text(player, complete ? "rules.gui.category-complete" : "rules.gui.category-open", Map.of("pages", category.pages().size())));
            inventory.setItem(slot, item(category.icon(), color(category.displayName()), lore));
            holder.categorySlots.put(slot, index);
        }

        // bottom is the first slot of the last row: for 54 slots it is 45, so progress goes at 47
        // and accept at 51.
        int bottom = settings.guiSize() - 9;
        inventory.setItem(bottom + 2, item(settings.progressMaterial(), text(player, "rules.gui.progress-title", Map.of()), List.of(
                text(player, "rules.gui.progress-lore", Map.of("read", progress.readPages(), "total", progress.totalPages(), "percent", progress.percent()))
        )));
        if (acceptanceRequired) inventory.setItem(bottom + 6, acceptItem(player, progress));
        player.openInventory(inventory);
    }

    public void openPage(Player player, int categoryIndex, int pageIndex, boolean acceptanceRequired, boolean editor, Progress progress) {
        if (categoryIndex < 0 || categoryIndex >= settings.categories().size()) return;
        RuleCategory category = settings.categories().get(categoryIndex);
        // Clamps the requested page into the category's range, so page 5 of 3 shows index 2 and -1
        // shows 0.
        int safePage = Math.max(0, Math.min(pageIndex, category.pages().size() - 1));
        Holder holder = new Holder(Mode.PAGE, acceptanceRequired, editor, Map.of(), categoryIndex, safePage);
        Inventory inventory = Bukkit.createInventory(holder, settings.guiSize(), text(player, "rules.gui.page-title", Map.of(
                "category", strip(category.displayName()), "page", safePage + 1, "pages", category.pages().size())));
        holder.inventory = inventory;
        decorate(inventory);

        inventory.setItem(4, item(category.icon(), color(category.displayName()), List.of(
                text(player, "rules.gui.page-progress", Map.of("page", safePage + 1, "pages", category.pages().size())),
                text(player, "rules.gui.info-progress", Map.of("read", progress.readPages(), "total", progress.totalPages(), "percent", progress.percent()))
        )));

        List<String> lore = new ArrayList<>();
        for (String line : category.pages().get(safePage)) lore.add(color(line));
        lore.add(" ");
        lore.add(text(player, "rules.gui.read-marker", Map.of()));
        if (editor) lore.add(text(player, "rules.gui.edit-hint", Map.of()));
        // The page book goes to slot 22, or to half the size for smaller inventories: 27 slots
        // give 13, the middle of the grid.
        inventory.setItem(Math.min(22, settings.guiSize() / 2), item(Material.WRITABLE_BOOK,
                text(player, "rules.gui.rules-page-title", Map.of("page", safePage + 1)), lore));

        int bottom = settings.guiSize() - 9;
        // Previous appears only after the first page and next only when another page follows,
        // while back is always shown.
        if (safePage > 0) inventory.setItem(bottom, item(settings.previousMaterial(), text(player, "rules.gui.previous", Map.of()), List.of()));
        inventory.setItem(bottom + 4, item(settings.backMaterial(), text(player, "rules.gui.back", Map.of()), List.of()));
        if (safePage + 1 < category.pages().size()) inventory.setItem(bottom + 8, item(settings.nextMaterial(), text(player, "rules.gui.next", Map.of()), List.of()));
        if (acceptanceRequired) inventory.setItem(bottom + 6, acceptItem(player, progress));
        player.openInventory(inventory);
    }

    private ItemStack acceptItem(Player player, Progress progress) {
        // The button is unlocked when reading everything is not required or all pages have been
        // read; otherwise the locked material and lore are used.
        boolean unlocked = !settings.requireReadAll() || progress.complete();
        Map<String, Object> placeholders = Map.of("version", settings.version(), "read", progress.readPages(),
                "total", progress.totalPages(), "percent", progress.percent());
        List<String> lore = unlocked
                ? List.of(text(player, "rules.gui.accept-lore", placeholders), text(player, "rules.gui.accept-ready-lore", placeholders))
                : List.of(text(player, "rules.gui.accept-locked-lore", placeholders), text(player, "rules.gui.accept-progress-lore", placeholders));
        return item(unlocked ? settings.acceptMaterial() : settings.lockedMaterial(),
                text(player, unlocked ? "rules.gui.accept-title" : "rules.gui.accept-locked-title", Map.of()), lore);
    }

    /**
     * Fills the top and bottom rows and the first and last columns, so a 27-slot inventory keeps
     * only slots 10–16 free.
     */
    private void decorate(Inventory inventory) {
        ItemStack filler = item(settings.fillerMaterial(), " ", List.of());
        int size = inventory.getSize();
        for (int slot = 0; slot < size; slot++) {
            int row = slot / 9;
            int col = slot % 9;
            if (row == 0 || row == (size / 9) - 1 || col == 0 || col == 8) inventory.setItem(slot, filler);
        }
    }

    /**
     * Uses columns 2, 4 and 6 of every row except the first and last, so 27 slots give 11, 13 and
     * 15.
     */
    private List<Integer> categorySlots(int size) {
        List<Integer> slots = new ArrayList<>();
        int rows = size / 9;
        for (int row = 1; row < rows - 1; row++) for (int col : List.of(2, 4, 6)) slots.add(row * 9 + col);
        return slots;
    }

    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Some materials have no meta (air, for example); such items are returned without a name
        // or lore.
        if (meta != null) {
            meta.setDisplayName(name);
            if (!lore.isEmpty()) meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    private String text(Player player, String key, Map<String, ?> placeholders) {
        // Message text is fetched without the chat prefix, because it is used as item names, lore
        // and titles.
        return messages.getFormattedTextWithoutPrefix(player, key, placeholders);
    }

    private String color(String value) {
        return ChatColor.translateAlternateColorCodes('&', value);
    }

    private String strip(String value) {
        // Colour codes are translated first so that &-codes are removed from the plain title text
        // as well.
        return ChatColor.stripColor(color(value));
    }
}
