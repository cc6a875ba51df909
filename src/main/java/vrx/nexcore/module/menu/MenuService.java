/*
 * Keeps per-player menu sessions and drives opening, paging, back navigation, periodic
 * re-rendering and click handling for menus defined in MenuSettings. Opening looks up the menu,
 * fetches a balance first when a money condition exists and none is cached, checks the menu
 * condition, records the previous menu in the session history and hands layout to MenuRenderer.
 * Clicks check the item condition and a per-player, per-item cooldown, then run the item's
 * actions, which may reopen, page, go back or close through the same session map. Sessions,
 * balances and cooldowns sit in concurrent maps keyed by player UUID and are dropped together by
 * remove.
 */
package vrx.nexcore.module.menu;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.api.MenuProvider;
import vrx.nexcore.api.NetworkBridge;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.EconomyAccountDto;
import vrx.nexcore.permission.PermissionCalculator;
import vrx.nexcore.placeholder.PlaceholderManager;
import vrx.nexcore.platform.SoundCompat;
import vrx.nexcore.service.MessageService;

public final class MenuService implements MenuProvider {
    private final Plugin plugin; private final ConfigService configs; private final DatabaseManager database; private final MessageService messages; private final MenuPlaceholderResolver placeholders; private final MenuRenderer renderer;
    /**
     * sessions hold each player's open menu, page, page count, next refresh time and back history;
     * balances hold cached economy balances with an expiry in epoch milliseconds; cooldowns map
     * player, menu and item to the millisecond when the item may be clicked again.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>(); private final Map<UUID, BalanceValue> balances = new ConcurrentHashMap<>(); private final Map<CooldownKey, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * Volatile so a settings object replaced by reload is seen by threads that read it afterwards.
     */
    private volatile MenuSettings settings;
    /**
     * settings must be assigned before the placeholder resolver is built, because the resolver
     * takes its cache duration from it.
     */
    public MenuService(Plugin plugin, ConfigService configs, DatabaseManager database, PlaceholderManager placeholderManager, MessageService messages) { this.plugin=plugin; this.configs=configs; this.database=database; this.messages=messages; this.settings=MenuSettings.load(configs); this.placeholders=new MenuPlaceholderResolver(plugin,placeholderManager,settings.placeholderCache()); this.renderer=new MenuRenderer(this,messages); }
    /**
     * Clearing balances makes the next balance-dependent open fetch again under the new cache
     * duration; sessions and cooldowns survive a reload.
     */
    public void reload() { settings=MenuSettings.load(configs); placeholders.reload(settings.placeholderCache()); balances.clear(); }
    public MenuSettings settings() { return settings; }
    @Override public boolean open(Player player, String menuId) { return open(player, menuId, 1); }
    @Override public boolean open(Player player, String menuId, int page) { return openInternal(player, menuId, page, true); }
    /**
     * The session and its back history are dropped along with the inventory, so a later open
     * starts with empty history.
     */
    @Override public void close(Player player) { sessions.remove(player.getUniqueId()); player.closeInventory(); }
    /**
     * pushHistory is false for paging and back navigation, so those moves add no history entries.
     */
    private boolean openInternal(Player player, String menuId, int page, boolean pushHistory) {
        if (player == null || menuId == null || !settings.enabled()) return false; MenuDefinition menu=settings.menus().get(menuId.toLowerCase(Locale.ROOT)); if (menu==null) return false;
        // With a money condition and a missing or expired cached balance, the open is deferred:
        // the balance is fetched and this same call is retried after the fetch, and true is
        // returned although nothing is open yet. The retry sees a fresh balance, which stays valid
        // at least 50 ms, so it does not fetch again.
        if (menuNeedsBalance(menu) && !freshBalance(player.getUniqueId())) { refreshBalance(player, () -> openInternal(player, menuId, page, pushHistory)); return true; }
        if (!matches(player, menu.condition())) { messages.sendPlayer(player, "menus.condition-denied"); return false; }
        // History gets the previous menu and page only when switching to a different menu id;
        // reopening the same menu adds nothing.
        Session s=sessions.computeIfAbsent(player.getUniqueId(), u -> new Session()); if (pushHistory && s.currentMenu!=null && !s.currentMenu.equalsIgnoreCase(menu.id())) s.history.push(new PageRef(s.currentMenu,s.page));
        // The session stores the page and page count the renderer reports rather than the
        // requested page; null is passed where the refresh path passes the currently open top
        // inventory.
        RenderResult rr=renderer.render(player,menu,page,null); s.currentMenu=menu.id(); s.page=rr.page(); s.pages=rr.pages(); s.nextRefresh=nextRefresh(menu); player.openInventory(rr.inventory()); return true;
    }
    /**
     * Re-renders each online player's menu whose refresh time has passed, then purges expired
     * cooldowns.
     */
    public void refreshOpenMenus() {
        // With the engine disabled, every open menu inventory is closed and all sessions are
        // discarded.
        if (!settings.enabled()) { for (Player p:Bukkit.getOnlinePlayers()) { if (p.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder) p.closeInventory(); } sessions.clear(); return; }
        long now=System.currentTimeMillis();
        for (Player player:Bukkit.getOnlinePlayers()) {
            // A session whose player no longer has a MenuHolder for the same menu open is dropped
            // instead of rendered.
            Session s=sessions.get(player.getUniqueId()); if (s==null||s.currentMenu==null) continue; Inventory top=player.getOpenInventory().getTopInventory(); if (!(top.getHolder() instanceof MenuHolder h)||!h.menuId().equalsIgnoreCase(s.currentMenu)) { sessions.remove(player.getUniqueId()); continue; }
            // The menu can vanish after a reload, so its inventory is closed and the session
            // dropped.
            MenuDefinition menu=settings.menus().get(s.currentMenu.toLowerCase(Locale.ROOT)); if (menu==null) { player.closeInventory(); sessions.remove(player.getUniqueId()); continue; }
            // A zero or negative refresh interval disables refreshing; for zero, nextRefresh is
            // also Long.MAX_VALUE.
            if (menu.refreshInterval().isZero()||menu.refreshInterval().isNegative()||now<s.nextRefresh) continue;
            // Unlike openInternal, the fetch here does not delay the render: this pass uses the
            // cached balance, or zero, and a later pass sees the fetched value.
            if (menuNeedsBalance(menu) && !freshBalance(player.getUniqueId())) { refreshBalance(player, () -> {}); }
            if (!matches(player, menu.condition())) { player.closeInventory(); sessions.remove(player.getUniqueId()); continue; }
            // A different inventory from the renderer replaces the open one; when it returns the
            // same inventory, no reopen happens.
            RenderResult rr=renderer.render(player,menu,s.page,top); s.page=rr.page(); s.pages=rr.pages(); s.nextRefresh=nextRefresh(menu); if (rr.inventory()!=top) player.openInventory(rr.inventory());
        }
        // Entries expiring now or earlier are removed; click already treats them as expired, so
        // this only keeps the map from growing.
        cooldowns.entrySet().removeIf(e -> e.getValue()<=now);
    }
    public void click(Player player, MenuHolder holder, int rawSlot) {
        // rawSlot indexes the holder's clickable map; slots without an item do nothing.
        MenuItemDefinition item=holder.clickable().get(rawSlot); if (item==null) return; if (!matches(player,item.condition())) { messages.sendPlayer(player,"menus.condition-denied"); return; }
        // A stored expiry later than now rejects the click with the remaining time, e.g. 61500 ms
        // left is shown as 1m 2s.
        long now=System.currentTimeMillis(); CooldownKey key=new CooldownKey(player.getUniqueId(),holder.menuId(),item.id()); long until=cooldowns.getOrDefault(key,0L); if (until>now) { messages.sendPlayer(player,"menus.cooldown",Map.of("time",formatDuration(until-now))); return; }
        // The cooldown is recorded before any action runs, so it also applies to back buttons.
        if (!item.cooldown().isZero()&&!item.cooldown().isNegative()) cooldowns.put(key,now+item.cooldown().toMillis());
        // A back button skips the item's actions entirely.
        if (item.backButton()) { goBack(player); return; }
        for (MenuAction action:item.actions()) execute(player,holder,action);
    }
    private void execute(Player player, MenuHolder holder, MenuAction action) {
        // Action values get placeholders resolved with the holder's page and the session's page
        // count; without a session the count is 1.
        String value=resolve(player,action.value(),holder.page(),sessions.getOrDefault(player.getUniqueId(),new Session()).pages);
        switch (action.type()) {
            // COMMAND and PLAYER both run as the player; a leading slash is removed before
            // dispatch.
            case COMMAND,PLAYER -> Bukkit.dispatchCommand(player,stripSlash(value));
            case CONSOLE -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(),stripSlash(value));
            case SERVER -> connect(player,value);
            case MESSAGE -> player.sendMessage(messages.formatInline(value));
            case SOUND -> playSound(player,value);
            case CLOSE -> close(player);
            // The value back pops history; any other value is a menu id opened at page 1, pushing
            // the current menu onto history.
            case OPEN -> { if (value.equalsIgnoreCase("back")) goBack(player); else openInternal(player,value,1,true); }
            case PAGE -> page(player,value);
        }
    }
    /**
     * next, previous and prev move one page from the session page, a number jumps to that page,
     * and any other text is ignored; e.g. page 3 with prev reopens the same menu at page 2 without
     * adding history.
     */
    private void page(Player player, String value) { Session s=sessions.get(player.getUniqueId()); if (s==null||s.currentMenu==null) return; int p=s.page; if (value.equalsIgnoreCase("next")) p++; else if (value.equalsIgnoreCase("previous")||value.equalsIgnoreCase("prev")) p--; else { try { p=Integer.parseInt(value); } catch (NumberFormatException ignored) { return; } } openInternal(player,s.currentMenu,p,false); }
    /**
     * Empty history closes the inventory; the popped entry is reopened without pushing, so
     * repeated back steps walk further back.
     */
    private void goBack(Player player) { Session s=sessions.get(player.getUniqueId()); if (s!=null&&!s.history.isEmpty()) { PageRef back=s.history.pop(); openInternal(player,back.menu(),back.page(),false); } else player.closeInventory(); }
    /**
     * A null condition allows everything; checks run in the order permissions, worlds, servers,
     * money range, placeholders and stop at the first failure. Money uses the cached balance, or
     * zero when none is cached.
     */
    boolean matches(Player player, MenuCondition c) {
        if (c==null) return true; if (!PermissionCalculator.allGranted(c.permissions(),player::hasPermission)) return false;
        if (!matchesList(c.worlds(),player.getWorld().getName())) return false;
        if (!matchesList(c.servers(),localServerId())) return false;
        if (c.minimumMoney()!=null||c.maximumMoney()!=null) { BigDecimal bal=balance(player.getUniqueId()); if (c.minimumMoney()!=null&&bal.compareTo(c.minimumMoney())<0) return false; if (c.maximumMoney()!=null&&bal.compareTo(c.maximumMoney())>0) return false; }
        // Both sides are resolved as page 1 of 1, so page placeholders in conditions do not follow
        // the open page.
        for (PlaceholderCondition condition:c.placeholders()) { String left=resolve(player,condition.left(),1,1), right=resolve(player,condition.right(),1,1); if (!condition.test(left,right)) return false; }
        return true;
    }
    /**
     * A null or empty list, or a "*" entry, matches any value; otherwise matching ignores case.
     */
    private boolean matchesList(List<String> list, String value) { return list==null||list.isEmpty()||list.stream().anyMatch(entry -> "*".equals(entry))||list.stream().anyMatch(s -> s.equalsIgnoreCase(value)); }
    String resolve(Player player, String text, int page, int pages) { return placeholders.apply(player,text,localServerId(),page,pages); }
    /**
     * A registered NetworkBridge supplies the server id, else the configured one; the service is
     * looked up on every call.
     */
    private String localServerId() { NetworkBridge bridge=plugin.getServer().getServicesManager().load(NetworkBridge.class); return bridge==null?settings.serverId():bridge.serverId(); }
    private boolean needsBalance(MenuCondition c) { return c!=null&&(c.minimumMoney()!=null||c.maximumMoney()!=null); }
    /**
     * True when the menu condition or any item condition sets a minimum or maximum money bound.
     */
    private boolean menuNeedsBalance(MenuDefinition menu) { if (needsBalance(menu.condition())) return true; for (MenuItemDefinition item:menu.items()) if (needsBalance(item.condition())) return true; return false; }
    private BigDecimal balance(UUID uuid) { BalanceValue v=balances.get(uuid); return v==null?BigDecimal.ZERO:v.balance(); }
    private boolean freshBalance(UUID uuid) { BalanceValue v=balances.get(uuid); return v!=null&&v.until()>System.currentTimeMillis(); }
    /**
     * Stores the account balance, or zero when no account is found, expiring at least 50 ms ahead,
     * then runs the callback only if the player is still online; both run in the handler passed to
     * thenAcceptMainThread.
     */
    private void refreshBalance(Player player, Runnable callback) { UUID uuid=player.getUniqueId(); database.thenAcceptMainThread(database.economy().find(uuid), opt -> { balances.put(uuid,new BalanceValue(opt.map(EconomyAccountDto::balance).orElse(BigDecimal.ZERO),System.currentTimeMillis()+Math.max(50,settings.balanceCache().toMillis()))); if (player.isOnline()) callback.run(); }); }
    /**
     * Clears every per-player record, including each cooldown whose key holds this player's UUID.
     */
    public void remove(Player player) { sessions.remove(player.getUniqueId()); balances.remove(player.getUniqueId()); placeholders.invalidate(player.getUniqueId()); cooldowns.keySet().removeIf(k -> k.uuid().equals(player.getUniqueId())); }
    /**
     * Zero means never; otherwise at least 50 ms ahead, e.g. a 10 ms interval schedules now plus
     * 50.
     */
    private long nextRefresh(MenuDefinition menu) { return menu.refreshInterval().isZero()?Long.MAX_VALUE:System.currentTimeMillis()+Math.max(50,menu.refreshInterval().toMillis()); }
    /**
     * The value is a sound name with optional volume and pitch, both defaulting to 1, e.g. "name
     * 0.5 2". Unknown sounds and unparsable numbers, whose NumberFormatException is an
     * IllegalArgumentException, are skipped silently.
     */
    private void playSound(Player p, String value) { String[] parts=value.trim().split("\\s+"); if (parts.length==0||parts[0].isBlank()) return; try { Sound sound=SoundCompat.resolve(parts[0]); if (sound==null) return; float v=parts.length>1?Float.parseFloat(parts[1]):1f; float pitch=parts.length>2?Float.parseFloat(parts[2]):1f; p.playSound(p.getLocation(),sound,v,pitch); } catch (IllegalArgumentException ignored) {} }
    /**
     * The NetworkBridge is tried first; if it is absent, disconnected or connect returns false, a
     * BungeeCord plugin message with the Connect subchannel and the trimmed server name is sent
     * instead.
     */
    private void connect(Player player, String server) { if (server==null||server.isBlank()) return; NetworkBridge bridge=plugin.getServer().getServicesManager().load(NetworkBridge.class); if (bridge!=null&&bridge.isConnected()&&bridge.connect(player,server.trim(),"")) return; try { ByteArrayOutputStream bytes=new ByteArrayOutputStream(); DataOutputStream out=new DataOutputStream(bytes); out.writeUTF("Connect"); out.writeUTF(server.trim()); player.sendPluginMessage(plugin,"BungeeCord",bytes.toByteArray()); } catch (IOException ignored) {} }
    private String stripSlash(String s) { return s.startsWith("/")?s.substring(1):s; }
    /**
     * Rounds up to whole seconds with a minimum of 1: 500 ms shows 1s, and 125000 ms shows 2m 5s.
     */
    private String formatDuration(long ms) { long seconds=Math.max(1,(ms+999)/1000); return seconds>=60?(seconds/60)+"m "+(seconds%60)+"s":seconds+"s"; }
    public record RenderResult(Inventory inventory,int page,int pages) {}
    private record BalanceValue(BigDecimal balance,long until) {} private record PageRef(String menu,int page) {} private record CooldownKey(UUID uuid,String menu,String item) {}
    /**
     * history is used as a stack: push adds on top and pop returns the most recently left menu.
     */
    private static final class Session { String currentMenu; int page=1; int pages=1; long nextRefresh; final Deque<PageRef> history=new ArrayDeque<>(); }
}
