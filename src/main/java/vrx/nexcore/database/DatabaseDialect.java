/*
 * Supplies the SQL pieces that differ between SQLite and the MySQL-family servers, so callers pick
 * a statement by dialect instead of branching themselves. MYSQL and MARIADB share every statement;
 * only SQLITE gets its own syntax.
 */
package vrx.nexcore.database;

public enum DatabaseDialect {
    SQLITE,
    MYSQL,
    MARIADB;

    public String autoIncrementPrimaryKey() {
        return this == SQLITE
                ? "INTEGER PRIMARY KEY AUTOINCREMENT"
                : "BIGINT PRIMARY KEY AUTO_INCREMENT";
    }

    /**
     * Binds uuid, name, first_seen and last_seen in that order; when the uuid already exists only
     * name and last_seen change, so first_seen keeps the value from the first insert.
     */
    public String upsertPlayerSql() {
        if (this == SQLITE) {
            return "INSERT INTO players(uuid,name,first_seen,last_seen) VALUES(?,?,?,?) "
                    + "ON CONFLICT(uuid) DO UPDATE SET name=excluded.name,last_seen=excluded.last_seen";
        }
        return "INSERT INTO players(uuid,name,first_seen,last_seen) VALUES(?,?,?,?) "
                + "ON DUPLICATE KEY UPDATE name=VALUES(name),last_seen=VALUES(last_seen)";
    }

    public String upsertSettingSql() {
        if (this == SQLITE) {
            return "INSERT INTO player_settings(player_uuid,setting_key,setting_value,updated_at) VALUES(?,?,?,?) "
                    + "ON CONFLICT(player_uuid,setting_key) DO UPDATE SET "
                    + "setting_value=excluded.setting_value,updated_at=excluded.updated_at";
        }
        return "INSERT INTO player_settings(player_uuid,setting_key,setting_value,updated_at) VALUES(?,?,?,?) "
                + "ON DUPLICATE KEY UPDATE setting_value=VALUES(setting_value),updated_at=VALUES(updated_at)";
    }

    /**
     * Binds three values: player_uuid, balance and updated_at. The revision is written as 1 on
     * insert and raised by one on each later upsert, so a row updated twice reads 3.
     */
    public String upsertEconomySql() {
        if (this == SQLITE) {
            return "INSERT INTO economy_accounts(player_uuid,balance,updated_at,revision) VALUES(?,?,?,1) "
                    + "ON CONFLICT(player_uuid) DO UPDATE SET "
                    + "balance=excluded.balance,updated_at=excluded.updated_at,revision=economy_accounts.revision+1";
        }
        return "INSERT INTO economy_accounts(player_uuid,balance,updated_at,revision) VALUES(?,?,?,1) "
                + "ON DUPLICATE KEY UPDATE balance=VALUES(balance),updated_at=VALUES(updated_at),revision=revision+1";
    }
}
