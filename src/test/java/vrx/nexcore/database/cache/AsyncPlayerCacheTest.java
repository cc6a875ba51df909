/*
 * Checks that invalidate discards a value whose load completed at once: refresh yields 100, and
 * after invalidation getOrLoad runs the new loader and returns 147 rather than the old 100.
 */
package vrx.nexcore.database.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The balance cache that economy and banking read through. */
class AsyncPlayerCacheTest {
    @Test
    void aLoadFinishedAtOnceDoesNotOutliveAnInvalidation() {
        AsyncPlayerCache<Integer> cache = new AsyncPlayerCache<>();
        UUID player = UUID.randomUUID();
        assertEquals(100, cache.refresh(player, () -> CompletableFuture.completedFuture(100)).join());
        cache.invalidate(player);
        assertEquals(147, cache.getOrLoad(player, Duration.ofMinutes(1), () -> CompletableFuture.completedFuture(147)).join());
    }
}
