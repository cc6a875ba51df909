/*
 * Answers player lookups for the admin panel. It lists recent players page by page and resolves
 * names, checking online players first. It also builds a ManagedPlayerSnapshot by running several
 * repository queries at once and merging them with live server state. Every method returns a
 * CompletableFuture, so callers must handle completion and failure asynchronously.
 */
package vrx.nexcore.module.adminpanel;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.BankAccountDto;
import vrx.nexcore.database.dto.PlayerDto;
import vrx.nexcore.database.dto.PlayerProfileDto;

public final class PlayerManagementService {
    /**
     * Page size used for offsets. For example, page 2 starts at offset 90, and findRecent is asked
     * for 46 rows.
     */
    public static final int PAGE_SIZE = 45;
    private final DatabaseManager database;
    public PlayerManagementService(DatabaseManager database) { this.database=database; }
    // Fetches one entry beyond the page so callers can tell whether a next page exists.
    public CompletableFuture<List<PlayerDto>> recentPlayers(int page){int offset=Math.max(0,page)*PAGE_SIZE;return database.players().findRecent(PAGE_SIZE+1,offset);}
    /**
     * An exact online name match completes at once with the cached PlayerDto. If nothing is
     * cached, it builds a DTO whose first-seen and last-seen are both the current time. Any other
     * name, including null, skips the online check and goes to findByName.
     */
    public CompletableFuture<Optional<PlayerDto>> resolve(String name){Player online=name==null?null:Bukkit.getPlayerExact(name);if(online!=null){long now=System.currentTimeMillis();PlayerDto cached=database.playerCache().get(online.getUniqueId()).orElse(new PlayerDto(online.getUniqueId(),online.getName(),now,now));return CompletableFuture.completedFuture(Optional.of(cached));}return database.players().findByName(name);}
    /**
     * The live world, name and ping are read on the calling thread before any async work. Seven
     * queries then start together, and allOf waits for all of them, so the later join calls find
     * finished futures and do not block. If any query fails, the returned future fails too. The
     * result is empty only when there is no stored record and the player is offline. A missing
     * wallet counts as zero. Bank balances are summed, so accounts of 10 and 5.50 give 15.50, and
     * no accounts give zero. A missing profile gives zero playtime, a null server and afk false.
     */
    public CompletableFuture<Optional<ManagedPlayerSnapshot>> load(UUID uuid){Player online=Bukkit.getPlayer(uuid);OnlineSnapshot live=online==null?null:new OnlineSnapshot(online.getName(),online.getWorld().getName(),online.getPing());CompletableFuture<Optional<PlayerDto>> playerFuture=database.players().findByUuid(uuid);CompletableFuture<BigDecimal> walletFuture=database.economy().find(uuid).thenApply(account->account.map(value->value.balance()).orElse(BigDecimal.ZERO));CompletableFuture<BigDecimal> bankFuture=database.banking().findByPlayer(uuid).thenApply(accounts->accounts.stream().map(BankAccountDto::balance).reduce(BigDecimal.ZERO, BigDecimal::add));CompletableFuture<Integer> homesFuture=database.homes().countByPlayer(uuid);CompletableFuture<Integer> warningsFuture=database.profiles().countActiveWarnings(uuid);CompletableFuture<String> nicknameFuture=database.nicknames().findByPlayer(uuid).thenApply(value->value.map(nickname->nickname.nickname()).orElse(null));CompletableFuture<Optional<PlayerProfileDto>> profileFuture=database.profiles().find(uuid);return CompletableFuture.allOf(playerFuture,walletFuture,bankFuture,homesFuture,warningsFuture,nicknameFuture,profileFuture).thenApply(ignored->{Optional<PlayerDto> player=playerFuture.join();if(player.isEmpty()&&live==null)return Optional.empty();long now=System.currentTimeMillis();PlayerDto stored=player.orElseGet(()->new PlayerDto(uuid,live.name(),now,now));PlayerProfileDto profile=profileFuture.join().orElse(null);String name=live==null?stored.name():live.name();long playtime=profile==null?0L:profile.playtimeMillis();String server=profile==null?null:profile.currentServer();boolean afk=profile!=null&&profile.afk();return Optional.of(new ManagedPlayerSnapshot(uuid,name,live!=null,live==null?null:live.world(),live==null?-1:live.ping(),stored.firstSeen(),stored.lastSeen(),playtime,walletFuture.join(),bankFuture.join(),homesFuture.join(),warningsFuture.join(),nicknameFuture.join(),server,afk));});} private record OnlineSnapshot(String name,String world,int ping){} }
