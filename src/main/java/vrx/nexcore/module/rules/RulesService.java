/*
 * Holds the rules logic behind the GUI, the listeners and the command. It looks up a player's
 * stored acceptance, tracks which pages each player has read and flags players who must accept. It
 * also saves chat-based page edits and records acceptance. Database calls return futures whose
 * callbacks pass through database.onMainThread before touching players or GUIs, and each callback
 * first checks that the player is still online. The UUID-keyed concurrent maps and sets hold
 * per-player state; reload and cleanup clear them. Settings and gui are volatile and are replaced
 * on reload.
 */
package vrx.nexcore.module.rules;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.RulesAcceptanceDto;
import vrx.nexcore.service.MessageService;

public final class RulesService {
    private final Plugin plugin;
    private final DatabaseManager database;
    private final MessageService messages;
    private final ConfigService configs;
    /**
     * Pending page edit per player, set by beginEdit and consumed by that player's next chat
     * message.
     */
    private final Map<UUID, EditorTarget> editors = new ConcurrentHashMap<>();
    /**
     * Read page keys per player in the form built by key(), for example "pvp:0"; progress() counts
     * these.
     */
    private final Map<UUID, Set<String>> readPages = new ConcurrentHashMap<>();
    /**
     * Players currently held to acceptance; only these are kicked when they close the required
     * view.
     */
    private final Set<UUID> acceptanceRequiredPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Blocks a second acceptance write while one is still running for the same player.
     */
    private final Set<UUID> acceptanceInProgress = ConcurrentHashMap.newKeySet();
    private volatile RulesSettings settings;
    private volatile RulesGui gui;

    public RulesService(Plugin plugin, DatabaseManager database, MessageService messages, ConfigService configs, RulesSettings settings) {
        this.plugin = plugin;
        this.database = database;
        this.messages = messages;
        this.configs = configs;
        this.settings = settings;
        this.gui = new RulesGui(messages, settings);
    }

    /**
     * Clears pending edits, read progress and in-flight flags for every player, because read keys
     * are indices into the old category list. The required set survives, so players mid-prompt are
     * still held to acceptance, unless first-join acceptance is now off.
     */
    public void reload(RulesSettings settings) {
        this.settings = settings;
        this.gui = new RulesGui(messages, settings);
        editors.clear();
        readPages.clear();
        acceptanceInProgress.clear();
        if (!settings.firstJoinAcceptance()) {
            acceptanceRequiredPlayers.clear();
        }
    }

    public RulesSettings settings() {
        return settings;
    }

    public void open(Player player) {
        open(player, false);
    }

    private void open(Player player, boolean editor) {
        UUID uuid = player.getUniqueId();
        acceptance(uuid).whenComplete((acceptance, error) -> database.onMainThread(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (error != null) {
                messages.sendPlayer(player, "rules.error");
                return;
            }
            // Editor views never require acceptance and leave the required set untouched; reader
            // views refresh it from the stored record.
            boolean required = !editor && needsAcceptance(acceptance);
            if (!editor) {
                updateRequirement(uuid, needsAcceptance(acceptance));
            }
            gui.openCategories(player, required, editor, progress(uuid));
        }));
    }

    public void openEditor(Player player) {
        // The message goes out at once, while the GUI opens only after the acceptance lookup
        // completes.
        open(player, true);
        messages.sendPlayer(player, "rules.editor-opened");
    }

    public void promptOnJoin(Player player) {
        UUID uuid = player.getUniqueId();
        acceptance(uuid).whenComplete((acceptance, error) -> database.onMainThread(() -> {
            // Lookup errors skip the prompt silently, unlike open(), which reports them.
            if (!player.isOnline() || error != null || !needsAcceptance(acceptance)) {
                return;
            }
            acceptanceRequiredPlayers.add(uuid);
            // A fresh prompt starts reading progress from zero.
            readPages.remove(uuid);
            if (settings.welcomeTitleEnabled()) {
                String title = messages.getFormattedTextWithoutPrefix(player, "rules.welcome-title", Map.of());
                String subtitle = messages.getFormattedTextWithoutPrefix(player, "rules.welcome-subtitle", Map.of("version", settings.version()));
                player.sendTitle(title, subtitle, settings.titleFadeInTicks(), settings.titleStayTicks(), settings.titleFadeOutTicks());
                player.playSound(player.getLocation(), settings.welcomeSound(), 0.8F, 1.05F);
            }
            messages.sendPlayer(player, "rules.accept-required", Map.of("version", settings.version()));
            // Opening waits joinDelayTicks (20 unless configured). The online check repeats
            // because the player may leave during the delay.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    gui.openCategories(player, true, false, progress(uuid));
                }
            }, settings.joinDelayTicks());
        }));
    }

    public void openPage(Player player, int categoryIndex, int pageIndex, boolean acceptanceRequired) {
        if (categoryIndex < 0 || categoryIndex >= settings.categories().size()) {
            return;
        }
        RuleCategory category = settings.categories().get(categoryIndex);
        // Clamps the page into range: with 3 pages, 5 becomes 2 and -1 becomes 0. Settings give
        // every category at least one page, so the upper bound is never negative.
        int safePage = Math.max(0, Math.min(pageIndex, category.pages().size() - 1));
        // Marked before opening, so the page being shown already counts in the progress passed to
        // the GUI.
        markRead(player.getUniqueId(), categoryIndex, safePage);
        gui.openPage(player, categoryIndex, safePage, acceptanceRequired, false, progress(player.getUniqueId()));
    }

    public void returnToCategories(Player player, boolean acceptanceRequired) {
        // Re-adds the flag so that closing the category view still leads to the kick check.
        if (acceptanceRequired) {
            acceptanceRequiredPlayers.add(player.getUniqueId());
        }
        gui.openCategories(player, acceptanceRequired, false, progress(player.getUniqueId()));
    }

    public void openEditorPage(Player player, int categoryIndex, int pageIndex) {
        gui.openPage(player, categoryIndex, pageIndex, false, true, progress(player.getUniqueId()));
    }

    public void beginEdit(Player player, int categoryIndex, int pageIndex) {
        if (categoryIndex < 0 || categoryIndex >= settings.categories().size()) {
            return;
        }
        RuleCategory category = settings.categories().get(categoryIndex);
        if (pageIndex < 0 || pageIndex >= category.pages().size()) {
            return;
        }
        // Stores the config page key rather than the index, so the save writes back to the key the
        // page was loaded from.
        editors.put(player.getUniqueId(), new EditorTarget(category.id(), category.pageKeys().get(pageIndex)));
        // Closing frees the player to type. The editor holder makes handleRequiredClose ignore
        // this close.
        player.closeInventory();
        messages.sendPlayer(player, "rules.editor-prompt", Map.of(
                "category", category.id(),
                "page", category.pageKeys().get(pageIndex)
        ));
    }

    public boolean handleEditorChat(Player player, String input) {
        // Removing the entry here means only one message is taken per beginEdit. Returning true
        // tells the listener to cancel the chat message.
        EditorTarget target = editors.remove(player.getUniqueId());
        if (target == null) {
            return false;
        }
        database.onMainThread(() -> {
            if (!player.isOnline()) {
                return;
            }
            if (input.equalsIgnoreCase("cancel")) {
                messages.sendPlayer(player, "rules.editor-cancelled");
                return;
            }
            // Splits on '|' into lines, trimming them and dropping blanks: "Be kind | No spam ||"
            // becomes ["Be kind", "No spam"].
            List<String> lines = Arrays.stream(input.split("\\|", -1))
                    .map(String::trim)
                    .filter(value -> !value.isEmpty())
                    .toList();
            if (lines.isEmpty()) {
                messages.sendPlayer(player, "rules.editor-empty");
                return;
            }
            String path = "modules.rules.categories." + target.category() + ".pages." + target.pageKey();
            try {
                configs.setAndSave(ConfigFile.MODULES, path, lines);
                // Reloading clears pending edits and read progress for every player, not just the
                // editor.
                reload(RulesSettings.load(configs));
                messages.sendPlayer(player, "rules.editor-saved", Map.of("category", target.category(), "page", target.pageKey()));
                openEditor(player);
            } catch (RuntimeException exception) {
                messages.sendPlayer(player, "rules.error");
            }
        });
        return true;
    }

    public void accept(Player player) {
        UUID uuid = player.getUniqueId();
        RulesGui.Progress progress = progress(uuid);
        // With read-all on, a player who has not read everything gets their counts and a reopened
        // category view in required mode, and nothing is written.
        if (settings.requireReadAll() && !progress.complete()) {
            messages.sendPlayer(player, "rules.read-all-required", Map.of(
                    "read", progress.readPages(),
                    "total", progress.totalPages(),
                    "percent", progress.percent()
            ));
            gui.openCategories(player, true, false, progress);
            return;
        }
        // add returns false while a write is already running for this player, so repeated clicks
        // store only once.
        if (!acceptanceInProgress.add(uuid)) {
            return;
        }
        // Version and time are captured at click time, so the stored version and the confirmation
        // message match even if a reload lands before the write finishes.
        String version = settings.version();
        long now = System.currentTimeMillis();
        database.rules().accept(uuid, version, now).whenComplete((ignored, error) -> database.onMainThread(() -> {
            if (!player.isOnline()) {
                return;
            }
            acceptanceInProgress.remove(uuid);
            if (error != null) {
                messages.sendPlayer(player, "rules.error");
                if (acceptanceRequiredPlayers.contains(uuid)) {
                    gui.openCategories(player, true, false, progress(uuid));
                }
                return;
            }
            // The flag is cleared before the inventory is closed, so the close event that follows
            // does not lead to a kick.
            acceptanceRequiredPlayers.remove(uuid);
            readPages.remove(uuid);
            messages.sendPlayer(player, "rules.accepted", Map.of("version", version));
            String title = messages.getFormattedTextWithoutPrefix(player, "rules.accepted-title", Map.of());
            String subtitle = messages.getFormattedTextWithoutPrefix(player, "rules.accepted-subtitle", Map.of());
            player.sendTitle(title, subtitle, 5, 35, 10);
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof RulesGui.Holder) {
                player.closeInventory();
            }
        }));
    }

    public void handleRequiredClose(Player player, RulesGui.Holder holder) {
        // Only reader views in required mode go on to the kick check.
        if (holder.editor() || !holder.acceptanceRequired()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // The check runs in a scheduled task. If the close came from switching to another required
        // rules view, such as a page or category change, that view is on top by then and the
        // player stays. Otherwise a player who is still flagged is kicked with the version in the
        // reason.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || !acceptanceRequiredPlayers.contains(uuid)) {
                return;
            }
            InventoryHolder topHolder = player.getOpenInventory().getTopInventory().getHolder();
            if (topHolder instanceof RulesGui.Holder open && open.acceptanceRequired() && !open.editor()) {
                return;
            }
            readPages.remove(uuid);
            String reason = messages.getFormattedTextWithoutPrefix(player, "rules.not-accepted-kick", Map.of("version", settings.version()));
            player.kickPlayer(reason);
        });
    }

    public void cleanup(Player player) {
        UUID uuid = player.getUniqueId();
        editors.remove(uuid);
        readPages.remove(uuid);
        acceptanceRequiredPlayers.remove(uuid);
        acceptanceInProgress.remove(uuid);
    }

    public CompletableFuture<Optional<RulesAcceptanceDto>> acceptance(UUID playerUuid) {
        return database.rules().find(playerUuid);
    }

    /**
     * Example: with acceptance and re-acceptance both on, a record for version "1" against a
     * configured "2" needs acceptance. A missing record always needs it while first-join
     * acceptance is on.
     */
    public boolean needsAcceptance(Optional<RulesAcceptanceDto> acceptance) {
        if (!settings.firstJoinAcceptance()) {
            return false;
        }
        if (acceptance.isEmpty()) {
            return true;
        }
        if (!settings.reacceptOnVersionChange()) {
            return false;
        }
        return !settings.version().equals(acceptance.get().rulesVersion());
    }

    /**
     * Example: categories a (2 pages) and b (3 pages) with a:0, a:1 and b:0 read give 3 of 5,
     * completed {a}, not complete. The read count is capped at the total, and having no pages at
     * all counts as complete.
     */
    public RulesGui.Progress progress(UUID uuid) {
        Set<String> read = readPages.getOrDefault(uuid, Set.of());
        int total = totalPages();
        Set<String> completedCategories = new HashSet<>();
        for (RuleCategory category : settings.categories()) {
            boolean complete = true;
            for (int page = 0; page < category.pages().size(); page++) {
                if (!read.contains(key(category.id(), page))) {
                    complete = false;
                    break;
                }
            }
            if (complete) {
                completedCategories.add(category.id());
            }
        }
        return new RulesGui.Progress(Math.min(read.size(), total), total, Set.copyOf(completedCategories), total == 0 || read.size() >= total);
    }

    private void markRead(UUID uuid, int categoryIndex, int pageIndex) {
        RuleCategory category = settings.categories().get(categoryIndex);
        readPages.computeIfAbsent(uuid, ignored -> ConcurrentHashMap.newKeySet()).add(key(category.id(), pageIndex));
    }

    private void updateRequirement(UUID uuid, boolean required) {
        if (required) {
            acceptanceRequiredPlayers.add(uuid);
        } else {
            acceptanceRequiredPlayers.remove(uuid);
        }
    }

    private int totalPages() {
        return settings.categories().stream().mapToInt(category -> category.pages().size()).sum();
    }

    /**
     * Uses the page's position in the sorted page list, not its config key.
     */
    private String key(String category, int page) {
        return category + ":" + page;
    }

    private record EditorTarget(String category, String pageKey) {
    }
}
