/*
 * Stores per-player key/value settings in player_settings and reports the player's UUID to one
 * listener after each upsert or delete. The listener is chained with thenRun, so it fires only
 * when the write future completes normally. A failed write skips it, and the failure reaches the
 * returned future.
 */
package vrx.nexcore.database.repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerSettingDto;

public final class PlayerSettingsRepository {
    private final DatabaseManager database;
    /**
     * Volatile, so a listener swapped in by setChangeListener is seen by callbacks on other
     * threads. A null listener is replaced by this no-op, so callbacks never check for null.
     */
    private volatile Consumer<UUID> changeListener = ignored -> {};

    public PlayerSettingsRepository(DatabaseManager database) {
        this.database = database;
    }

    public void setChangeListener(Consumer<UUID> listener) {
        this.changeListener = listener == null ? ignored -> {} : listener;
    }

    public CompletableFuture<Map<String, String>> findAll(UUID uuid) {
        String value = uuid.toString();
        return database.query(c -> {
            Map<String, String> out = new HashMap<>();
            try (PreparedStatement p = c.prepareStatement("SELECT setting_key,setting_value FROM player_settings WHERE player_uuid=?")) {
                p.setString(1, value);
                // Column 1 is the key and column 2 is the value. If a key appears twice, the later
                // row overwrites the earlier one in the map.
                try (ResultSet r = p.executeQuery()) { while (r.next()) out.put(r.getString(1), r.getString(2)); }
            }
            return Map.copyOf(out);
        });
    }

    public CompletableFuture<Void> upsert(PlayerSettingDto setting) {
        return database.execute(c -> {
            // Placeholders are bound as player uuid, key, value and updatedAt, which fixes the
            // order the dialect's SQL must use.
            try (PreparedStatement p = c.prepareStatement(database.dialect().upsertSettingSql())) {
                p.setString(1, setting.playerUuid().toString());
                p.setString(2, setting.key());
                p.setString(3, setting.value());
                p.setLong(4, setting.updatedAt());
                p.executeUpdate();
            }
            return null;
        }).thenRun(() -> changeListener.accept(setting.playerUuid()));
    }

    public CompletableFuture<Void> delete(UUID uuid, String key) {
        return database.execute(c -> {
            try (PreparedStatement p = c.prepareStatement("DELETE FROM player_settings WHERE player_uuid=? AND setting_key=?")) {
                p.setString(1, uuid.toString()); p.setString(2, key); p.executeUpdate();
            }
            return null;
        }).thenRun(() -> changeListener.accept(uuid));
    }
}
