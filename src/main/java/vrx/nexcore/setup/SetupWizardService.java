/*
 * Runs a multi-page chest menu where a player picks a server preset, toggles modules, chooses an
 * economy profile and checks integrations and storage. The choices are then written to the modules
 * config. Choices live in a per-player session keyed by UUID. Each open method builds a fresh
 * inventory tagged with its view, and handleClick sends the clicked slot to the matching click
 * method, which edits the session and reopens the same page or a neighbouring one. Nothing is
 * saved until the review page's apply button, which writes only values that differ from the
 * current configuration.
 */
package vrx.nexcore.setup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.main;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class SetupWizardService {
    private final main plugin;

    private final ConfigService configs;

    private final MessageService messages;

    private final GuiManager gui;

    /**
     * Entries are added only by open and removed only by clear, which runs on cancel, on no
     * changes and after a successful apply.
     */
    private final Map<UUID, SetupSession> sessions = new ConcurrentHashMap<>();
    public SetupWizardService(main plugin) {
        this.plugin = plugin;
        this.configs = plugin.getConfigService();
        this.messages = plugin.getMessageService();
        this.gui = plugin.getGuiManager();
    }

    /**
     * Refuses to start while the database is disconnected. Otherwise it seeds a fresh session from
     * the modules currently enabled in config, replacing any earlier session, so reopening
     * discards unsaved choices.
     */
    public void open(Player player) {
        if (!plugin.getDatabaseManager().isConnected()) {
            messages.sendPlayer(player, "setup.not-ready");
            return;
        }
        SetupSession session = new SetupSession(currentEnabledModules());
        sessions.put(player.getUniqueId(), session);
        openPreset(player, session);
    }

    public void clear(UUID playerId) { sessions.remove(playerId); }

    /**
     * A click with no session, such as one after clear removed it, restarts the wizard with fresh
     * values instead of acting on the clicked page.
     */
    public void handleClick(Player player, SetupWizardView view, int slot) {
        SetupSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            open(player);
            return;
        }
        switch (view) {
            case PRESET -> presetClick(player, session, slot);
            case MODULES -> modulesClick(player, session, slot);
            case ECONOMY -> economyClick(player, session, slot);
            case INTEGRATIONS -> integrationsClick(player, session, slot);
            case REVIEW -> reviewClick(player, session, slot);
        }
    }

    /**
     * Presets are placed by index, preset i of SetupPreset.values() at slots[i], so the array
     * needs one slot per preset. The selected preset gets the &a colour code and a "selected"
     * line, and slot 26 is the Next arrow.
     */
    private void openPreset(Player player, SetupSession session) {
        Inventory inv = inventory(SetupWizardView.PRESET, 27, t(player, "setup.title.preset"));
        SetupPreset[] presets = SetupPreset.values();
        int[] slots = {10, 11, 12, 14, 15};
        for (int i = 0; i < presets.length; i++) {
            SetupPreset preset = presets[i];
            boolean selected = session.preset() == preset;
            inv.setItem(slots[i], gui.item(preset.material(), (selected ? "&a" : "&f") + preset.displayName(),
                    List.of(t(player, "setup.preset.recommended", Map.of("count", preset.recommendedModules().size())),
                            selected ? t(player, "setup.selected") : t(player, "setup.click-select"))));
        }
        nav(inv, 26, Material.ARROW, t(player, "setup.next"));
        gui.frame(inv);
        player.openInventory(inv);
    }

    /**
     * Maps the slot back to a preset through the same array as openPreset, so the two arrays must
     * match; for example, slot 14 is index 3, NETWORK. Picking a preset only marks it, and the
     * module selection changes only when the preset is applied on the modules page.
     */
    private void presetClick(Player player, SetupSession session, int slot) {
        int[] slots = {10, 11, 12, 14, 15};
        for (int i = 0; i < slots.length; i++) {
            if (slot == slots[i]) {
                session.preset(SetupPreset.values()[i]);
                openPreset(player, session);
                return;
            }
        }
        if (slot == 26) openModules(player, session);
    }

    /**
     * Shows modules sorted by ID in slots 0-44, one per slot, so modules past the 45th are not
     * listed. The toggle state comes from the session and the lore from the current preset's
     * recommendations. In the bottom row, 45 applies the preset, 48 goes back, 49 shows the
     * enabled count and 53 goes next.
     */
    private void openModules(Player player, SetupSession session) {
        Inventory inv = inventory(SetupWizardView.MODULES, 54, t(player, "setup.title.modules"));
        List<NexCoreModule> modules = plugin.getModuleManager().getModules().stream()
                .sorted(Comparator.comparing(NexCoreModule::getId)).toList();
        for (int slot = 0; slot < modules.size() && slot < 45; slot++) {
            NexCoreModule module = modules.get(slot);
            boolean enabled = session.modules().contains(module.getId());
            boolean recommended = session.preset().recommendedModules().contains(module.getId());
            inv.setItem(slot, gui.toggle(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                    "&f" + module.getDisplayName(), enabled, "&7ID: &f" + module.getId(),
                    recommended ? t(player, "setup.module.recommended") : t(player, "setup.module.optional")));
        }
        inv.setItem(45, gui.item(Material.COMPARATOR, t(player, "setup.module.apply-preset"), List.of(
                t(player, "setup.module.apply-preset-lore", Map.of("preset", session.preset().displayName())))));
        nav(inv, 48, Material.ARROW, t(player, "setup.back"));
        inv.setItem(49, gui.item(Material.PAPER, t(player, "setup.module.summary"), List.of(
                t(player, "setup.module.enabled-count", Map.of("count", session.modules().size())))));
        nav(inv, 53, Material.ARROW, t(player, "setup.next"));
        gui.frame(inv);
        player.openInventory(inv);
    }

    /**
     * Rebuilds the same ID-sorted list as openModules, so the clicked slot index finds the module
     * whose icon was shown there.
     */
    private void modulesClick(Player player, SetupSession session, int slot) {
        List<NexCoreModule> modules = plugin.getModuleManager().getModules().stream()
                .sorted(Comparator.comparing(NexCoreModule::getId)).toList();
        if (slot >= 0 && slot < Math.min(45, modules.size())) {
            String id = modules.get(slot).getId();
            // Toggles membership: remove returns false when the ID was absent, and the ID is then
            // added.
            if (!session.modules().remove(id)) session.modules().add(id);
            openModules(player, session);
            return;
        }
        // Replaces the whole selection with the registered modules whose IDs the preset
        // recommends. The economy profile is left unchanged.
        if (slot == 45) {
            session.modules().clear();
            plugin.getModuleManager().getModules().stream().map(NexCoreModule::getId)
                    .filter(session.preset().recommendedModules()::contains).forEach(session.modules()::add);
            openModules(player, session);
        } else if (slot == 48) openPreset(player, session);
        else if (slot == 53) openEconomy(player, session);
    }

    /**
     * The toggle at slot 11 edits the same "economy" ID as the module page, so both pages stay in
     * step. The card at slot 15 shows a keep-current note when the profile has no starting
     * balance, and otherwise the values apply would write.
     */
    private void openEconomy(Player player, SetupSession session) {
        Inventory inv = inventory(SetupWizardView.ECONOMY, 27, t(player, "setup.title.economy"));
        boolean enabled = session.modules().contains("economy");
        inv.setItem(11, gui.toggle(enabled ? Material.GOLD_INGOT : Material.GRAY_DYE,
                t(player, "setup.economy.module"), enabled, t(player, "setup.economy.module-lore")));
        SetupEconomyProfile profile = session.economyProfile();
        List<String> profileLore = new ArrayList<>();
        profileLore.add(t(player, "setup.economy.profile-current", Map.of("profile", profile.displayName())));
        if (profile.startingBalance() == null) {
            profileLore.add(t(player, "setup.economy.keep-values"));
        } else {
            profileLore.add(t(player, "setup.economy.starting", Map.of("amount", profile.startingBalance())));
            profileLore.add(t(player, "setup.economy.currency", Map.of("singular", profile.singular(), "plural", profile.plural())));
        }
        profileLore.add("");
        profileLore.add(t(player, "setup.click-cycle"));
        inv.setItem(15, gui.item(Material.EMERALD, t(player, "setup.economy.profile"), profileLore));
        nav(inv, 18, Material.ARROW, t(player, "setup.back"));
        nav(inv, 26, Material.ARROW, t(player, "setup.next"));
        gui.frame(inv);
        player.openInventory(inv);
    }

    /**
     * Repeated clicks on slot 15 cycle CURRENT, STANDARD, ZERO_START, HIGH_START and back to
     * CURRENT.
     */
    private void economyClick(Player player, SetupSession session, int slot) {
        if (slot == 11) {
            if (!session.modules().remove("economy")) session.modules().add("economy");
            openEconomy(player, session);
        } else if (slot == 15) {
            session.economyProfile(session.economyProfile().next());
            openEconomy(player, session);
        } else if (slot == 18) openModules(player, session);
        else if (slot == 26) openIntegrations(player, session);
    }

    /**
     * Display-only page: the three hook items just report availability. Only the back and next
     * arrows respond.
     */
    private void openIntegrations(Player player, SetupSession session) {
        Inventory inv = inventory(SetupWizardView.INTEGRATIONS, 27, t(player, "setup.title.integrations"));
        integration(inv, 10, Material.GOLD_BLOCK, "Vault", plugin.getHookManager().vault().isAvailable(), player);
        integration(inv, 12, Material.NAME_TAG, "PlaceholderAPI", plugin.getHookManager().placeholderApi().isAvailable(), player);
        integration(inv, 14, Material.BOOK, "LuckPerms", plugin.getHookManager().luckPerms().isAvailable(), player);
        boolean shared = plugin.getDatabaseManager().supportsSharedStorage();
        // The third lore line is an empty string when no network warning applies, and the isBlank
        // filter drops it along with any other blank line.
        inv.setItem(16, gui.item(shared ? Material.ENDER_CHEST : Material.CHEST, t(player, "setup.storage.title"), List.of(
                t(player, "setup.storage.current", Map.of("storage", plugin.getDatabaseManager().storageCapabilities().displayName())),
                shared ? t(player, "setup.storage.shared") : t(player, "setup.storage.local"),
                session.preset() == SetupPreset.NETWORK && !shared ? t(player, "setup.storage.network-warning") : "")
                .stream().filter(line -> !line.isBlank()).toList()));
        nav(inv, 18, Material.ARROW, t(player, "setup.back"));
        nav(inv, 26, Material.ARROW, t(player, "setup.next"));
        gui.frame(inv);
        player.openInventory(inv);
    }

    private void integrationsClick(Player player, SetupSession session, int slot) {
        if (slot == 18) openEconomy(player, session);
        else if (slot == 26) openReview(player, session);
    }

    /**
     * Summarises the session without writing anything. The change count compares each registered
     * module's configured state with the session, so toggling a module off and on again counts as
     * no change.
     */
    private void openReview(Player player, SetupSession session) {
        Inventory inv = inventory(SetupWizardView.REVIEW, 27, t(player, "setup.title.review"));
        int moduleChanges = moduleChangeCount(session.modules());
        inv.setItem(10, gui.item(session.preset().material(), t(player, "setup.review.preset"),
                List.of("&f" + session.preset().displayName())));
        inv.setItem(12, gui.item(Material.COMPARATOR, t(player, "setup.review.modules"), List.of(
                t(player, "setup.review.module-changes", Map.of("count", moduleChanges)),
                t(player, "setup.review.enabled", Map.of("count", session.modules().size())))));
        inv.setItem(14, gui.item(Material.GOLD_INGOT, t(player, "setup.review.economy"), List.of(
                t(player, "setup.review.economy-enabled", Map.of("state", yesNo(player, session.modules().contains("economy")))),
                t(player, "setup.review.economy-profile", Map.of("profile", session.economyProfile().displayName())))));
        boolean networkWarning = session.preset() == SetupPreset.NETWORK && !plugin.getDatabaseManager().supportsSharedStorage();
        inv.setItem(16, gui.item(networkWarning ? Material.REDSTONE : Material.ENDER_CHEST, t(player, "setup.review.storage"), List.of(
                t(player, "setup.storage.current", Map.of("storage", plugin.getDatabaseManager().storageCapabilities().displayName())),
                networkWarning ? t(player, "setup.storage.network-warning") : t(player, "setup.review.storage-ok"))));
        nav(inv, 18, Material.ARROW, t(player, "setup.back"));
        inv.setItem(22, gui.item(Material.LIME_CONCRETE, t(player, "setup.apply"), List.of(t(player, "setup.apply-lore"))));
        inv.setItem(26, gui.item(Material.BARRIER, t(player, "setup.cancel"), List.of()));
        gui.frame(inv);
        player.openInventory(inv);
    }

    /**
     * Cancel discards the session and closes the menu without touching config.
     */
    private void reviewClick(Player player, SetupSession session, int slot) {
        if (slot == 18) openIntegrations(player, session);
        else if (slot == 22) apply(player, session);
        else if (slot == 26) {
            clear(player.getUniqueId());
            player.closeInventory();
            messages.sendPlayer(player, "setup.cancelled");
        }
    }

    /**
     * Builds a flat map of config paths to new values, for example "modules.homes.enabled" to
     * false, holding only modules whose configured state differs from the session. It adds the
     * three economy keys unless the profile is CURRENT. Session IDs with no registered module are
     * never written.
     */
    private void apply(Player player, SetupSession session) {
        Map<String, Object> moduleChanges = new LinkedHashMap<>();
        for (NexCoreModule module : plugin.getModuleManager().getModules()) {
            boolean desired = session.modules().contains(module.getId());
            if (plugin.getModuleManager().isConfiguredEnabled(module.getId()) != desired) moduleChanges.put("modules." + module.getId() + ".enabled", desired);
        }
        SetupEconomyProfile economy = session.economyProfile();
        if (economy.startingBalance() != null) {
            moduleChanges.put("modules.economy.starting-balance", economy.startingBalance());
            moduleChanges.put("modules.economy.currency.singular", economy.singular());
            moduleChanges.put("modules.economy.currency.plural", economy.plural());
        }
        if (moduleChanges.isEmpty()) {
            clear(player.getUniqueId());
            player.closeInventory();
            messages.sendPlayer(player, "setup.no-changes");
            return;
        }
        Map<ConfigFile, Map<String, ?>> changes = new EnumMap<>(ConfigFile.class);
        changes.put(ConfigFile.MODULES, moduleChanges);
        // The menu closes before the save. On failure the session is not cleared and only the
        // failure message is sent.
        player.closeInventory();
        boolean success = configs.applyChangesTransactional(changes, plugin::applyActiveConfiguration,
                plugin::applyActiveConfiguration);
        if (success) {
            clear(player.getUniqueId());
            // The count is the number of changed keys, so two module toggles plus the STANDARD
            // profile report 5.
            messages.sendPlayer(player, "setup.applied", Map.of("changes", moduleChanges.size()));
        } else {
            messages.sendPlayer(player, "setup.failed");
        }
    }

    /**
     * Enabled-in-config IDs of registered modules, in module-manager order, used to seed each new
     * session.
     */
    private Set<String> currentEnabledModules() {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (NexCoreModule module : plugin.getModuleManager().getModules()) {
            if (plugin.getModuleManager().isConfiguredEnabled(module.getId())) result.add(module.getId());
        }
        return result;
    }

    /**
     * Uses the same comparison as apply, so the review count equals the number of enabled flags
     * apply would write.
     */
    private int moduleChangeCount(Set<String> desired) {
        int count = 0;
        for (NexCoreModule module : plugin.getModuleManager().getModules()) {
            if (plugin.getModuleManager().isConfiguredEnabled(module.getId()) != desired.contains(module.getId())) count++;
        }
        return count;
    }

    private void integration(Inventory inv, int slot, Material material, String name, boolean available, Player player) {
        inv.setItem(slot, gui.item(material, "&f" + name, List.of(
                available ? t(player, "setup.integration.detected") : t(player, "setup.integration.missing"))));
    }

    /**
     * The holder is created first so the inventory can reference it, then linked back so that
     * getInventory returns this inventory.
     */
    private Inventory inventory(SetupWizardView view, int size, String title) {
        SetupWizardHolder holder = new SetupWizardHolder(view);
        Inventory inventory = Bukkit.createInventory(holder, size, title);
        holder.inventory(inventory);
        return inventory;
    }
    private void nav(Inventory inv, int slot, Material material, String name) { inv.setItem(slot, gui.item(material, name, List.of())); }
    private String yesNo(Player player, boolean value) { return t(player, value ? "setup.yes" : "setup.no"); }
    private String t(Player player, String key) { return messages.getFormattedTextWithoutPrefix(player, key); }
    private String t(Player player, String key, Map<String, ?> values) { return messages.getFormattedTextWithoutPrefix(player, key, values); }
}
