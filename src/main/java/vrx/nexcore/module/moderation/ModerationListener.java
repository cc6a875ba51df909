/*
 * Enforces moderation state through Bukkit event handlers. Frozen players are held in place and
 * can be kept out of teleports, vehicles and inventories. Jailed players are kept within a radius
 * of their jail, muted players lose their chat, and banned players are refused before login. The
 * handlers read freeze, jail and punishment state from the injected services. Join is the
 * exception: it loads a stored jail state into the jail service. Any teleport the module starts
 * itself must first call jail.permitTeleport, or the teleport handler below cancels it.
 */
package vrx.nexcore.module.moderation;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;

import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.JailStateDto;
import vrx.nexcore.service.MessageService;

public final class ModerationListener implements Listener {
    /**
     * Formats expiry times in the server's default time zone for the mute message.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final DatabaseManager database;
    private final FreezeService freeze;
    private final JailService jail;
    private final PunishmentService punishments;
    /**
     * Volatile because reload is called from the module while event handlers read the field, and
     * the whole settings record is swapped in one write.
     */
    private volatile ModerationSettings settings;
    private final MessageService messages;
    public ModerationListener(DatabaseManager database, FreezeService freeze, JailService jail, PunishmentService punishments,
    ModerationSettings settings, MessageService messages) { this.database = database; this.freeze = freeze; this.jail = jail; this.punishments = punishments; this.settings = settings; this.messages = messages; }
    public void reload(ModerationSettings settings) { this.settings = settings; }

    /**
     * HIGHEST priority with ignoreCancelled lets earlier plugins cancel or adjust the move before
     * this handler pins it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void move(PlayerMoveEvent e) {
        if (e.getTo() == null) return; Player p = e.getPlayer();
        // Resetting the destination to the origin, rather than cancelling, leaves head rotation
        // free, since changedPosition ignores yaw and pitch.
        if (freeze.isFrozen(p.getUniqueId()) && changedPosition(e.getFrom(), e.getTo())) { e.setTo(e.getFrom()); return; }
        // Uses the squared distance to avoid a square root. With jailMaxDistance 10, a move to 11
        // blocks gives 121 > 100 and snaps the player back to the jail centre. A move into another
        // world also snaps back, because a distance cannot be measured across worlds.
        if (jail.isJailed(p.getUniqueId()) && changedPosition(e.getFrom(), e.getTo())) jail.state(p.getUniqueId()).ifPresent(state -> jail.jailLocationSync(state.jailName())
        .ifPresent(center -> { if (e.getTo().getWorld() != center.getWorld() || e.getTo().distanceSquared(center) > settings.jailMaxDistance() * settings.jailMaxDistance()) e.setTo(center); }));
    }
    /**
     * The permit is consumed before any check, so each permit covers exactly one teleport, whether
     * or not the player is frozen or jailed. The freeze check honours its setting, but jailed
     * players are always blocked unless permitted.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void teleport(PlayerTeleportEvent e) {
        UUID id = e.getPlayer().getUniqueId(); boolean permitted = jail.consumeTeleportPermit(id);
        if (settings.freezeBlockTeleport() && freeze.isFrozen(id) && !permitted) { e.setCancelled(true); messages.sendPlayer(e.getPlayer(), "moderation.frozen"); return; }
        if (jail.isJailed(id) && !permitted) { e.setCancelled(true); messages.sendPlayer(e.getPlayer(), "moderation.jailed"); }
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void vehicleEnter(VehicleEnterEvent e) {
        // By operator precedence this reads (freeze blocking on and frozen) or jailed. The message
        // key is picked only from the freeze state.
        if (e.getEntered() instanceof Player p) { if (settings.freezeBlockVehicles() && freeze.isFrozen(p.getUniqueId()) || jail.isJailed(p.getUniqueId()))
        { e.setCancelled(true); messages.sendPlayer(p, freeze.isFrozen(p.getUniqueId()) ? "moderation.frozen" : "moderation.jailed"); } }
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void vehicleExit(VehicleExitEvent e) {
        // Only frozen players are kept in a vehicle; jailed players may still leave one.
        if (e.getExited() instanceof Player p) { if (settings.freezeBlockVehicles() && freeze.isFrozen(p.getUniqueId()))
        { e.setCancelled(true); messages.sendPlayer(p, "moderation.frozen"); } }
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void inventory(InventoryOpenEvent e) {
        if (e.getPlayer() instanceof Player p && settings.freezeBlockInventory() && freeze.isFrozen(p.getUniqueId())) { e.setCancelled(true); messages.sendPlayer(p, "moderation.frozen"); }
    }
    /**
     * Click and drag are cancelled silently; only the open handler sends the frozen message.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void inventoryClick(InventoryClickEvent e) {
        if (e.getWhoClicked() instanceof Player p && settings.freezeBlockInventory() && freeze.isFrozen(p.getUniqueId())) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true) public void inventoryDrag(InventoryDragEvent e) {
        if (e.getWhoClicked() instanceof Player p && settings.freezeBlockInventory() && freeze.isFrozen(p.getUniqueId())) e.setCancelled(true);
    }
    /**
     * LOWEST priority cancels the message before other chat handlers see it. The event fires off
     * the main thread, so the reply is sent through database.onMainThread. A null expiresAt is
     * shown as Permanent.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true) public void chat(AsyncPlayerChatEvent e) {
        punishments.activeMute(e.getPlayer().getUniqueId()).ifPresent(p -> { e.setCancelled(true); database.onMainThread(() -> messages.sendPlayer(e.getPlayer(), "moderation.muted-blocked",
        Map.of("reason", p.reason(), "expiration", p.expiresAt() == null ? "Permanent" : DATE.format(Instant.ofEpochMilli(p.expiresAt())))));
        });
    }
    /**
     * Runs on the async login thread and does not skip cancelled events, so every login attempt is
     * checked. A null staffName is shown as Console, and a null expiry gives a permanent-ban
     * screen.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void preLogin(AsyncPlayerPreLoginEvent e) { punishments.activeBanForLogin(e.getUniqueId()).ifPresent(p -> {
    String expiration = p.expiresAt() == null ? "Permanent" : DATE.format(Instant.ofEpochMilli(p.expiresAt()));
    String screen = messages.formatInline(messages.getRawText("moderation.ban-screen"), Map.of("reason", p.reason(), "type", p.expiresAt() == null ? "Permanent ban" : "Temporary ban",
    "expiration", expiration, "staff", p.staffName() == null ? "Console" : p.staffName()));
    e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, screen); }); }
    /**
     * Only a player frozen at the moment of quitting triggers the staff notice, and only when the
     * setting allows it.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { if (freeze.isFrozen(e.getPlayer().getUniqueId()) && settings.freezeNotifyDisconnect())
    freeze.notifyStaffDisconnect(e.getPlayer().getName()); }
    /**
     * The jail state is looked up asynchronously, then handled on the main thread. The player may
     * have left by then, so isOnline is checked again. The state is remembered even when its jail
     * location cannot be resolved, but the teleport and message happen only when it can.
     */
    @EventHandler public void join(PlayerJoinEvent e) { Player p = e.getPlayer(); database.moderation().findJailState(p.getUniqueId()).whenComplete((state,error) -> database.onMainThread(() -> {
    if (error == null && !state.isEmpty() && p.isOnline()) { JailStateDto s = state.get(); jail.remember(s); jail.jailLocationSync(s.jailName()).ifPresent(target -> { jail.permitTeleport(p.getUniqueId()); p.teleport(target);
    messages.sendPlayer(p, "moderation.jailed"); }); }})); }
    /**
     * Compares worlds by reference and coordinates exactly, ignoring yaw and pitch, so turning the
     * head never counts as moving.
     */
    private boolean changedPosition(Location a, Location b) { return a.getWorld() != b.getWorld() || a.getX() != b.getX() || a.getY() != b.getY() || a.getZ() != b.getZ(); }
}
