/*
 * Assembles ProfileSnapshot objects asynchronously from several repositories and resolves
 * nicknames back to real names. Status and AFK setters pass through to the profiles repository
 * with the current time. Live playtime and server come from the PlaytimeTracker whenever the
 * player is tracked on this server.
 */
package vrx.nexcore.module.profiles;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.ChatColor;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.BankAccountDto;
import vrx.nexcore.database.dto.EconomyAccountDto;
import vrx.nexcore.database.dto.NicknameDto;
import vrx.nexcore.database.dto.PlayerDto;
import vrx.nexcore.database.dto.PlayerProfileDto;

public final class ProfileService {
    private final DatabaseManager database;
    private final PlaytimeTracker playtime;
    public ProfileService(DatabaseManager database, PlaytimeTracker playtime) { this.database=database; this.playtime=playtime; }

    /**
     * An unknown name short-circuits to an empty Optional without running the per-player queries
     * in load.
     */
    public CompletableFuture<Optional<ProfileSnapshot>> loadByName(String name) { return database.players().findByName(name).thenCompose(optional -> optional.map(this::load).orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()))); }
    public CompletableFuture<Optional<ProfileSnapshot>> loadByUuid(UUID uuid) { return database.players().findByUuid(uuid).thenCompose(optional -> optional.map(this::load).orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()))); }
    public CompletableFuture<Optional<String>> realName(String nickname) {
        // Colour codes are translated and then stripped, and the result is trimmed and lower-cased
        // to match the stored key. For example, "&aBob " becomes "bob". Null is treated as "".
        String translated = ChatColor.translateAlternateColorCodes('&', nickname == null ? "" : nickname);
        String stripped = ChatColor.stripColor(translated);
        String normalized = (stripped == null ? "" : stripped).trim().toLowerCase(Locale.ROOT);
        return database.nicknames().findByNickname(normalized).thenCompose(nick -> {
            // No nickname match means no player lookup is made.
            if (nick.isEmpty()) return CompletableFuture.completedFuture(Optional.empty());
            return database.players().findByUuid(nick.get().playerUuid()).thenApply(player -> player.map(PlayerDto::name));
        });
    }
    public CompletableFuture<Void> setStatus(UUID uuid, String status) { return database.profiles().setStatus(uuid, status, System.currentTimeMillis()); }

    public CompletableFuture<Void> setAfk(UUID uuid, boolean afk) { return database.profiles().setAfk(uuid, afk, System.currentTimeMillis()); }


    /**
     * Six independent queries start at once, and allOf waits for every one of them. That is why
     * the join calls inside never block, and a failure in any query fails the whole result.
     */
    private CompletableFuture<Optional<ProfileSnapshot>> load(PlayerDto player) {
        UUID uuid = player.uuid(); long now = System.currentTimeMillis();
        CompletableFuture<PlayerProfileDto> profile = database.profiles().getOrCreate(uuid, now);
        CompletableFuture<BigDecimal> wallet = database.economy().find(uuid).thenApply(value -> value.map(EconomyAccountDto::balance).orElse(BigDecimal.ZERO));
        // All of the player's bank accounts are summed, and no accounts yields zero, as does a
        // missing wallet above.
        CompletableFuture<BigDecimal> bank = database.banking().findByPlayer(uuid).thenApply(list -> list.stream().map(BankAccountDto::balance).reduce(BigDecimal.ZERO, BigDecimal::add));
        CompletableFuture<Integer> homes = database.homes().countByPlayer(uuid);
        CompletableFuture<Integer> warnings = database.profiles().countActiveWarnings(uuid);
        CompletableFuture<String> nickname = database.nicknames().findByPlayer(uuid).thenApply(n -> n.map(NicknameDto::nickname).orElse(null));
        return CompletableFuture.allOf(profile, wallet, bank, homes, warnings, nickname).thenApply(unused -> {
            PlayerProfileDto p = profile.join();
            boolean online = playtime.isTracking(uuid);
            // Adds time not yet flushed for a player tracked here. A stored 3600000 plus 120000
            // pending gives 3720000.
            long effectivePlaytime = p.playtimeMillis() + (online ? playtime.pending(uuid, System.currentTimeMillis()) : 0);
            // The local server id is used only when the database has no current server but this
            // tracker is counting the player.
            String server = p.currentServer() == null && online ? playtime.serverId() : p.currentServer();
            return Optional.of(new ProfileSnapshot(uuid, player.name(), player.firstSeen(), player.lastSeen(), effectivePlaytime, wallet.join(), bank.join(), homes.join(), warnings.join(), server, p.afk(), p.customStatus(), nickname.join(), online, p.balanceVisible(), p.playtimeVisible(), p.homesVisible()));
        });
    }
}
