/*
 * Runs a daily login reward menu and its claims. Logins are registered in the database using the
 * configured time zone. open() registers again and then, on the main thread, builds an inventory
 * with one item per configured reward day. claim() lets each player have one request in flight and
 * asks the database to record the claim. It then grants the reward on the main thread, sends a
 * message, plays a sound and reopens the menu. reload() replaces the volatile settings, and each
 * call reads them afresh.
 */
package vrx.nexcore.module.dailyrewards;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.DailyRewardStateDto;
import vrx.nexcore.module.economy.EconomyService;
import vrx.nexcore.platform.SoundCompat;
import vrx.nexcore.service.MessageService;

public final class DailyRewardsService {
    private final DatabaseManager db; private final MessageService messages; private volatile DailyRewardsSettings settings;
    /**
     * Holds players whose claim is still waiting on the database. Clicks made while an id is
     * present are ignored until the callback removes it.
     */
    private final Set<UUID> claiming = ConcurrentHashMap.newKeySet();
    public DailyRewardsService(DatabaseManager db, MessageService messages, DailyRewardsSettings settings) {
        this.db = db; this.messages = messages; this.settings = settings;
    }
    public void reload(DailyRewardsSettings settings) { this.settings = settings; }
    public void registerLogin(Player player) {
        UUID id = player.getUniqueId(); LocalDate today = LocalDate.now(settings.zoneId());
        db.dailyRewards().registerLogin(id, today, settings.resetAfterMissedDay());
    }
    public void open(Player player) {
        UUID id = player.getUniqueId(); LocalDate today = LocalDate.now(settings.zoneId());
        db.thenAcceptMainThread(db.dailyRewards().registerLogin(id, today, settings.resetAfterMissedDay()), state -> {
            if (!player.isOnline()) return;
            render(player, state);
        });
    }
    private void render(Player p, DailyRewardStateDto state) {
        int size = settings.rows() * 9; LocalDate today = LocalDate.now(settings.zoneId());
        // A streak of zero counts as 1. With maxDay 7, a streak of 9 gives ((9-1)%7)+1 = 2, which
        // is day 2 of the second cycle.
        int streak = Math.max(1, state.streak()); int claimDay = ((streak - 1) % settings.maxDay()) + 1;
        // The claim counts as made today only when the last claim date equals today's date in the
        // configured zone.
        boolean claimed = today.equals(state.lastClaimDate());
        Map<Integer,Integer> slotDays = new HashMap<>();
        // The holder receives the same slotDays map that the loop below fills, so it can map
        // clicked slots to days later.
        Inventory inv = Bukkit.createInventory(new DailyRewardsHolder(p.getUniqueId(), slotDays, claimDay, claimed), size, color(settings.title()));
        int slot = 0;
        for (Map.Entry<Integer,DailyRewardDefinition> e : settings.rewards().entrySet()) {
            // Rewards take slots from 0 onward in the map's iteration order. Entries past the
            // inventory size are not shown.
            if (slot >= size) break; int day = e.getKey(); DailyRewardDefinition r = e.getValue();
            ItemStack item = new ItemStack(r.material()); ItemMeta meta = item.getItemMeta(); meta.setDisplayName(color(r.name()));
            List<String> lore = new ArrayList<>(); for (String line : r.lore()) lore.add(color(line)); lore.add("");
            if (claimed && day == claimDay) lore.add(color("&aClaimed today"));
            else if (day == claimDay) lore.add(color("&eClick to claim"));
            else lore.add(color(day < claimDay ? "&aClaimed in this cycle" : "&7Locked"));
            // Players holding the VIP permission see this line on every reward item.
            if (p.hasPermission(settings.vipPermission())) lore.add(color("&6VIP bonus active"));
            meta.setLore(lore); item.setItemMeta(meta); inv.setItem(slot,item); slotDays.put(slot,day); slot++;
        }
        p.openInventory(inv);
    }
    public void claim(Player player) {
        UUID uuid = player.getUniqueId();
        if (!claiming.add(uuid)) return;
        // VIP status is read at click time, before the database call, and that value decides the
        // bonus.
        LocalDate today = LocalDate.now(settings.zoneId()); boolean vip = player.hasPermission(settings.vipPermission());
        db.dailyRewards().claim(uuid, today, settings.maxDay(), settings.resetAfterMissedDay()).whenComplete((result,error) -> db.onMainThread(() -> {
            // The claim flag is cleared first, so every outcome frees the player for another
            // claim.
            claiming.remove(uuid);
            // A claim whose player left meanwhile is taken back, so it can be claimed again after a rejoin.
            if (!player.isOnline()) { if (error == null && result.claimed()) db.dailyRewards().unclaim(uuid, result.claimDate()); return; }
            if (error != null) { messages.send(player, "daily-rewards.error"); return; }
            // A refused claim reopens the menu so the player sees its current state.
            if (!result.claimed()) { messages.send(player, "daily-rewards.already-claimed"); open(player); return; }
            DailyRewardDefinition reward = settings.rewards().get(result.rewardDay());
            // A reward day with no configured definition yields an error message, and nothing is
            // granted.
            if (reward == null) { messages.send(player, "daily-rewards.error"); return; }
            grant(player, reward, vip);
            messages.send(player, "daily-rewards.claimed", Map.of("day", String.valueOf(result.rewardDay()), "streak", String.valueOf(result.streak())));
            playSound(player);
            open(player);
        }));
    }
    private void grant(Player p, DailyRewardDefinition r, boolean vip) {
        grantItems(p,r.items()); if (r.xp()>0) p.giveExp(r.xp());
        runCommands(p,r.commands()); if (r.money().signum()>0) deposit(p, r.money());
        // VIP extras come on top of the base reward and are granted in the same order: items, xp,
        // commands, money.
        if (vip) { DailyRewardDefinition.VipReward v=r.vip(); grantItems(p,v.items()); if(v.xp()>0) p.giveExp(v.xp()); runCommands(p,v.commands()); if(v.money().signum()>0) deposit(p, v.money()); }
    }
    private void grantItems(Player p,List<DailyRewardDefinition.ItemReward> rewards){
        // Items that do not fit in the inventory are dropped at the player's location. A blank
        // name keeps the item's default name.
        for(DailyRewardDefinition.ItemReward r:rewards){ ItemStack item=new ItemStack(r.material(),r.amount()); ItemMeta m=item.getItemMeta(); if(!r.name().isBlank()) m.setDisplayName(color(r.name())); if(!r.lore().isEmpty()) m.setLore(r.lore().stream().map(DailyRewardsService::color).toList()); item.setItemMeta(m); Map<Integer,ItemStack> left=p.getInventory().addItem(item); left.values().forEach(x->p.getWorld().dropItemNaturally(p.getLocation(),x)); }
    }
    private void deposit(Player p, BigDecimal money) {
        // The economy's cached balance is dropped afterwards so /balance shows the reward.
        db.thenAcceptMainThread(db.economy().deposit(p.getUniqueId(), money), done -> EconomyService.invalidateRegistered(p.getUniqueId()));
    }
    /**
     * Commands run as the console, with {player} replaced by the player's name.
     */
    private void runCommands(Player p,List<String> commands){ for(String c:commands) Bukkit.dispatchCommand(Bukkit.getConsoleSender(),c.replace("{player}",p.getName())); }
    private void playSound(Player p){
        Sound sound = SoundCompat.resolve(settings.claimSound());
        // If the configured sound name does not resolve, no sound is played.
        if(sound!=null)p.playSound(p.getLocation(),sound,settings.soundVolume(),settings.soundPitch());
    }
    /**
     * Turns '&' colour codes into Minecraft's section-sign codes.
     */
    private static String color(String s){return ChatColor.translateAlternateColorCodes('&',s);}
}
