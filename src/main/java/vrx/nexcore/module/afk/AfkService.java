/*
 * Tracks per-player activity and AFK state in memory. While a player is AFK, it prefixes their
 * display and list names and restores the originals later. Each AFK change is persisted to player
 * profiles and runtime placeholders are invalidated. Join, quit, activity and setAfk all update
 * the same concurrent maps. pendingWrites collects in-flight database writes so the module can
 * wait for them during shutdown.
 */
package vrx.nexcore.module.afk;

import java.time.Duration;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.service.MessageService;

public final class AfkService {
    /**
     * Passed into setAfk so callers can say why the state changed.
     */
    public enum AfkChangeCause { COMMAND, AUTOMATIC, ACTIVITY }
    private final DatabaseManager database; private final MessageService messages; private final PlaceholderManager placeholders;
    /**
     * A key present in afkSince is the AFK flag, and its value is the start time. visuals holds a
     * player's original names only while the prefix is applied.
     */
    private final Map<UUID,Long> lastActivity=new ConcurrentHashMap<>(); private final Map<UUID,Long> afkSince=new ConcurrentHashMap<>(); private final Map<UUID,VisualSnapshot> visuals=new ConcurrentHashMap<>();
    /**
     * settings is volatile so a reload from another thread is seen by the next check.
     */
    private final Set<CompletableFuture<?>> pendingWrites=ConcurrentHashMap.newKeySet(); private volatile AfkSettings settings;
    public AfkService(DatabaseManager database,MessageService messages,PlaceholderManager placeholders,AfkSettings settings){this.database=database;this.messages=messages;this.placeholders=placeholders;this.settings=settings;}
    /**
     * Join clears any old state and persists not-AFK. Quit restores names, but writes to the
     * database only if the player was AFK.
     */
    public void reload(AfkSettings updated){settings=updated;} public void join(Player player,long now){UUID uuid=player.getUniqueId();lastActivity.put(uuid,now);afkSince.remove(uuid);visuals.remove(uuid);persist(uuid,false,now);} public void quit(Player player,long now){UUID uuid=player.getUniqueId();boolean wasAfk=afkSince.remove(uuid)!=null;lastActivity.remove(uuid);restoreVisuals(player);if(wasAfk)persist(uuid,false,now);} 
    /**
     * Activity always refreshes the timestamp. It leaves AFK only if the player is currently AFK.
     */
    public void activity(Player player,long now){UUID uuid=player.getUniqueId();lastActivity.put(uuid,now);if(afkSince.containsKey(uuid))setAfk(player,false,now,AfkChangeCause.ACTIVITY);} public boolean toggle(Player player,long now){boolean next=!isAfk(player.getUniqueId());setAfk(player,next,now,AfkChangeCause.COMMAND);return next;}
    /**
     * putIfAbsent on entry and a null result from remove on exit make repeated calls do nothing.
     * Broadcasts therefore never duplicate. The leave broadcast uses now minus the start time. For
     * example, a start of 1000 and now of 126000 gives 125000 ms, shown as "2m 5s".
     */
    public void setAfk(Player player,boolean afk,long now,AfkChangeCause cause){UUID uuid=player.getUniqueId();if(afk){if(afkSince.putIfAbsent(uuid,now)!=null)return;lastActivity.put(uuid,now);applyVisuals(player);placeholders.invalidateRuntime(uuid);persist(uuid,true,now);if(settings.broadcastChanges())messages.broadcast("afk.entered",Map.of("player",player.getName(),"prefix",formattedPrefix()));return;}Long since=afkSince.remove(uuid);if(since==null)return;lastActivity.put(uuid,now);restoreVisuals(player);placeholders.invalidateRuntime(uuid);persist(uuid,false,now);if(settings.broadcastChanges())messages.broadcast("afk.left",Map.of("player",player.getName(),"duration",formatDuration(Math.max(0,now-since))));}
    /**
     * An unknown player has no last activity, so the default of now gives zero idle time. With
     * automaticAfter at 5 minutes, last 0 and now 300000 reaches the limit exactly and returns
     * true. Auto-kick measures from the AFK start, not from last activity.
     */
    public boolean shouldAutoAfk(Player player,long now){if(player.hasPermission("nexcore.afk.bypass"))return false;if(isAfk(player.getUniqueId()))return false;long last=lastActivity.getOrDefault(player.getUniqueId(),now);return now-last>=settings.automaticAfter().toMillis();} public boolean shouldAutoKick(Player player,long now){if(!settings.autoKickEnabled()||player.hasPermission("nexcore.afk.bypass")||player.hasPermission("nexcore.afk.kick.bypass"))return false;Long since=afkSince.get(player.getUniqueId());return since!=null&&now-since>=settings.autoKickAfter().toMillis();}
    /**
     * Negative durations are clamped to zero, which covers clock steps backwards.
     */
    public boolean isAfk(UUID uuid){return afkSince.containsKey(uuid);} public boolean rewardsAllowed(UUID uuid){return !settings.disableRewardsWhileAfk()||!isAfk(uuid);} public OptionalLong afkSince(UUID uuid){Long value=afkSince.get(uuid);return value==null?OptionalLong.empty():OptionalLong.of(value);} public long afkDurationMillis(UUID uuid,long now){Long since=afkSince.get(uuid);return since==null?0:Math.max(0,now-since);} public String formattedDuration(UUID uuid,long now){return formatDuration(afkDurationMillis(uuid,now));} public String formattedPrefix(){return ChatColor.translateAlternateColorCodes('&',settings.prefix());} public String placeholderState(UUID uuid){return isAfk(uuid)?"true":"false";}
    /**
     * Each listed player has their names restored, and AFK players are persisted as not-AFK. All
     * maps are then cleared, including entries for players not in the list.
     */
    public void shutdown(Iterable<? extends Player> players){long now=System.currentTimeMillis();for(Player player:players){UUID uuid=player.getUniqueId();if(afkSince.remove(uuid)!=null)persist(uuid,false,now);restoreVisuals(player);}lastActivity.clear();afkSince.clear();visuals.clear();} 
    /**
     * computeIfAbsent keeps the first captured names, so applying again does not stack the prefix.
     * With the prefix disabled, no snapshot is stored and restoreVisuals does nothing.
     */
    private void applyVisuals(Player player){if(!settings.prefixEnabled())return;UUID uuid=player.getUniqueId();visuals.computeIfAbsent(uuid,ignored->new VisualSnapshot(player.getDisplayName(),player.getPlayerListName()));String prefix=formattedPrefix();player.setDisplayName(prefix+visuals.get(uuid).displayName());player.setPlayerListName(prefix+visuals.get(uuid).playerListName());}
    private void restoreVisuals(Player player){VisualSnapshot snapshot=visuals.remove(player.getUniqueId());if(snapshot==null)return;player.setDisplayName(snapshot.displayName());player.setPlayerListName(snapshot.playerListName());} private record VisualSnapshot(String displayName,String playerListName){}
    /**
     * The persistent placeholder is invalidated only after a successful write, because thenRun is
     * skipped on failure. On either outcome the future removes itself from pendingWrites.
     */
    private void persist(UUID uuid,boolean afk,long now){CompletableFuture<Void> future=database.profiles().setAfk(uuid,afk,now).thenRun(()->placeholders.invalidatePersistent(uuid));pendingWrites.add(future);future.whenComplete((unused,error)->pendingWrites.remove(future));}
    /**
     * Writes started after the snapshot are not awaited. With nothing pending, the future
     * completes at once.
     */
    public CompletableFuture<Void> flushPendingWrites(){CompletableFuture<?>[] snapshot=pendingWrites.toArray(CompletableFuture[]::new);return CompletableFuture.allOf(snapshot);}
    /**
     * Only the two largest non-zero units are shown. For example, 93784000 ms is 1d 2h 3m 4s and
     * prints as "1d 2h". Anything under a second prints "0s".
     */
    public static String formatDuration(long millis){Duration d=Duration.ofMillis(Math.max(0,millis));long days=d.toDays();long hours=d.toHoursPart();long minutes=d.toMinutesPart();long seconds=d.toSecondsPart();if(days>0)return days+"d "+hours+"h";if(hours>0)return hours+"h "+minutes+"m";if(minutes>0)return minutes+"m "+seconds+"s";return seconds+"s";} }
