/*
 * A chest-menu editor that lets a player stage changes to module settings in a per-player draft
 * and then write them all at once. open starts a fresh draft and shows the home menu. handleClick
 * sends each click, by view, to a handler that changes the draft and reopens the same menu to
 * redraw it. Settings menus are built from fixed field lists per view; they read saved values from
 * the MODULES config view and show a staged value in their place when one exists. The review menu
 * either drops the draft or hands the staged values for the MODULES file to the config service's
 * transactional apply.
 */
package vrx.nexcore.configeditor;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.main;
import vrx.nexcore.module.NexCoreModule;

final class ConfigEditorService {

    /**
     * Ordered cycle of duration strings stepped through by next. A value not in this list counts
     * as index 0, so the first left click gives "1s" and the first right click gives "24h".
     */
    private static final List<String> DURATIONS = List.of("0s", "1s", "3s", "5s", "10s", "30s", "1m", "5m", "30m", "1h", "24h");

    private final main plugin;
    private final GuiManager gui;
    /**
     * Drafts keyed by player UUID. open replaces any existing draft with an empty one; discarding
     * or a successful apply removes it.
     */
    private final Map<UUID, ConfigEditorSession> sessions = new ConcurrentHashMap<>();

    ConfigEditorService(main plugin) {
        this.plugin = plugin;
        this.gui = plugin.getGuiManager();
    }

    /**
     * Starting the editor always drops an earlier draft for this player, so changes that were
     * never applied are lost when the editor is reopened.
     */
    void open(Player player) {
        this.sessions.put(player.getUniqueId(), new ConfigEditorSession());
        this.openHome(player);
    }

    void handleClick(Player p, ConfigEditorView view, int slot, boolean right, boolean shift) {
        // The handlers and the open methods they call read the session with get, so creating an
        // empty one here when none exists (for example after a discard) ensures they find one.
        ConfigEditorSession s = this.sessions.computeIfAbsent(p.getUniqueId(), k -> new ConfigEditorSession());
        switch (view) {
            case HOME -> this.homeClick(p, slot);
            case MODULES -> this.modulesClick(p, s, slot);
            // All five settings views share one handler; fields(view) supplies the list that maps
            // slots to settings.
            case HOMES, RTP, ECONOMY, BANKING, TELEPORTATION -> this.fieldsClick(p, s, view, slot, right, shift);
            case REVIEW -> this.reviewClick(p, s, slot);
        }
    }

    private void openHome(Player p) {
        // Section buttons sit in slots 10-12 and 14-16, with review in 22; homeClick must use the
        // same slot numbers.
        Inventory inv = this.inv(ConfigEditorView.HOME, 27, "&8NexCore Config Editor");
        inv.setItem(10, this.gui.item(Material.COMPARATOR, "&bModules", List.of("&7Enable or disable NexCore modules.")));
        inv.setItem(11, this.gui.item(Material.RED_BED, "&aHomes", List.of("&7Limits, warmup, cooldown and safety.")));
        inv.setItem(12, this.gui.item(Material.ENDER_PEARL, "&dRTP", List.of("&7Radius, attempts, cooldown and economy.")));
        inv.setItem(14, this.gui.item(Material.GOLD_INGOT, "&6Economy", List.of("&7Balances, limits, transfer and tax.")));
        inv.setItem(15, this.gui.item(Material.ENDER_CHEST, "&eBanking", List.of("&7Balance limits, fees and interest.")));
        inv.setItem(16, this.gui.item(Material.COMPASS, "&bTeleportation", List.of("&7Request timing, warmup and cooldown.")));
        inv.setItem(22, this.gui.item(Material.WRITABLE_BOOK, "&aReview changes", List.of("&7Preview and transactionally apply your draft.")));
        this.gui.frame(inv);
        p.openInventory(inv);
    }

    private void homeClick(Player p, int slot) {
        switch (slot) {
            case 10 -> this.openModules(p);
            case 11 -> this.openFields(p, ConfigEditorView.HOMES);
            case 12 -> this.openFields(p, ConfigEditorView.RTP);
            case 14 -> this.openFields(p, ConfigEditorView.ECONOMY);
            case 15 -> this.openFields(p, ConfigEditorView.BANKING);
            case 16 -> this.openFields(p, ConfigEditorView.TELEPORTATION);
            case 22 -> this.openReview(p);
            default -> {}
        }
    }

    private void openModules(Player p) {
        Inventory inv = this.inv(ConfigEditorView.MODULES, 54, "&8Config Editor &7- Modules");
        // Modules are sorted by id here and again in modulesClick, so slot i names the same module
        // in both. Only the first 45 slots hold modules, which leaves the bottom row for back (49)
        // and review (53).
        List<NexCoreModule> mods = this.plugin.getModuleManager().getModules().stream().sorted(Comparator.comparing(NexCoreModule::getId)).toList();
        ConfigEditorSession s = this.sessions.get(p.getUniqueId());
        for (int i = 0; i < Math.min(45, mods.size()); ++i) {
            NexCoreModule m = mods.get(i);
            String path = "modules." + m.getId() + ".enabled";
            // The saved value defaults to false when the path is missing. stagedOr then returns
            // the draft value if this path was staged, otherwise the saved one.
            boolean cur = this.plugin.getConfigService().view(ConfigFile.MODULES).getBoolean(path, false);
            // The cast relies on every value staged under a modules.*.enabled path being a
            // Boolean, which modulesClick ensures by storing only booleans there.
            boolean val = (Boolean) s.stagedOr(path, cur);
            inv.setItem(i, this.gui.toggle(val ? Material.LIME_DYE : Material.GRAY_DYE, "&f" + m.getDisplayName(), val, "&7ID: &f" + m.getId(), "&eClick to toggle"));
        }
        this.back(inv);
        this.review(inv, s);
        this.gui.frame(inv);
        p.openInventory(inv);
    }

    private void modulesClick(Player p, ConfigEditorSession s, int slot) {
        List<NexCoreModule> mods = this.plugin.getModuleManager().getModules().stream().sorted(Comparator.comparing(NexCoreModule::getId)).toList();
        // Bounds match openModules: with 50 modules, slots 0-44 toggle modules 1-45 in id order,
        // while 49 and 53 navigate.
        if (slot >= 0 && slot < Math.min(45, mods.size())) {
            String path = "modules." + mods.get(slot).getId() + ".enabled";
            boolean cur = this.plugin.getConfigService().view(ConfigFile.MODULES).getBoolean(path, false);
            // The toggle flips the effective value (draft if present, else saved), so a second
            // click stages the saved value again.
            s.set(path, !((Boolean) s.stagedOr(path, cur)).booleanValue());
            // Reopening redraws the whole menu so the lime or gray dye reflects the new draft
            // value.
            this.openModules(p);
        } else if (slot == 49) {
            this.openHome(p);
        } else if (slot == 53) {
            this.openReview(p);
        }
    }

    private void openFields(Player p, ConfigEditorView view) {
        List<EditorField> fields = this.fields(view);
        Inventory inv = this.inv(view, 54, "&8Config Editor &7- " + view.name());
        ConfigEditorSession s = this.sessions.get(p.getUniqueId());
        // Fields fill slots from 0 in list order, capped at 45; fieldsClick maps a slot back to
        // the same index of fields(view).
        for (int i = 0; i < fields.size() && i < 45; ++i) {
            EditorField f = fields.get(i);
            Object current = this.current(f);
            Object value = s.stagedOr(f.path(), current);
            // The lore shows the effective value, draft or saved, together with the click controls
            // that next implements.
            inv.setItem(i, this.gui.item(f.material(), "&f" + f.label(), List.of("&7Current draft: &f" + value, "&8Path: " + f.path(), "&eLeft click: increase/toggle", "&eRight click: decrease", "&7Shift: larger step")));
        }
        this.back(inv);
        this.review(inv, s);
        this.gui.frame(inv);
        p.openInventory(inv);
    }

    private void fieldsClick(Player p, ConfigEditorSession s, ConfigEditorView view, int slot, boolean right, boolean shift) {
        List<EditorField> fs = this.fields(view);
        // Only slots below the list size are fields. The longest list has 10 entries, so the
        // 45-slot cap in openFields never applies.
        if (slot >= 0 && slot < fs.size()) {
            EditorField f = fs.get(slot);
            // The step starts from the effective value, so repeated clicks build on the draft
            // rather than on the saved file.
            Object cur = s.stagedOr(f.path(), this.current(f));
            s.set(f.path(), this.next(f, cur, right, shift));
            this.openFields(p, view);
        } else if (slot == 49) {
            this.openHome(p);
        } else if (slot == 53) {
            this.openReview(p);
        }
    }

    /**
     * Reads the saved value for a field from the MODULES file with a type chosen by its kind:
     * Boolean, int, double, or a String for decimal strings and durations, defaulting to "0" when
     * missing.
     */
    private Object current(EditorField f) {
        ConfigView v = this.plugin.getConfigService().view(ConfigFile.MODULES);
        return switch (f.kind()) {
            case BOOLEAN -> v.getBoolean(f.path(), false);
            case INTEGER -> v.getInt(f.path(), Integer.MIN_VALUE, Integer.MAX_VALUE);
            case DECIMAL -> v.getDouble(f.path(), -Double.MAX_VALUE, Double.MAX_VALUE);
            case DECIMAL_STRING, DURATION -> v.getString(f.path(), "0");
        };
    }

    /**
     * Left click adds the step, right click subtracts it, and shift multiplies it by ten; numbers
     * are clamped to the field's min and max. Durations cycle instead of clamping and ignore
     * shift; booleans ignore both flags.
     */
    private Object next(EditorField f, Object value, boolean right, boolean shift) {
        return switch (f.kind()) {
            case BOOLEAN -> !(Boolean) value;
            case INTEGER -> {
                // Example with step 10, min 1, value 5, shift and right click: step = 10 * 10 * -1
                // = -100, so 5 - 100 = -95, which is clamped up to 1.
                double step = f.step() * (shift ? 10 : 1) * (right ? -1 : 1);
                yield (int) Math.max(f.min(), Math.min(f.max(), ((Number) value).intValue() + step));
            }
            case DECIMAL_STRING, DECIMAL -> {
                // Going through String.valueOf accepts both the Double from current() and a String
                // or Integer staged earlier, and BigDecimal arithmetic avoids binary rounding, so
                // 0.3 plus a 0.1 step gives exactly 0.4.
                BigDecimal base = new BigDecimal(String.valueOf(value));
                BigDecimal step = BigDecimal.valueOf(f.step() * (shift ? 10 : 1) * (right ? -1 : 1));
                BigDecimal n = base.add(step);
                BigDecimal min = BigDecimal.valueOf(f.min());
                BigDecimal max = BigDecimal.valueOf(f.max());
                // The lower bound is checked first, then the upper, so a result outside the range
                // ends at the nearer limit.
                if (n.compareTo(min) < 0) {
                    n = min;
                }
                if (n.compareTo(max) > 0) {
                    n = max;
                }
                // Stripping zeros decides the output form. "100.0" plus a 100 step gives 200.0,
                // which becomes 2E+2 with scale -2: DECIMAL stores it as Integer 200, while
                // toPlainString gives DECIMAL_STRING "200" rather than "2E+2".
                n = n.stripTrailingZeros();
                // A DECIMAL value with a fraction left, such as 0.4, is stored as a Double;
                // because each click rebuilds from the string form, either type can serve as the
                // next base.
                yield f.kind() == EditorField.Kind.DECIMAL_STRING ? n.toPlainString() : n.scale() <= 0 ? (Object) n.intValue() : (Object) n.doubleValue();
            }
            case DURATION -> {
                String s = String.valueOf(value);
                // A string not in the cycle, such as one typed into the file by hand, starts from
                // index 0.
                int idx = DURATIONS.indexOf(s);
                if (idx < 0) {
                    idx = 0;
                }
                // floorMod wraps both ways: left from "24h" gives "0s", and right from "0s" gives
                // "24h".
                idx = Math.floorMod(idx + (right ? -1 : 1), DURATIONS.size());
                yield DURATIONS.get(idx);
            }
        };
    }

    /**
     * Fixed field definitions per settings view; list order sets slot positions in both openFields
     * and fieldsClick.
     */
    private List<EditorField> fields(ConfigEditorView v) {
        return switch (v) {
            case HOMES -> List.of(
                    EditorField.integer("modules.homes.default-limit", "Default home limit", Material.RED_BED, 1.0, 0.0, 1000.0),
                    EditorField.integer("modules.homes.maximum-permission-limit", "Maximum permission limit", Material.BOOK, 10.0, 1.0, 10000.0),
                    EditorField.duration("modules.homes.teleport-warmup", "Teleport warmup", Material.CLOCK),
                    EditorField.duration("modules.homes.cooldown", "Cooldown", Material.REPEATER),
                    EditorField.bool("modules.homes.cancel-on-movement", "Cancel on movement", Material.FEATHER),
                    EditorField.bool("modules.homes.cancel-on-damage", "Cancel on damage", Material.SHIELD),
                    EditorField.integer("modules.homes.safe-teleport.vertical-search", "Safe vertical search", Material.LADDER, 1.0, 0.0, 64.0)
            );
            case RTP -> List.of(
                    EditorField.integer("modules.rtp.min-radius", "Minimum radius", Material.COMPASS, 100.0, 0.0, 1000000.0),
                    EditorField.integer("modules.rtp.max-radius", "Maximum radius", Material.RECOVERY_COMPASS, 500.0, 1.0, 1000000.0),
                    EditorField.integer("modules.rtp.max-attempts", "Maximum attempts", Material.ENDER_EYE, 1.0, 1.0, 512.0),
                    EditorField.bool("modules.rtp.respect-world-border", "Respect world border", Material.BARRIER),
                    EditorField.bool("modules.rtp.avoid-water", "Avoid water", Material.WATER_BUCKET),
                    EditorField.duration("modules.rtp.cooldown", "RTP cooldown", Material.CLOCK),
                    EditorField.bool("modules.rtp.economy-enabled", "Economy cost enabled", Material.GOLD_NUGGET),
                    EditorField.number("modules.rtp.economy-cost", "RTP cost", Material.GOLD_INGOT, 10.0, 0.0, 1000000000.0)
            );
            case ECONOMY -> List.of(
                    EditorField.decimal("modules.economy.starting-balance", "Starting balance", Material.EMERALD, 100.0, 0.0, 1000000000.0),
                    EditorField.decimal("modules.economy.max-balance", "Maximum balance", Material.EMERALD_BLOCK, 1000.0, 0.0, 1.0E12),
                    EditorField.duration("modules.economy.cache-ttl", "Cache TTL", Material.CLOCK),
                    EditorField.integer("modules.economy.history-limit", "History limit", Material.BOOK, 1.0, 1.0, 100.0),
                    EditorField.integer("modules.economy.baltop-limit", "Baltop limit", Material.PAPER, 1.0, 1.0, 100.0),
                    EditorField.decimal("modules.economy.transfer.minimum", "Minimum transfer", Material.GOLD_NUGGET, 1.0, 0.0, 1000000000.0),
                    EditorField.decimal("modules.economy.transfer.maximum", "Maximum transfer", Material.GOLD_BLOCK, 100.0, 0.0, 1000000000.0),
                    EditorField.bool("modules.economy.tax.enabled", "Tax enabled", Material.HOPPER),
                    EditorField.decimal("modules.economy.tax.percent", "Tax percent", Material.SUNFLOWER, 1.0, 0.0, 100.0),
                    EditorField.decimal("modules.economy.tax.fixed", "Fixed tax", Material.IRON_NUGGET, 1.0, 0.0, 1000000000.0)
            );
            case BANKING -> List.of(
                    EditorField.decimal("modules.banking.max-balance", "Maximum bank balance", Material.ENDER_CHEST, 1000.0, 0.0, 1.0E12),
                    EditorField.duration("modules.banking.cache-ttl", "Cache TTL", Material.CLOCK),
                    EditorField.integer("modules.banking.history-limit", "History limit", Material.BOOK, 1.0, 1.0, 100.0),
                    EditorField.decimal("modules.banking.admin-quick-amount", "Admin quick amount", Material.EMERALD, 10.0, 0.0, 1000000000.0),
                    EditorField.decimal("modules.banking.transfer-fee.percent", "Transfer fee percent", Material.SUNFLOWER, 1.0, 0.0, 100.0),
                    EditorField.decimal("modules.banking.transfer-fee.fixed", "Fixed transfer fee", Material.GOLD_NUGGET, 1.0, 0.0, 1000000000.0),
                    EditorField.bool("modules.banking.interest.enabled", "Interest enabled", Material.EXPERIENCE_BOTTLE),
                    EditorField.decimal("modules.banking.interest.percent", "Interest percent", Material.EXPERIENCE_BOTTLE, 0.1, 0.0, 100.0),
                    EditorField.duration("modules.banking.interest.interval", "Interest interval", Material.CLOCK)
            );
            case TELEPORTATION -> List.of(
                    EditorField.duration("modules.teleportation.request-expiry", "Request expiry", Material.PAPER),
                    EditorField.duration("modules.teleportation.request-spam-cooldown", "Request spam cooldown", Material.REPEATER),
                    EditorField.duration("modules.teleportation.warmup", "Teleport warmup", Material.CLOCK),
                    EditorField.duration("modules.teleportation.cooldown", "Teleport cooldown", Material.COMPASS),
                    EditorField.bool("modules.teleportation.cancel-on-movement", "Cancel on movement", Material.FEATHER),
                    EditorField.bool("modules.teleportation.cancel-on-damage", "Cancel on damage", Material.SHIELD),
                    EditorField.integer("modules.teleportation.safe-teleport.vertical-search", "Safe vertical search", Material.LADDER, 1.0, 0.0, 64.0)
            );
            // Views without settings (HOME, MODULES, REVIEW) get an empty list, so fieldsClick
            // treats no slot as a field.
            default -> List.of();
        };
    }

    /**
     * Slots 11 (summary), 13 (apply), 15 (discard) and 18 (back) must match reviewClick.
     */
    private void openReview(Player p) {
        ConfigEditorSession s = this.sessions.get(p.getUniqueId());
        Inventory inv = this.inv(ConfigEditorView.REVIEW, 27, "&8Config Editor &7- Review");
        inv.setItem(11, this.gui.item(Material.WRITABLE_BOOK, "&bDraft summary", List.of("&7Pending changes: &f" + s.count(), "&7All values will be validated before save.")));
        inv.setItem(13, this.gui.item(Material.LIME_CONCRETE, "&aApply changes", List.of("&7Apply transactionally and reload affected runtime systems.")));
        inv.setItem(15, this.gui.item(Material.BARRIER, "&cDiscard draft", List.of("&7Close without writing any values.")));
        inv.setItem(18, this.gui.item(Material.ARROW, "&eBack", List.of()));
        this.gui.frame(inv);
        p.openInventory(inv);
    }

    private void reviewClick(Player p, ConfigEditorSession s, int slot) {
        if (slot == 18) {
            this.openHome(p);
        } else if (slot == 15) {
            // Discarding removes the draft entirely; a later click through handleClick starts an
            // empty one.
            this.sessions.remove(p.getUniqueId());
            p.closeInventory();
            this.plugin.getMessageService().sendPlayer(p, "config-editor.cancelled");
        } else if (slot == 13) {
            this.apply(p, s);
        }
    }

    private void apply(Player p, ConfigEditorSession s) {
        // An empty draft stops here with a message and leaves the review menu open.
        if (s.count() == 0) {
            this.plugin.getMessageService().sendPlayer(p, "config-editor.no-changes");
            return;
        }
        // Every staged path belongs to the MODULES file, so the whole draft goes under that one
        // key; copying it into a new map hands the service a separate map rather than the
        // session's own.
        Map<ConfigFile, Map<String, ?>> changes = new EnumMap<ConfigFile, Map<String, ?>>(ConfigFile.class);
        changes.put(ConfigFile.MODULES, new LinkedHashMap<String, Object>(s.changes()));
        // The menu closes before the apply runs, whatever its outcome.
        p.closeInventory();
        // The boolean result alone decides whether the draft is cleared; both callbacks passed
        // here re-apply the active configuration.
        boolean ok = this.plugin.getConfigService().applyChangesTransactional(changes, () -> this.plugin.applyActiveConfiguration(), () -> this.plugin.applyActiveConfiguration());
        if (ok) {
            // On failure the session is left in place and only a failure message is sent.
            this.sessions.remove(p.getUniqueId());
            // s is still held locally, so its count reports the applied draft's size even after
            // its removal from the map.
            this.plugin.getMessageService().sendPlayer(p, "config-editor.applied", Map.of("changes", s.count()));
        } else {
            this.plugin.getMessageService().sendPlayer(p, "config-editor.failed");
        }
    }

    private Inventory inv(ConfigEditorView v, int size, String title) {
        // The holder records the view on the inventory, which is how a click is tied back to the
        // menu it came from.
        return Bukkit.createInventory(new ConfigEditorHolder(v), size, this.gui.text(title));
    }

    private void back(Inventory inv) {
        // Slot 49 is the back button that modulesClick and fieldsClick route to the home menu.
        inv.setItem(49, this.gui.item(Material.ARROW, "&eBack", List.of()));
    }

    private void review(Inventory inv, ConfigEditorSession s) {
        // Slot 53 shows the live pending-change count and is routed to the review menu by
        // modulesClick and fieldsClick.
        inv.setItem(53, this.gui.item(Material.WRITABLE_BOOK, "&aReview", List.of("&7Pending changes: &f" + s.count())));
    }
}
