/*
 * Holds each player's choice whether to accept teleport requests, cached in memory and stored as a
 * player setting. Players with no cached entry count as accepting. load fills the cache from the
 * database, toggle writes through, and unload or clear drop cached values.
 */
package vrx.nexcore.module.teleportation;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerSettingDto;

public final class TeleportSettingsService {
    private static final String KEY = "teleportation.tpa.enabled";
    private final DatabaseManager database;
    private final Map<UUID, Boolean> tpaEnabled = new ConcurrentHashMap<>();

    public TeleportSettingsService(DatabaseManager database) {
        this.database = database;
    }

    public boolean isTpaEnabled(UUID uuid) {
        return tpaEnabled.getOrDefault(uuid, true);
    }

    public void load(Player player) {
        UUID uuid = player.getUniqueId();
        // The result is applied on the main thread and only while the player is still online; a
        // failed read leaves the default.
        database.playerSettings().findAll(uuid).whenComplete((settings, error) -> database.onMainThread(() -> {
            if (error == null && player.isOnline()) {
                tpaEnabled.put(uuid, Boolean.parseBoolean(settings.getOrDefault(KEY, "true")));
            }
        }));
    }

    public boolean toggle(UUID uuid) {
        boolean next = !isTpaEnabled(uuid);
        tpaEnabled.put(uuid, next);
        database.playerSettings().upsert(new PlayerSettingDto(
                uuid, KEY, Boolean.toString(next), System.currentTimeMillis()
        ));
        return next;
    }

    public void unload(UUID uuid) {
        tpaEnabled.remove(uuid);
    }

    public void clear() {
        tpaEnabled.clear();
    }
}
