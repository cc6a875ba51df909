/*
 * Builds health center menus from a fresh DoctorService report each time one opens. The overview
 * is a 45-slot page showing the overall status, four category buttons, a text-report button and a
 * close button. Each category page has 54 slots, with its checks on top and back and refresh
 * buttons below. The view stored in each inventory's holder decides how handleClick reads a slot,
 * so the slots used there must match where the items are placed. All labels come from
 * MessageService for the viewing player.
 */
package vrx.nexcore.health;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.main;
import vrx.nexcore.service.DoctorService;
import vrx.nexcore.service.MessageService;

final class HealthCenterService {
    private final main plugin;
    private final GuiManager gui;
    private final DoctorService doctor;
    private final MessageService messages;

    HealthCenterService(main plugin) {
        this.plugin = plugin;
        this.gui = plugin.getGuiManager();
        this.doctor = new DoctorService(plugin);
        this.messages = plugin.getMessageService();
    }

    void openOverview(Player player) {
        // The report is recomputed on every open, so refreshing a page is simply rebuilding it.
        DoctorService.Report report = doctor.report();
        Inventory inv = create(player, HealthCenterView.OVERVIEW, 45, "health-center.title.overview");

        inv.setItem(4, statusItem(player, report));
        inv.setItem(19, categoryItem(player, Material.REDSTONE_TORCH, "health-center.database", report, DoctorService.Category.DATABASE));
        inv.setItem(21, categoryItem(player, Material.COMPARATOR, "health-center.modules", report, DoctorService.Category.MODULES));
        inv.setItem(23, categoryItem(player, Material.CHEST, "health-center.storage", report, DoctorService.Category.STORAGE));
        inv.setItem(25, categoryItem(player, Material.REPEATER, "health-center.system", report, DoctorService.Category.SYSTEM));
        inv.setItem(31, gui.item(Material.PAPER, text(player, "health-center.text-report"), List.of(text(player, "health-center.text-report-lore"))));
        inv.setItem(40, gui.item(Material.BARRIER, text(player, "health-center.close"), List.of()));
        // Framing runs after the content is placed, so it fills only the free slots and leaves the
        // buttons alone, except items of the frame material.
        gui.frame(inv);
        player.openInventory(inv);
    }

    void handleClick(Player player, HealthCenterView view, int slot) {
        if (view == HealthCenterView.OVERVIEW) {
            switch (slot) {
                case 19 -> openCategory(player, HealthCenterView.DATABASE, DoctorService.Category.DATABASE, "health-center.title.database");
                case 21 -> openCategory(player, HealthCenterView.MODULES, DoctorService.Category.MODULES, "health-center.title.modules");
                case 23 -> openCategory(player, HealthCenterView.STORAGE, DoctorService.Category.STORAGE, "health-center.title.storage");
                case 25 -> openCategory(player, HealthCenterView.SYSTEM, DoctorService.Category.SYSTEM, "health-center.title.system");
                case 31 -> {
                    // The menu closes before the full text report runs for the player.
                    player.closeInventory();
                    doctor.run(player);
                }
                case 40 -> player.closeInventory();
                default -> {
                }
            }
            return;
        }

        // On a category page, only slot 49 (back) and slot 53 (refresh) react. All other slots do
        // nothing.
        if (slot == 49) {
            openOverview(player);
        } else if (slot == 53) {
            // category would throw for OVERVIEW, but overview clicks return above and never reach
            // this line.
            openCategory(player, view, category(view), titleKey(view));
        }
    }

    private void openCategory(Player player, HealthCenterView view, DoctorService.Category category, String titleKey) {
        DoctorService.Report report = doctor.report();
        Inventory inv = create(player, view, 54, titleKey);
        List<DoctorService.Check> checks = report.checks().stream().filter(c -> c.category() == category).toList();
        // Only the first 45 matching checks are shown, in slots 0–44; any more are left out. The
        // bottom row stays free for navigation and frame.
        for (int i = 0; i < Math.min(45, checks.size()); i++) inv.setItem(i, checkItem(player, checks.get(i)));
        inv.setItem(49, gui.item(gui.theme().backMaterial(), text(player, "health-center.back"), List.of()));
        inv.setItem(53, gui.item(Material.CLOCK, text(player, "health-center.refresh"), List.of(text(player, "health-center.refresh-lore"))));
        gui.frame(inv);
        player.openInventory(inv);
    }

    private ItemStack statusItem(Player player, DoctorService.Report report) {
        // Each of the three statuses maps to its own concrete color and its own message key.
        Material material = switch (report.status()) {
            case HEALTHY -> Material.LIME_CONCRETE;
            case WARNING -> Material.YELLOW_CONCRETE;
            case CRITICAL -> Material.RED_CONCRETE;
        };
        String key = switch (report.status()) {
            case HEALTHY -> "health-center.status.healthy";
            case WARNING -> "health-center.status.warning";
            case CRITICAL -> "health-center.status.critical";
        };
        return gui.item(material, text(player, key), List.of(
                text(player, "health-center.summary", Map.of("warnings", report.warnings(), "failures", report.failures())),
                text(player, "health-center.score", Map.of("score", report.healthScore()))
        ));
    }

    private ItemStack categoryItem(Player player, Material material, String titleKey, DoctorService.Report report, DoctorService.Category category) {
        // Each count is a separate pass over all checks. The total also includes OK checks, so for
        // 3 OK, 1 WARN and 2 FAIL it shows 6 checks, 1 warning and 2 failures.
        long warnings = report.checks().stream().filter(c -> c.category() == category && c.level() == DoctorService.Level.WARN).count();
        long failures = report.checks().stream().filter(c -> c.category() == category && c.level() == DoctorService.Level.FAIL).count();
        long total = report.checks().stream().filter(c -> c.category() == category).count();
        return gui.item(material, text(player, titleKey), List.of(
                text(player, "health-center.category-summary", Map.of("checks", total, "warnings", warnings, "failures", failures)),
                text(player, "health-center.open-category")
        ));
    }

    private ItemStack checkItem(Player player, DoctorService.Check check) {
        Material material = switch (check.level()) {
            case OK -> gui.theme().successMaterial();
            case WARN -> gui.theme().warningMaterial();
            case FAIL -> gui.theme().dangerMaterial();
        };
        List<String> lore = new ArrayList<>();
        // The raw '&' codes put here are translated later by gui.item, along with the
        // recommendation text.
        lore.add("&7" + check.detail());
        if (check.recommendation() != null && !check.recommendation().isBlank()) {
            lore.add("");
            lore.add(text(player, "health-center.recommendation"));
            lore.add("&f" + check.recommendation());
        }
        // A FAIL check named "Pool" is given the name "&c✖ &fPool".
        return gui.item(material, prefix(check.level()) + " &f" + check.name(), lore);
    }

    private static String prefix(DoctorService.Level level) {
        return switch (level) {
            case OK -> "&a✔";
            case WARN -> "&e⚠";
            case FAIL -> "&c✖";
        };
    }

    private Inventory create(Player player, HealthCenterView view, int size, String key) {
        return Bukkit.createInventory(new HealthCenterHolder(view), size, text(player, key));
    }

    private DoctorService.Category category(HealthCenterView view) {
        return switch (view) {
            case DATABASE -> DoctorService.Category.DATABASE;
            case MODULES -> DoctorService.Category.MODULES;
            case STORAGE -> DoctorService.Category.STORAGE;
            case SYSTEM -> DoctorService.Category.SYSTEM;
            // Reached only for OVERVIEW, which has no check category.
            default -> throw new IllegalArgumentException("Overview has no detail category");
        };
    }

    private String titleKey(HealthCenterView view) {
        return switch (view) {
            case DATABASE -> "health-center.title.database";
            case MODULES -> "health-center.title.modules";
            case STORAGE -> "health-center.title.storage";
            case SYSTEM -> "health-center.title.system";
            // OVERVIEW uses the overview title.
            default -> "health-center.title.overview";
        };
    }

    private String text(Player player, String key) {
        return messages.getFormattedTextWithoutPrefix(player, key);
    }

    private String text(Player player, String key, Map<String, ?> placeholders) {
        return messages.getFormattedTextWithoutPrefix(player, key, placeholders);
    }
}
