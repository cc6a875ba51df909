/*
 * Checks on SQLite and on MariaDB that saving a home twice and upserting an economy account twice
 * under the same key updates one row instead of adding a second. Both tests pass their
 * TestStorage's DatabaseManager to assertUpserts, which joins every future so that each write
 * finishes before the next read.
 */
package vrx.nexcore.database.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.TestStorage;
import vrx.nexcore.database.dto.EconomyAccountDto;
import vrx.nexcore.database.dto.HomeDto;

class StorageRoundTripTest {
    @TempDir
    Path folder;

    @Test
    void sqliteUpsertsUpdateTheExistingRow() throws Exception {
        try (TestStorage storage = TestStorage.sqlite(folder)) {
            assertUpserts(storage.database());
        }
    }

    @Test
    void mariaDbUpsertsUpdateTheExistingRow() throws Exception {
        try (TestStorage storage = TestStorage.mariaDb(folder)) {
            assertUpserts(storage.database());
        }
    }

    private static void assertUpserts(DatabaseManager database) {
        UUID player = UUID.randomUUID();
        // Both saves use the same player, the same name "base" and id 0, so the second save must
        // replace the first rather than add a row.
        database.homes().save(new HomeDto(0L, player, "base", "world", 1, 64, 1, 0f, 0f, 1_000L)).join();
        database.homes().save(new HomeDto(0L, player, "base", "world_nether", 8, 70, -3, 90f, 10f, 2_000L)).join();
        List<HomeDto> homes = database.homes().findByPlayer(player).join();
        // There is one row, and it holds the world and z of the second save.
        assertEquals(1, homes.size());
        assertEquals("world_nether", homes.get(0).world());
        assertEquals(-3, homes.get(0).z());

        database.economy().upsert(new EconomyAccountDto(player, new BigDecimal("10"), 1L, 0L)).join();
        database.economy().upsert(new EconomyAccountDto(player, new BigDecimal("25.50"), 2L, 0L)).join();
        EconomyAccountDto account = database.economy().find(player).join().orElseThrow();
        assertEquals(2L, account.revision());
        // compareTo ignores scale, so the check passes whether the balance comes back as 25.5 or
        // as 25.50.
        assertEquals(0, new BigDecimal("25.5").compareTo(account.balance()));
    }
}
