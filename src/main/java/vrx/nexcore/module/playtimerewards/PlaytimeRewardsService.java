/*
 * Tracks how long each online player is actively present and writes that time to the database in
 * batches. It also shows the playtime milestones in an inventory GUI and hands out their rewards.
 * join seeds a timestamp, and each tick adds the gap since the previous tick to an in-memory
 * pending total. flush, quit, claim and shutdown move that pending time to the database, and they
 * merge it back if the write fails. open combines stored progress with unflushed time before
 * rendering. claim writes pending time first, then asks the database to record the claim, and
 * grants the rewards only when the player is still online.
 */
package vrx.nexcore.module.playtimerewards;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlaytimeRewardClaimResult;
import vrx.nexcore.database.dto.PlaytimeRewardProgressDto;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.platform.SoundCompat;
import vrx.nexcore.service.MessageService;

public final class PlaytimeRewardsService {
    private final DatabaseManager database;
    private final MessageService messages;
    private final PlaceholderManager placeholders;
    /**
     * Last tick time per player. A missing entry means the next tick only seeds the time and
     * counts nothing.
     */
    private final Map<UUID, Long> lastTick = new ConcurrentHashMap<>();
    /**
     * Milliseconds counted since the last successful write, keyed by player. Values only grow
     * until a write removes them.
     */
    private final Map<UUID, Long> pendingActive = new ConcurrentHashMap<>();
    /**
     * Players with a claim in flight, so a second click cannot start a parallel claim.
     */
    private final Set<UUID> claiming = ConcurrentHashMap.newKeySet();
    private volatile PlaytimeRewardsSettings settings;

    public PlaytimeRewardsService(DatabaseManager database, MessageService messages, PlaceholderManager placeholders, PlaytimeRewardsSettings settings) {
        this.database = database; this.messages = messages; this.placeholders = placeholders; this.settings = settings;
    }

    public void reload(PlaytimeRewardsSettings settings) { this.settings = settings; }
    public void join(Player player, long now) { lastTick.put(player.getUniqueId(), now); }

    /**
     * Ticks first so time up to the quit is counted. It removes lastTick before writing, so a
     * later tick cannot count the offline gap.
     */
    public void quit(Player player, long now) {
        tickPlayer(player, now);
        UUID id = player.getUniqueId();
        lastTick.remove(id);
        flushPlayer(id, now);
    }

    public void tick(Iterable<? extends Player> players, long now) { for (Player player : players) tickPlayer(player, now); }

    private void tickPlayer(Player player, long now) {
        UUID id = player.getUniqueId();
        // put stores now and returns the old value in one step. A null result means this is the
        // first sighting, so the call only seeds the time.
        Long previous = lastTick.put(id, now);
        if (previous == null) return;
        long delta = Math.max(0L, now - previous);
        // Gaps longer than a few scan intervals are not counted as active time.
        long cap = Math.max(settings.scanInterval().toMillis() * 3L, 5000L);
        // The cap is three scan intervals but at least 5000 ms: a 1 s interval gives 5000, and a
        // 10 s interval gives 30000. A larger gap is dropped whole, not clipped.
        if (delta <= 0L || delta > cap) return;
        // A player counts as AFK when the "afk" placeholder resolves to "true", ignoring case.
        if (settings.excludeAfk() && isAfk(player)) return;
        pendingActive.merge(id, delta, Long::sum);
    }

    private boolean isAfk(Player player) { return "true".equalsIgnoreCase(placeholders.resolve(player, "afk")); }

    public void flush(long now) {
        Map<UUID, Long> snapshot = new LinkedHashMap<>();
        // The two-argument remove only succeeds if no tick changed the value meanwhile. Otherwise
        // the entry stays for the next flush, so time is never sent twice. If the batch write
        // fails, every snapshot entry is merged back.
        pendingActive.forEach((id, value) -> { if (value > 0L && pendingActive.remove(id, value)) snapshot.put(id, value); });
        if (!snapshot.isEmpty()) database.playtimeRewards().addActiveTimeBatch(snapshot, now).whenComplete((ignored, error) -> { if (error != null) snapshot.forEach((id, delta) -> pendingActive.merge(id, delta, Long::sum)); });
    }

    public CompletableFuture<Void> shutdownAsync(Iterable<? extends Player> players, long now) {
        tick(players, now);
        Map<UUID, Long> snapshot = new LinkedHashMap<>();
        // Unlike flush, this empties both maps without conditions. Time from a failed write lands
        // in pendingActive again, but lastTick stays empty.
        pendingActive.forEach((id, value) -> { if (value > 0L) snapshot.put(id, value); });
        pendingActive.clear();
        lastTick.clear();
        if (snapshot.isEmpty()) return CompletableFuture.completedFuture(null);
        return database.playtimeRewards().addActiveTimeBatch(snapshot, now).whenComplete((ignored, error) -> { if (error != null) snapshot.forEach((id, delta) -> pendingActive.merge(id, delta, Long::sum)); });
    }

    public void shutdown(Iterable<? extends Player> players, long now) {
        // Blocks until the batch write finishes. Any failure or interruption is rethrown wrapped
        // in an IllegalStateException.
        try { shutdownAsync(players, now).get(); }
        catch (Exception error) { throw new IllegalStateException("Could not flush Playtime Rewards progress during shutdown.", error); }
    }

    private void flushPlayer(UUID playerId, long now) {
        // The entry is removed before the write, so a concurrent flush cannot send the same time
        // as well.
        Long delta = pendingActive.remove(playerId);
        if (delta != null && delta > 0L) database.playtimeRewards().addActiveTime(playerId, delta, now).whenComplete((ignored, error) -> { if (error != null) pendingActive.merge(playerId, delta, Long::sum); });
    }

    public void open(Player player) {
        UUID id = player.getUniqueId();
        // Ticking first lets the GUI include time since the last scan.
        tickPlayer(player, System.currentTimeMillis());
        long pending = pendingActive.getOrDefault(id, 0L);
        CompletableFuture<PlaytimeRewardProgressDto> progress = database.playtimeRewards().progress(id);
        CompletableFuture<Map<String, Integer>> claims = database.playtimeRewards().claimState(id);
        // Stored active time plus the unflushed pending time is what the GUI shows. Rendering is
        // skipped if the player has left by the time the data arrives.
        database.thenAcceptMainThread(progress.thenCombine(claims, (p, c) -> new GuiData(p.activeMillis() + pending, c)), data -> { if (player.isOnline()) render(player, data); });
    }

    private void render(Player player, GuiData data) {
        // Milestones are sorted by required playtime, earliest first, and placed from slot 0
        // onward. Any that do not fit in guiRows * 9 slots are left out.
        List<PlaytimeRewardDefinition> rewards = settings.milestones().values().stream().sorted(Comparator.comparingLong(r -> r.requiredPlaytime().toMillis())).toList();
        int size = settings.guiRows() * 9;
        Map<Integer, String> bySlot = new HashMap<>();
        // The holder gets the same bySlot map that the loop fills later. This lets the holder's
        // user resolve a clicked slot to a milestone id.
        Inventory inventory = Bukkit.createInventory(new PlaytimeRewardsHolder(player.getUniqueId(), bySlot), size, color(settings.guiTitle()));
        int slot = 0;
        for (PlaytimeRewardDefinition reward : rewards) {
            if (slot >= size) break;
            // Claims map a milestone id to the last claimed occurrence, counted from zero, with -1
            // meaning never claimed. For example, lastClaimed 2 gives nextOccurrence 3, which
            // shows as "4".
            int lastClaimed = data.claims().getOrDefault(reward.id(), -1);
            int nextOccurrence = lastClaimed + 1;
            long required = requiredFor(reward, nextOccurrence);
            // A one-time milestone with any claim is shown as claimed. Repeating ones always
            // compute the next threshold.
            boolean permanentlyClaimed = !reward.repeating() && lastClaimed >= 0;
            boolean claimable = !permanentlyClaimed && data.activeMillis() >= required;
            ItemStack item = new ItemStack(reward.icon());
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(color(reward.name()));
            List<String> lore = new ArrayList<>();
            for (String line : reward.lore()) lore.add(color(replace(line, data.activeMillis(), required, nextOccurrence)));
            lore.add(""); lore.add(color("&7Playtime: &f" + format(data.activeMillis()) + " &8/ &f" + format(required)));
            if (reward.repeating()) lore.add(color("&7Repeats every: &f" + format(reward.repeatEvery().toMillis())));
            if (permanentlyClaimed) lore.add(color("&aClaimed"));
            else if (claimable) lore.add(color("&eClick to claim"));
            else lore.add(color("&7Locked"));
            meta.setLore(lore); item.setItemMeta(meta); inventory.setItem(slot, item); bySlot.put(slot, reward.id()); slot++;
        }
        player.openInventory(inventory);
    }

    public void claim(Player player, String milestoneId) {
        // Milestones are looked up by their lowercased id. The unknown-milestone message echoes
        // the id as typed.
        PlaytimeRewardDefinition reward = settings.milestones().get(milestoneId.toLowerCase(Locale.ROOT));
        if (reward == null) { messages.send(player, "playtime-rewards.unknown", Map.of("milestone", milestoneId)); return; }
        UUID id = player.getUniqueId();
        // add returns false while a claim is running, and the repeated request is ignored without
        // a message.
        if (!claiming.add(id)) return;
        long now = System.currentTimeMillis();
        tickPlayer(player, now);
        // Pending time is written before the claim so the database judges readiness with all
        // counted time.
        Long actualPending = pendingActive.remove(id); long delta = actualPending == null ? 0L : actualPending;
        CompletableFuture<? extends Object> flushFuture = delta > 0L ? database.playtimeRewards().addActiveTime(id, delta, now) : CompletableFuture.completedFuture(null);
        // whenComplete passes on the flush failure, so thenCompose skips the claim and the final
        // handler sees the error. The removed time is merged back.
        flushFuture.whenComplete((ignored, flushError) -> { if (flushError != null && delta > 0L) pendingActive.merge(id, delta, Long::sum); })
            .thenCompose(ignored -> database.playtimeRewards().claim(id, reward.id(), reward.requiredPlaytime().toMillis(), reward.repeatEvery().toMillis(), now))
            .whenComplete((result, error) -> database.onMainThread(() -> {
                // The in-flight marker is released on every outcome, before the online check.
                claiming.remove(id);
                // A claim whose player left meanwhile is taken back, so it can be claimed again after a rejoin.
                if (!player.isOnline()) { if (error == null && result.claimed()) database.playtimeRewards().unclaim(id, reward.id(), result.occurrence()); return; }
                // A failed flush or claim leaves the claim state unchanged and only sends the
                // error message.
                if (error != null) { messages.send(player, "playtime-rewards.error"); return; }
                handleClaimResult(player, reward, result);
            }));
    }

    private void handleClaimResult(Player player, PlaytimeRewardDefinition reward, PlaytimeRewardClaimResult result) {
        if (!result.claimed()) {
            // The remaining time is clamped at zero: requiredMillis 3600000 with activeMillis
            // 3000000 shows "10m 0s".
            messages.send(player, "playtime-rewards.not-ready", Map.of("remaining", format(Math.max(0L, result.requiredMillis() - result.activeMillis()))));
            open(player); return;
        }
        grant(player, reward);
        // The occurrence is stored from zero but shown from one.
        messages.send(player, "playtime-rewards.claimed", Map.of("milestone", reward.id(), "occurrence", String.valueOf(result.occurrence() + 1)));
        open(player);
    }

    private void grant(Player player, PlaytimeRewardDefinition reward) {
        if (reward.xp() > 0) player.giveExp(reward.xp());
        for (PlaytimeRewardDefinition.ItemReward itemReward : reward.items()) {
            ItemStack item = new ItemStack(itemReward.material(), itemReward.amount()); ItemMeta meta = item.getItemMeta();
            if (!itemReward.name().isBlank()) meta.setDisplayName(color(itemReward.name()));
            if (!itemReward.lore().isEmpty()) meta.setLore(itemReward.lore().stream().map(PlaytimeRewardsService::color).toList());
            item.setItemMeta(meta);
            // Items that do not fit in the inventory are dropped at the player's location.
            Map<Integer, ItemStack> left = player.getInventory().addItem(item); left.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
        // Commands run as the console, with {player} replaced by the player's name.
        for (String command : reward.commands()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", player.getName()));
        // Money is paid only when positive, and the deposit completes asynchronously.
        if (reward.money().signum() > 0) database.economy().deposit(player.getUniqueId(), reward.money())
                // The economy's cached balance is dropped so /balance shows the reward.
                .thenRun(() -> EconomyService.invalidateRegistered(player.getUniqueId()));
        // An unresolvable sound name or a rejected argument just skips the sound.
        try { Sound sound = SoundCompat.resolve(reward.sound()); if (sound != null) player.playSound(player.getLocation(), sound, reward.soundVolume(), reward.soundPitch()); } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Ids are sorted alphabetically, not by required playtime.
     */
    public List<String> milestoneIds() { return settings.milestones().keySet().stream().sorted().toList(); }
    private static long requiredFor(PlaytimeRewardDefinition reward, int occurrence) {
        // A one-time milestone past its first claim keeps its base requirement.
        if (!reward.repeating() && occurrence > 0) return reward.requiredPlaytime().toMillis();
        try {
            return reward.requiredMillisForOccurrence(Math.max(0, occurrence));
        } catch (ArithmeticException ignored) {
            // An overflowing threshold becomes Long.MAX_VALUE, so that occurrence can never be
            // claimable.
            return Long.MAX_VALUE;
        }
    }
    private static String replace(String input, long current, long required, int occurrence) {
        return input.replace("{playtime}", format(current)).replace("{required}", format(required)).replace("{occurrence}", String.valueOf(occurrence + 1));
    }
    public static String format(long millis) {
        // Only the two largest units are shown: 90061000 ms gives "1d 1h", 3723000 gives "1h 2m",
        // 65000 gives "1m 5s", and negatives give "0s".
        Duration d = Duration.ofMillis(Math.max(0, millis)); long days=d.toDays(), hours=d.toHoursPart(), minutes=d.toMinutesPart();
        if (days > 0) return days + "d " + hours + "h"; if (hours > 0) return hours + "h " + minutes + "m"; if (minutes > 0) return minutes + "m " + d.toSecondsPart() + "s"; return d.toSeconds() + "s";
    }
    private static String color(String value) { return ChatColor.translateAlternateColorCodes('&', value); }
    /**
     * activeMillis already includes unflushed pending time, and claims maps an id to the last
     * claimed occurrence.
     */
    private record GuiData(long activeMillis, Map<String, Integer> claims) {}
}
