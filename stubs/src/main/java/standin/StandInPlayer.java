// Stand-in server: an online Player; every message it receives is printed as "[name] text".
package standin;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

/** A connected player: identity, permissions, position, state, inventories, view, scoreboard and what it is told. */
public final class StandInPlayer implements Player {
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger();

    /** What the server keeps of a player between sessions (its player data file). */
    record Saved(UUID uuid, String name, boolean op, Location location, GameMode gameMode, ItemStack[] contents,
                 ItemStack[] enderChest, double health, int food, int level,
                 boolean allowFlight) {
    }

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final int entityId = ENTITY_IDS.incrementAndGet();
    private final boolean playedBefore;
    private final StandInPermissible permissions;
    private final StandInMetadata metadata = new StandInMetadata();
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final StandInInventory enderChest;
    private final StandInInventoryView defaultView;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private volatile StandInInventoryView view;
    private volatile Location location;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile double health = 20;
    private volatile int food = 20;
    private volatile int level;
    private volatile boolean allowFlight;
    private volatile boolean flying;
    private volatile float flySpeed = 0.1f;
    private volatile float walkSpeed = 0.2f;
    private volatile String displayName;
    private volatile String listName;
    private volatile String listHeader = "";
    private volatile String listFooter = "";
    private volatile Scoreboard scoreboard;
    private volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID uuid, Saved saved) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.playedBefore = saved != null;
        this.permissions = new StandInPermissible(server, this, saved != null && saved.op());
        this.enderChest = new StandInInventory(this, InventoryType.ENDER_CHEST, InventoryType.ENDER_CHEST.getDefaultSize(), InventoryType.ENDER_CHEST.getDefaultTitle());
        this.defaultView = new StandInInventoryView(new StandInInventory(this, InventoryType.CRAFTING, InventoryType.CRAFTING.getDefaultSize(), InventoryType.CRAFTING.getDefaultTitle()), this, "Crafting");
        this.view = defaultView;
        this.displayName = name;
        this.listName = name;
        this.scoreboard = server.scoreboards().getMainScoreboard();
        World spawnWorld = server.getWorlds().getFirst();
        this.location = spawnWorld.getSpawnLocation();
        if (saved != null) {
            if (saved.location().getWorld() != null && server.getWorld(saved.location().getWorld().getName()) != null) {
                this.location = saved.location().clone();
            }
            this.gameMode = saved.gameMode();
            for (int slot = 0; slot < saved.contents().length; slot++) {
                inventory.setItem(slot, saved.contents()[slot]);
            }
            for (int slot = 0; slot < saved.enderChest().length; slot++) {
                enderChest.setItem(slot, saved.enderChest()[slot]);
            }
            this.health = saved.health();
            this.food = saved.food();
            this.level = saved.level();
            this.allowFlight = saved.allowFlight();
        }
    }

    Saved save() {
        return new Saved(uuid, name, isOp(), location.clone(), gameMode, inventory.getContents(), enderChest.getContents(),
                health, food, level, allowFlight);
    }

    int getEntityId() {
        return entityId;
    }

    /** Prints "[name] text" for each line, colour codes stripped. */
    void tell(String text) {
        for (String line : StandInOutput.strip(text).split("\n", -1)) {
            server.outputLog().print("[" + name + "] " + line);
        }
    }

    StandInInventoryView view() {
        return view;
    }

    String listHeader() {
        return listHeader;
    }

    String listFooter() {
        return listFooter;
    }

    void moveTo(Location target) {
        location = target.clone();
    }

    /** Leaves the server: closes the open inventory, fires PlayerQuitEvent, announces the quit message and saves the data. */
    void disconnect(String reason) {
        if (!online) {
            return;
        }
        closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(this, "\u00A7e" + name + " left the game");
        server.getPluginManager().callEvent(event);
        server.removeOnline(this);
        online = false;
        server.bossBars().forEach(bar -> bar.removePlayer(this));
        permissions.clearAttachments();
        server.getLogger().info(name + " lost connection: " + reason);
        String message = event.getQuitMessage();
        if (message != null && !message.isEmpty()) {
            server.getOnlinePlayers().forEach(player -> player.sendMessage(message));
            server.getConsoleSender().sendMessage(message);
        }
    }

    // ---- CommandSender / Permissible ----

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            tell(message);
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return permissions.isOp();
    }

    @Override
    public void setOp(boolean value) {
        permissions.setOp(value);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.has(permission);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return permissions.addAttachment(plugin);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        permissions.removeAttachment(attachment);
    }

    @Override
    public void recalculatePermissions() {
        permissions.recalculate();
    }

    // ---- Metadatable ----

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        metadata.set(metadataKey, newMetadataValue);
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return metadata.get(metadataKey);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return metadata.has(metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        metadata.remove(metadataKey, owningPlugin);
    }

    // ---- Entity ----

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Fires PlayerTeleportEvent (cancelled → false) and, when the world changes, PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location target) {
        if (target == null || target.getWorld() == null) {
            return false;
        }
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, target.clone(), PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        location = event.getTo().clone();
        if (from.getWorld() != location.getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        return true;
    }

    @Override
    public boolean isValid() {
        return online && health > 0;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove a player");
    }

    @Override
    public void setPersistent(boolean persistent) {
    }

    /**
     * The custom name is discarded in this stub, while a real server stores it on the entity.
     */
    @Override
    public void setCustomName(String name) {
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
    }

    /**
     * Invulnerability is not recorded here, unlike a real entity, which keeps the flag.
     */
    @Override
    public void setInvulnerable(boolean invulnerable) {
    }

    @Override
    public void setGravity(boolean gravity) {
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }

    @Override
    public boolean leaveVehicle() {
        return false;
    }

    /**
     * Fire ticks are dropped in this stub, while a real player would start burning.
     */
    @Override
    public void setFireTicks(int ticks) {
    }

    // ---- Damageable ----

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + getMaxHealth());
        }
        this.health = health;
    }

    /**
     * Fixed at 20 here, while a real server takes the max health attribute, which plugins can
     * change.
     */
    @Override
    public double getMaxHealth() {
        return 20;
    }

    // ---- HumanEntity ----

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    /** Closes the current view, fires InventoryOpenEvent (cancelled → null) and opens the inventory. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!online) {
            return null;
        }
        if (view != defaultView) {
            closeInventory();
        }
        // Only this stub's own inventories can be opened; any other Inventory implementation fails
        // this cast with a ClassCastException.
        StandInInventory top = (StandInInventory) inventory;
        StandInInventoryView opened = new StandInInventoryView(top, this, top.title());
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        view = opened;
        return opened;
    }

    /**
     * The location and force flag are ignored, so a workbench always opens, while a real server
     * with force false refuses when the block there is not a crafting table.
     */
    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        return openInventory(new StandInInventory(this, InventoryType.WORKBENCH, InventoryType.WORKBENCH.getDefaultSize(),
                InventoryType.WORKBENCH.getDefaultTitle()));
    }

    /** Fires InventoryCloseEvent for an open inventory and returns to the player's own; the cursor item goes back. */
    @Override
    public void closeInventory() {
        StandInInventoryView closing = view;
        if (closing == defaultView) {
            return;
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (view == closing) {
            view = defaultView;
        }
        if (closing.getCursor() != null) {
            inventory.addItem(closing.getCursor());
            closing.setCursor(null);
        }
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * No PlayerGameModeChangeEvent is fired here, unlike a real server, where a listener can
     * cancel the change.
     */
    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) {
            allowFlight = true;
        } else {
            allowFlight = false;
            flying = false;
        }
    }

    // ---- OfflinePlayer / PluginMessageRecipient ----

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isWhitelisted() {
        return server.whitelist().containsKey(uuid);
    }

    @Override
    public void setWhitelisted(boolean value) {
        if (value) {
            server.whitelist().put(uuid, getName());
        } else {
            server.whitelist().remove(uuid);
        }
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.getMessenger().send(source, this, channel, message);
    }

    // ---- Player ----

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? this.name : name;
    }

    @Override
    public String getPlayerListName() {
        return listName;
    }

    @Override
    public void setPlayerListName(String name) {
        this.listName = name == null ? this.name : name;
    }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        this.listHeader = header == null ? "" : header;
        this.listFooter = footer == null ? "" : footer;
    }

    /**
     * Always "en_us" here; a real player reports the locale its client sends.
     */
    @Override
    public String getLocale() {
        return "en_us";
    }

    /**
     * Always 0 here instead of the measured round-trip time.
     */
    @Override
    public int getPing() {
        return 0;
    }

    /** Prints "[name] [kicked] message" and disconnects the player. */
    @Override
    public void kickPlayer(String message) {
        if (!online) {
            return;
        }
        // No PlayerKickEvent is fired, so listeners cannot cancel the kick or change its message
        // as on a real server.
        tell("[kicked] " + (message == null ? "" : message));
        disconnect("Kicked: " + StandInOutput.strip(message));
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /**
     * The fade-in, stay and fade-out times are ignored; only the text is printed.
     */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        boolean hasTitle = title != null && !title.isEmpty();
        boolean hasSubtitle = subtitle != null && !subtitle.isEmpty();
        if (hasTitle || hasSubtitle) {
            tell("[title] " + (hasTitle ? title : "") + (hasSubtitle ? " [subtitle] " + subtitle : ""));
        }
    }

    @Override
    public void resetTitle() {
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        tell("[sound] " + sound);
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = value;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        checkSpeed(value);
        this.flySpeed = value;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
        this.walkSpeed = value;
    }

    private static void checkSpeed(float value) {
        if (value < -1 || value > 1) {
            throw new IllegalArgumentException(value + " is too " + (value < -1 ? "low" : "high"));
        }
    }

    @Override
    public int getFoodLevel() {
        return food;
    }

    @Override
    public void setFoodLevel(int value) {
        this.food = value;
    }

    /**
     * Saturation and exhaustion (below) are discarded here, whereas a real player keeps both and
     * they drive hunger.
     */
    @Override
    public void setSaturation(float value) {
    }

    @Override
    public void setExhaustion(float value) {
    }

    @Override
    public int getLevel() {
        return level;
    }

    /**
     * Every 17 points add one level here and the remainder is lost, unlike the real experience
     * curve: giveExp(40) adds 40 / 17 = 2 levels, and negative amounts add nothing.
     */
    @Override
    public void giveExp(int amount) {
        level += Math.max(0, amount) / 17;
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    @Override
    public boolean canSee(Entity entity) {
        return !hidden.contains(entity.getUniqueId());
    }

    /**
     * The plugin is ignored and hidden ids share one set, so one showPlayer call undoes hides from
     * every plugin, while a real server shows a player again only after each hiding plugin has
     * shown it.
     */
    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        hidden.remove(player.getUniqueId());
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
    }

    @Override
    public void setSpectatorTarget(Entity entity) {
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    /**
     * A null scoreboard is accepted here, whereas CraftBukkit rejects it with an
     * IllegalArgumentException.
     */
    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    /** Chat and system messages print as plain messages, action bars as "[name] [actionbar] text". */
    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = BaseComponent.toLegacyText(components);
                tell(position == ChatMessageType.ACTION_BAR ? "[actionbar] " + text : text);
            }
        };
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
