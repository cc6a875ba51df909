/*
 * Handles clicks and drags in four profile menus, telling them apart by the holder type of the top
 * inventory, and cancels those events so items stay fixed. The profile view only blocks clicks.
 * The edit and settings menus turn a raw slot into an action, and the privacy menu flips one of
 * three visibility flags. Storage calls finish asynchronously and return to the main thread
 * through onMainThread before the code messages the player or reopens a menu. The status list held
 * by the settings menu's holder is passed along, so reopened menus keep the same choices.
 */
package vrx.nexcore.module.profiles;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerSettingDto;
import vrx.nexcore.database.dto.ProfilePrivacyDto;
import vrx.nexcore.gui.GuiManager;
import vrx.nexcore.module.ModuleManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.module.display.DisplayModule;
import vrx.nexcore.service.MessageService;

public final class ProfilesGuiListener implements Listener {
    private final DatabaseManager database;
    private final MessageService messages;
    private final ProfileService profiles;
    private final GuiManager guiManager;
    private final ModuleManager moduleManager;

    public ProfilesGuiListener(
            DatabaseManager database,
            MessageService messages,
            ProfileService profiles,
            GuiManager guiManager,
            ModuleManager moduleManager
    ) {
        this.database = database;
        this.messages = messages;
        this.profiles = profiles;
        this.guiManager = guiManager;
        this.moduleManager = moduleManager;
    }

    /**
     * Holder checks run in order, and the first match handles the event. Inventories without one
     * of these holders are never cancelled.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof ProfileGui.Holder) {
            event.setCancelled(true);
            return;
        }
        if (event.getView().getTopInventory().getHolder() instanceof ProfileEditGui.Holder) {
            event.setCancelled(true);
            // Cancellation happens before this check, so clicks in the player's own inventory are
            // still blocked but start no action. The raw slots below therefore always refer to
            // top-inventory slots.
            if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != event.getView().getTopInventory()) {
                return;
            }
            // Slot 11 does not edit in place. It closes the menu and sends usage text for setting
            // a status.
            if (event.getRawSlot() == 11) {
                player.closeInventory();
                messages.send(player, "profiles.status-usage");
            } else if (event.getRawSlot() == 15) {
                openPrivacy(player);
            }
            return;
        }
        if (event.getView().getTopInventory().getHolder() instanceof ProfilePrivacyGui.Holder holder) {
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != event.getView().getTopInventory()) {
                return;
            }
            // The toggle starts from the snapshot stored in the holder when the menu opened, not
            // from a fresh read of storage.
            ProfilePrivacyDto p = holder.privacy();
            boolean b = p.balanceVisible();
            boolean pt = p.playtimeVisible();
            boolean h = p.homesVisible();
            if (event.getRawSlot() == 11) {
                b = !b;
            } else if (event.getRawSlot() == 13) {
                pt = !pt;
            } else if (event.getRawSlot() == 15) {
                h = !h;
            } else {
                // Other slots leave the settings unchanged and save nothing.
                return;
            }
            // Copies the flags into new locals because b, pt and h were reassigned, and a lambda
            // can capture only effectively final variables.
            boolean fb = b;
            boolean fpt = pt;
            boolean fh = h;
            // On success the menu reopens with a DTO built from the saved values, so the new
            // holder's snapshot includes this toggle. For example, if balance was visible and slot
            // 11 is clicked, false is saved and the next click on slot 11 starts from false.
            database.profiles().setPrivacy(player.getUniqueId(), fb, fpt, fh, System.currentTimeMillis())
                    .whenComplete((u, e) -> database.onMainThread(() -> {
                        if (e != null) {
                            messages.send(player, "profiles.settings-save-error");
                            return;
                        }
                        ProfilePrivacyGui.open(player, new ProfilePrivacyDto(player.getUniqueId(), fb, fpt, fh), messages);
                    }));
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof SettingsGui.Holder settingsHolder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }
        // Slot 32 closes the menu and runs the "profile" command as the player. Unlisted slots do
        // nothing.
        switch (event.getRawSlot()) {
            case 10 -> switchLanguage(player, settingsHolder.statuses());
            case 12 -> cycleStatus(player, settingsHolder.statuses());
            case 14 -> openPrivacy(player);
            case 28 -> toggleScoreboard(player, settingsHolder.statuses());
            case 30 -> toggleTablist(player, settingsHolder.statuses());
            case 32 -> {
                player.closeInventory();
                player.performCommand("profile");
            }
            case 40 -> player.closeInventory();
            default -> {
            }
        }
    }

    /**
     * Drag events are separate from click events, so these four menus must cancel them too or
     * items could be placed by dragging.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof ProfileGui.Holder
                || event.getView().getTopInventory().getHolder() instanceof SettingsGui.Holder
                || event.getView().getTopInventory().getHolder() instanceof ProfileEditGui.Holder
                || event.getView().getTopInventory().getHolder() instanceof ProfilePrivacyGui.Holder) {
            event.setCancelled(true);
        }
    }

    private void switchLanguage(Player player, List<String> statuses) {
        // Only "de" (in any case) switches to "en". Every other language, including "en", switches
        // to "de".
        String next = messages.getPlayerLanguage(player).equalsIgnoreCase("de") ? "en" : "de";
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // The player's in-memory language changes only after this save succeeds, so a failed save
        // leaves the current language in place.
        database.playerSettings().upsert(new PlayerSettingDto(uuid, "profile.language", next, now))
                .whenComplete((unused, error) -> database.onMainThread(() -> {
                    if (error != null) {
                        messages.send(player, "profiles.settings-save-error");
                        return;
                    }
                    messages.setPlayerLanguage(uuid, next);
                    // Reopens the settings menu in the new language with the stored custom status.
                    // The status is null if there is no profile or no status is set.
                    database.profiles().find(uuid).whenComplete((profile, profileError) -> database.onMainThread(() ->
                            openSettings(player, next, profile.flatMap(v -> Optional.ofNullable(v.customStatus())).orElse(null), statuses)));
                }));
    }

    private void cycleStatus(Player player, List<String> statuses) {
        UUID uuid = player.getUniqueId();
        // getOrCreate makes sure a profile exists. This callback is not moved to the main thread,
        // so nextStatus runs in whatever thread completes the future, and only messaging and
        // reopening are moved.
        database.profiles().getOrCreate(uuid, System.currentTimeMillis()).whenComplete((profile, error) -> {
            if (error != null) {
                database.onMainThread(() -> messages.send(player, "profiles.settings-save-error"));
                return;
            }
            String next = nextStatus(profile.customStatus(), statuses);
            profiles.setStatus(uuid, next).whenComplete((unused, saveError) -> database.onMainThread(() -> {
                if (saveError != null) {
                    messages.send(player, "profiles.settings-save-error");
                    return;
                }
                openSettings(player, messages.getPlayerLanguage(player), next, statuses);
            }));
        });
    }

    private void openPrivacy(Player player) {
        database.profiles().privacy(player.getUniqueId(), System.currentTimeMillis())
                .whenComplete((privacy, error) -> database.onMainThread(() -> {
                    if (error != null) {
                        messages.send(player, "profiles.error");
                        return;
                    }
                    // The DTO loaded here becomes the holder's snapshot, which the privacy branch
                    // of onClick toggles from.
                    ProfilePrivacyGui.open(player, privacy, messages);
                }));
    }

    private void toggleScoreboard(Player player, List<String> statuses) {
        DisplayModule display = displayModule();
        // When the display module or its service is missing, the player only gets a message and
        // the settings menu is not reopened.
        if (display == null || display.scoreboardService() == null) {
            messages.send(player, "profiles.settings-gui.display-unavailable-message");
            return;
        }
        display.scoreboardService().toggle(player);
        reopenSettings(player, statuses);
    }

    private void toggleTablist(Player player, List<String> statuses) {
        DisplayModule display = displayModule();
        if (display == null || display.tablistService() == null) {
            messages.send(player, "profiles.settings-gui.display-unavailable-message");
            return;
        }
        display.tablistService().toggle(player);
        reopenSettings(player, statuses);
    }

    /**
     * Reads the profile again to get the current custom status, because only the status list is
     * carried through.
     */
    private void reopenSettings(Player player, List<String> statuses) {
        database.profiles().getOrCreate(player.getUniqueId(), System.currentTimeMillis())
                .whenComplete((profile, error) -> database.onMainThread(() -> {
                    if (error != null) {
                        messages.send(player, "profiles.error");
                        return;
                    }
                    openSettings(player, messages.getPlayerLanguage(player), profile.customStatus(), statuses);
                }));
    }

    private void openSettings(Player player, String language, String status, List<String> statuses) {
        DisplayModule display = displayModule();
        // Boolean is used instead of boolean so that null can mean "unavailable" and be told apart
        // from enabled or disabled.
        Boolean scoreboard = display == null || display.scoreboardService() == null ? null : display.scoreboardService().isEnabled(player);
        Boolean tablist = display == null || display.tablistService() == null ? null : display.tablistService().isEnabled(player);
        SettingsGui.open(player, language, status, statuses, scoreboard, tablist, messages, guiManager);
    }

    /**
     * Returns null unless the module registered as "display" exists, is a DisplayModule and is
     * enabled.
     */
    private DisplayModule displayModule() {
        return moduleManager.getModule("display")
                .filter(DisplayModule.class::isInstance)
                .map(DisplayModule.class::cast)
                .filter(NexCoreModule::isEnabled)
                .orElse(null);
    }

    /**
     * Moves through the list with a "no status" step between rounds. With statuses [a, b], null
     * goes to a, a goes to b, and b goes back to null. A status that is not in the list also
     * resets to null, and an empty list always gives null.
     */
    private String nextStatus(String current, List<String> statuses) {
        if (statuses.isEmpty()) {
            return null;
        }
        if (current == null) {
            return statuses.get(0);
        }
        int index = statuses.indexOf(current);
        return index >= 0 && index + 1 < statuses.size() ? statuses.get(index + 1) : null;
    }
}
