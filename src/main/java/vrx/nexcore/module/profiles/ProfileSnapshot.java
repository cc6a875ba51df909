/*
 * Immutable profile data assembled by ProfileService.load and rendered by ProfileGui, with
 * playtime including unflushed time.
 */
package vrx.nexcore.module.profiles;

import java.math.BigDecimal;
import java.util.UUID;

public record ProfileSnapshot(UUID uuid, String name, long firstSeen, long lastSeen, long playtimeMillis, BigDecimal balance, BigDecimal bankBalance, int homes, int warnings, String currentServer, boolean afk, String customStatus, String nickname, boolean online, boolean balanceVisible, boolean playtimeVisible, boolean homesVisible) { }
