/*
 * Builds read-only placeholder snapshots, each with a single query. loadPlayer gathers one
 * player's profile, economy, moderation, support and reward figures as scalar subqueries, each
 * either counted or defaulted by COALESCE. A player with no rows anywhere therefore still gets
 * zeros, empty strings and default flags. loadGlobal gathers four server-wide counts the same way.
 * Both snapshots are stamped with System.currentTimeMillis at read time.
 */
package vrx.nexcore.database.repository;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.placeholder.papi.GlobalPlaceholderSnapshot;
import vrx.nexcore.placeholder.papi.PlayerPlaceholderSnapshot;

public final class PlaceholderSnapshotRepository {

    private final DatabaseManager database;

    public PlaceholderSnapshotRepository(DatabaseManager database) {
        this.database = database;
    }

    /**
     * fallbackName fills player_name when the players table has no row for the uuid; a null
     * fallback is bound as an empty string.
     */
    public CompletableFuture<PlayerPlaceholderSnapshot> loadPlayer(UUID uuid, String fallbackName) {
        return database.query(c -> {
            String id = uuid.toString();
            // Single-value subqueries fall back to a default through COALESCE. COUNT subqueries
            // need none, since COUNT gives 0 when no rows match. The visibility flags default to
            // 1, and the two display settings default to the string 'true'.
            String sql =
                    "SELECT "
                            + "COALESCE((SELECT name FROM players WHERE uuid=?),?) AS player_name,"
                            + "COALESCE((SELECT first_seen FROM players WHERE uuid=?),0) AS first_seen,"
                            + "COALESCE((SELECT last_seen FROM players WHERE uuid=?),0) AS last_seen,"
                            + "COALESCE((SELECT balance FROM economy_accounts WHERE player_uuid=?),0) AS balance,"
                            + "COALESCE((SELECT SUM(balance) FROM bank_accounts WHERE player_uuid=?),0) AS bank_balance,"
                            + "(SELECT COUNT(*) FROM bank_accounts WHERE player_uuid=?) AS bank_accounts,"
                            + "(SELECT COUNT(*) FROM homes WHERE player_uuid=?) AS homes,"
                            + "COALESCE((SELECT playtime_ms FROM player_profiles WHERE player_uuid=?),0) AS playtime_ms,"
                            + "COALESCE((SELECT custom_status FROM player_profiles WHERE player_uuid=?),'') AS custom_status,"
                            + "COALESCE((SELECT current_server FROM player_profiles WHERE player_uuid=?),'') AS current_server,"
                            + "COALESCE((SELECT afk FROM player_profiles WHERE player_uuid=?),0) AS afk,"
                            + "COALESCE((SELECT balance_visible FROM player_profiles WHERE player_uuid=?),1) AS balance_visible,"
                            + "COALESCE((SELECT playtime_visible FROM player_profiles WHERE player_uuid=?),1) AS playtime_visible,"
                            + "COALESCE((SELECT homes_visible FROM player_profiles WHERE player_uuid=?),1) AS homes_visible,"
                            + "(SELECT COUNT(*) FROM player_warnings WHERE player_uuid=? AND active=1) AS warnings,"
                            + "(SELECT COUNT(*) FROM jailed_players WHERE player_uuid=?) AS jailed,"
                            + "(SELECT COUNT(*) FROM staff_notes WHERE player_uuid=?) AS staff_notes,"
                            + "(SELECT COUNT(*) FROM reports WHERE target_uuid=?) AS reports_against,"
                            + "(SELECT COUNT(*) FROM reports WHERE reporter_uuid=?) AS reports_created,"
                            + "(SELECT COUNT(*) FROM support_tickets WHERE player_uuid=?) AS tickets,"
                            + "COALESCE((SELECT streak FROM daily_reward_state WHERE player_uuid=?),0) AS daily_streak,"
                            + "COALESCE((SELECT last_login_date FROM daily_reward_state WHERE player_uuid=?),'') AS daily_last_login,"
                            + "COALESCE((SELECT last_claim_date FROM daily_reward_state WHERE player_uuid=?),'') AS daily_last_claim,"
                            + "COALESCE((SELECT active_ms FROM playtime_reward_progress WHERE player_uuid=?),0) AS reward_playtime,"
                            + "(SELECT COUNT(*) FROM playtime_reward_claims WHERE player_uuid=?) AS reward_claims,"
                            + "COALESCE((SELECT setting_value FROM player_settings WHERE player_uuid=? AND setting_key='display.scoreboard.enabled'),'true') AS scoreboard_enabled,"
                            + "COALESCE((SELECT setting_value FROM player_settings WHERE player_uuid=? AND setting_key='display.tablist.enabled'),'true') AS tablist_enabled";
            try (PreparedStatement p = c.prepareStatement(sql)) {
                // Placeholder 1 is the uuid and 2 the fallback name, and the loop fills 3 through
                // 28. Adding or removing a subquery means changing 26 to match.
                int i = 1;
                p.setString(i++, id);
                p.setString(i++, fallbackName == null ? "" : fallbackName);
                // every remaining placeholder is the player's uuid
                for (int n = 0; n < 26; n++) {
                    p.setString(i++, id);
                }
                try (ResultSet r = p.executeQuery()) {
                    // Only reached if the SELECT produced no row; the empty snapshot then carries
                    // the uuid and fallback name.
                    if (!r.next()) {
                        return PlayerPlaceholderSnapshot.empty(uuid, fallbackName);
                    }
                    // getBigDecimal returns null for SQL NULL, so both amounts fall back to
                    // BigDecimal.ZERO. bank_balance is the sum over all of the player's bank
                    // accounts.
                    BigDecimal wallet = r.getBigDecimal("balance");
                    BigDecimal bank = r.getBigDecimal("bank_balance");
                    // jailed is true when any jailed_players row exists, and the integer flags are
                    // true when non-zero. The settings go through Boolean.parseBoolean, so only a
                    // case-insensitive "true" enables them and "1" would read as false.
                    return new PlayerPlaceholderSnapshot(
                            uuid,
                            nvl(r.getString("player_name")),
                            r.getLong("first_seen"),
                            r.getLong("last_seen"),
                            wallet == null ? BigDecimal.ZERO : wallet,
                            bank == null ? BigDecimal.ZERO : bank,
                            r.getInt("bank_accounts"),
                            r.getInt("homes"),
                            r.getLong("playtime_ms"),
                            nvl(r.getString("custom_status")),
                            nvl(r.getString("current_server")),
                            r.getInt("afk") != 0,
                            r.getInt("balance_visible") != 0,
                            r.getInt("playtime_visible") != 0,
                            r.getInt("homes_visible") != 0,
                            r.getInt("warnings"),
                            r.getInt("jailed") > 0,
                            r.getInt("staff_notes"),
                            r.getInt("reports_against"),
                            r.getInt("reports_created"),
                            r.getInt("tickets"),
                            r.getInt("daily_streak"),
                            nvl(r.getString("daily_last_login")),
                            nvl(r.getString("daily_last_claim")),
                            r.getLong("reward_playtime"),
                            r.getInt("reward_claims"),
                            Boolean.parseBoolean(nvl(r.getString("scoreboard_enabled"))),
                            Boolean.parseBoolean(nvl(r.getString("tablist_enabled"))),
                            System.currentTimeMillis()
                    );
                }
            }
        });
    }

    public CompletableFuture<GlobalPlaceholderSnapshot> loadGlobal() {
        return database.query(c -> {
            // Reports and tickets count every status except CLOSED; players and warps count all
            // rows.
            String sql = "SELECT (SELECT COUNT(*) FROM players) AS players,(SELECT COUNT(*) FROM warps) AS warps,(SELECT COUNT(*) FROM reports WHERE status<>'CLOSED') AS reports,(SELECT COUNT(*) FROM support_tickets WHERE status<>'CLOSED') AS tickets";
            try (PreparedStatement p = c.prepareStatement(sql); ResultSet r = p.executeQuery()) {
                // Falls back to the empty global snapshot when no row comes back.
                return r.next() ? new GlobalPlaceholderSnapshot(r.getInt("players"), r.getInt("warps"), r.getInt("reports"), r.getInt("tickets"), System.currentTimeMillis()) : GlobalPlaceholderSnapshot.empty();
            }
        });
    }

    /**
     * Maps null to an empty string so snapshot string fields and Boolean.parseBoolean never
     * receive null.
     */
    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
