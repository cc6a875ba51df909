/*
 * Keeps two per-player records keyed by UUID in concurrent collections and turns them into
 * inventory, flight and visibility changes. enter takes a snapshot of the inventory, game mode and
 * flight into saved, then fills the inventory with tool items tagged under toolKey. exit removes
 * that snapshot and writes it back, so a UUID being present in saved is what staff mode means.
 * tool reads the tag back from a held item and use runs the matching action. Vanish is a separate
 * set: applyVanish changes what online players see, handleJoin does the same for newcomers, and
 * restoreAll undoes both records for everyone online.
 */
package vrx.nexcore.module.stafftools;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.module.moderation.FreezeService;
import vrx.nexcore.service.MessageService;

/** Staff mode (saved and restored inventory, game mode and flight), vanish and the staff tool actions. */
public final class StaffModeService {
    /**
     * Holders of this permission keep seeing vanished players; applyVanish and handleJoin both
     * skip hiding for them.
     */
    static final String SEE_VANISHED = "nexcore.stafftools.vanish.see";

    private final Plugin plugin;
    private final MessageService messages;
    private final NamespacedKey toolKey;
    /**
     * Entry added by enter and removed by exit; its presence alone answers isInStaffMode.
     */
    private final Map<UUID, SavedState> saved = new ConcurrentHashMap<>();
    /**
     * Not cleared on quit, so a vanished player stays vanished after rejoining until toggled or
     * restoreAll runs.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that a settings object swapped in by reload is seen by every later read.
     */
    private volatile StaffToolsSettings settings;

    /** What staff mode replaced and gives back on exit. */
    private record SavedState(ItemStack[] contents, GameMode gameMode, boolean allowFlight, boolean flying) {}

    public StaffModeService(Plugin plugin, MessageService messages, StaffToolsSettings settings) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.settings = Objects.requireNonNull(settings, "settings");
        // Persistent-data key that marks tool items; toolItem writes the action name under it and
        // tool() reads it back.
        this.toolKey = new NamespacedKey(plugin, "staff_tool");
    }

    public void reload(StaffToolsSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public StaffToolsSettings settings() {
        return settings;
    }

    public boolean isInStaffMode(Player player) {
        return saved.containsKey(player.getUniqueId());
    }

    public boolean isVanished(Player player) {
        return vanished.contains(player.getUniqueId());
    }

    /** Enters or leaves staff mode; true when the player is now in staff mode. */
    public boolean toggle(Player player) {
        if (isInStaffMode(player)) {
            exit(player);
            return false;
        }
        enter(player);
        return true;
    }

    public void enter(Player player) {
        // A second enter would overwrite the real snapshot with the tool inventory and lose the
        // player's items, so it returns early.
        if (isInStaffMode(player)) return;
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        // Each non-null stack is cloned so the snapshot holds its own ItemStack objects; empty
        // slots stay null.
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) contents[i] = contents[i].clone();
        }
        // Stored before the inventory is cleared, so exit always has the original items to give
        // back.
        saved.put(player.getUniqueId(), new SavedState(contents, player.getGameMode(), player.getAllowFlight(), player.isFlying()));
        inventory.clear();
        // Each tool goes to its configured slot; if two tools share a slot, the later one in the
        // list replaces the earlier.
        for (StaffToolsSettings.Tool tool : settings.tools()) inventory.setItem(tool.slot(), toolItem(tool));
        // Only allows flight and never starts it; with flight off in settings, the player's
        // current allow-flight is left alone.
        if (settings.flight()) player.setAllowFlight(true);
    }

    public void exit(Player player) {
        // Removing first makes a repeated exit a no-op, because the second call finds null.
        SavedState state = saved.remove(player.getUniqueId());
        if (state == null) return;
        player.getInventory().setContents(state.contents());
        player.setGameMode(state.gameMode());
        player.setAllowFlight(state.allowFlight());
        // Flying is restored only if flight is allowed again, so the player is never left flying
        // with flight disallowed.
        player.setFlying(state.allowFlight() && state.flying());
    }

    /** Hides or shows the player to everyone without the see permission; true when now vanished. */
    public boolean toggleVanish(Player player) {
        // add returns false when the UUID was already present; that case removes it, so one call
        // flips the state, for example vanished then false then removed then shown.
        boolean vanish = vanished.add(player.getUniqueId());
        if (!vanish) vanished.remove(player.getUniqueId());
        applyVanish(player, vanish);
        return vanish;
    }

    /** Applies the vanish state again after a rejoin and hides vanished players from the joining one. */
    public void handleJoin(Player player) {
        // Other players who joined meanwhile still see this player, so the hide is applied again
        // across everyone online.
        if (isVanished(player)) applyVanish(player, true);
        // Permission holders need nothing hidden from them.
        if (player.hasPermission(SEE_VANISHED)) return;
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (other != player && isVanished(other)) player.hidePlayer(plugin, other);
        }
    }

    /** Takes everyone out of staff mode and vanish, as on module disable. */
    public void restoreAll() {
        // exit does nothing for players not in staff mode; vanish is undone only for players
        // removed from the set.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            exit(player);
            if (vanished.remove(player.getUniqueId())) applyVanish(player, false);
        }
        // Clearing afterwards also drops entries for players no longer online, such as vanished
        // players who have left.
        saved.clear();
        vanished.clear();
    }

    public Optional<StaffToolsSettings.Action> tool(ItemStack item) {
        // Items with no meta cannot carry the tag, so they are not tools.
        if (item == null || !item.hasItemMeta()) return Optional.empty();
        String action = item.getItemMeta().getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
        try {
            // An action name that is not a constant, for example after a rename, makes valueOf
            // throw and is treated as not a tool.
            return action == null ? Optional.empty() : Optional.of(StaffToolsSettings.Action.valueOf(action));
        } catch (IllegalArgumentException unknown) {
            return Optional.empty();
        }
    }

    /** Runs a tool; freeze and inspect act on the clicked player, the others on the staff member. */
    public void use(Player staff, Player clicked, StaffToolsSettings.Action action) {
        switch (action) {
            case FREEZE -> {
                if (clicked == null) {
                    messages.sendPlayer(staff, "staff-tools.no-target");
                    return;
                }
                // FreezeService is looked up in the Bukkit services manager on each use; load
                // returns null when nothing is registered for it.
                FreezeService freeze = plugin.getServer().getServicesManager().load(FreezeService.class);
                if (freeze == null) {
                    messages.sendPlayer(staff, "staff-tools.freeze-unavailable");
                    return;
                }
                // The new freeze state chooses both messages, one to the frozen player and one to
                // staff.
                boolean frozen = freeze.toggle(clicked);
                messages.sendPlayer(clicked, frozen ? "moderation.frozen" : "moderation.unfrozen");
                messages.sendPlayer(staff, frozen ? "moderation.freeze-enabled" : "moderation.freeze-disabled", Map.of("player", clicked.getName()));
            }
            case INSPECT -> {
                if (clicked == null) messages.sendPlayer(staff, "staff-tools.no-target");
                else staff.openInventory(clicked.getInventory());
            }
            case RANDOM_TELEPORT -> {
                // Every online player except the staff member; the cast turns the stream's
                // wildcard type into List<Player>. With only the staff member online, the list is
                // empty.
                List<Player> others = plugin.getServer().getOnlinePlayers().stream().filter(p -> p != staff).map(Player.class::cast).toList();
                if (others.isEmpty()) {
                    messages.sendPlayer(staff, "staff-tools.no-players");
                    return;
                }
                // Uniform pick from index 0 to size minus one.
                Player target = others.get(ThreadLocalRandom.current().nextInt(others.size()));
                staff.teleport(target.getLocation());
                messages.sendPlayer(staff, "staff-tools.teleported", Map.of("player", target.getName()));
            }
            case VANISH -> messages.sendPlayer(staff, toggleVanish(staff) ? "staff-tools.vanish-enabled" : "staff-tools.vanish-disabled");
            case EXIT_STAFF_MODE -> {
                exit(staff);
                messages.sendPlayer(staff, "staff-tools.disabled");
            }
        }
    }

    /**
     * Shows the player to everyone when unvanishing, and to permission holders when vanishing; the
     * vanished metadata flag lets other code check the state.
     */
    private void applyVanish(Player player, boolean vanish) {
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (other == player) continue;
            if (vanish && !other.hasPermission(SEE_VANISHED)) other.hidePlayer(plugin, player);
            else other.showPlayer(plugin, player);
        }
        if (vanish) player.setMetadata("vanished", new FixedMetadataValue(plugin, true));
        else player.removeMetadata("vanished", plugin);
    }

    private ItemStack toolItem(StaffToolsSettings.Tool tool) {
        ItemStack item = new ItemStack(tool.material());
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(messages.formatInline(tool.name()));
        meta.setLore(tool.lore().stream().map(messages::formatInline).toList());
        // The enum constant's name is stored so that valueOf in tool() maps it straight back.
        meta.getPersistentDataContainer().set(toolKey, PersistentDataType.STRING, tool.action().name());
        item.setItemMeta(meta);
        return item;
    }
}
