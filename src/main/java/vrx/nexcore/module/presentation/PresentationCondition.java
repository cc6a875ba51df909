/*
 * Decides whether a player may see a presentation by checking, in order, world name, server id,
 * required permissions, game mode, AFK state and staff state, and returns false at the first check
 * that fails. AFK state is read from the %nexcore_afk% placeholder, and staff state from a
 * permission node the caller supplies.
 */
package vrx.nexcore.module.presentation;

import java.util.List;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

import vrx.nexcore.placeholder.PlaceholderManager;

/**
 * Optional audience restrictions for a presentation. Every configured
 * restriction must match; empty restrictions allow all players.
 */
record PresentationCondition(List<String> worlds, List<String> servers, List<String> permissions,
        List<GameMode> gameModes, AfkMode afk, StaffMode staff) {

    enum AfkMode {
        ANY,
        AFK,
        ACTIVE
    }

    enum StaffMode {
        ANY,
        STAFF,
        PLAYER
    }

    boolean matches(Player player, String serverId, String staffPermission, PlaceholderManager placeholders) {
        if (!matchesList(worlds, player.getWorld().getName())) {
            return false;
        }
        if (!matchesList(servers, serverId)) {
            return false;
        }
        for (String permission : permissions) {
            // Blank entries in the permission list are skipped instead of being checked.
            if (!permission.isBlank() && !player.hasPermission(permission)) {
                return false;
            }
        }
        if (!gameModes.isEmpty() && !gameModes.contains(player.getGameMode())) {
            return false;
        }

        // Only the placeholder text "true", in any case and with surrounding spaces trimmed,
        // counts as AFK, and any other result counts as active.
        boolean isAfk = "true".equalsIgnoreCase(placeholders.apply(player, "%nexcore_afk%").trim());
        if (afk == AfkMode.AFK && !isAfk) {
            return false;
        }
        if (afk == AfkMode.ACTIVE && isAfk) {
            return false;
        }

        // A blank staff permission makes nobody staff, so STAFF then rejects every player and
        // PLAYER accepts every player.
        boolean isStaff = !staffPermission.isBlank() && player.hasPermission(staffPermission);
        if (staff == StaffMode.STAFF && !isStaff) {
            return false;
        }
        return staff != StaffMode.PLAYER || !isStaff;
    }

    private static boolean matchesList(List<String> values, String candidate) {
        if (values.isEmpty()) {
            return true;
        }
        String normalized = candidate.toLowerCase(Locale.ROOT);
        for (String value : values) {
            // "*" matches any candidate, and other entries compare case-insensitively, so
            // "World_Nether" matches a world named "world_nether".
            if (value.equals("*") || value.toLowerCase(Locale.ROOT).equals(normalized)) {
                return true;
            }
        }
        return false;
    }
}
