// Stand-in server: the input lines (console commands, join, quit, as, click, interact, show, move, ping, wait, skip, damage, kill).
package standin;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Parses one input line and plays it out; player and world work runs on the main thread, chat and pre-login off it. */
final class StandInInput {
    private final StandInServer server;

    StandInInput(StandInServer server) {
        this.server = server;
    }

    void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        try {
            boolean handled = switch (verb) {
                case "join" -> (words.length == 2 || words.length == 3 && words[2].equalsIgnoreCase("op"))
                        && join(words[1], words.length == 3);
                case "quit" -> words.length == 2 && quit(words[1]);
                case "as" -> words.length >= 3 && as(words[1], line.substring(line.indexOf(words[1], 2) + words[1].length()).strip());
                case "click" -> words.length >= 3 && words.length <= 4 && click(words[1], words[2], words.length == 4 ? words[3] : "left");
                case "interact" -> (words.length == 3 || words.length == 4) && words[2].matches("[0-8]")
                        && interact(words[1], Integer.parseInt(words[2]), words.length == 4 ? words[3] : null);
                case "show" -> words.length == 2 && show(words[1]);
                case "move" -> (words.length == 5 || words.length == 6) && move(words);
                case "ping" -> words.length == 1 && ping();
                case "wait" -> words.length == 2 && words[1].matches("\\d+") && waitTicks(Long.parseLong(words[1]));
                case "skip" -> words.length == 2 && words[1].matches("\\d+") && skipTicks(Long.parseLong(words[1]));
                case "damage" -> words.length == 3 && words[2].matches("\\d+(\\.\\d+)?") && damage(words[1], Double.parseDouble(words[2]));
                case "kill" -> words.length == 2 && damage(words[1], Double.POSITIVE_INFINITY);
                default -> false;
            };
            if (!handled) {
                String command = line.startsWith("/") ? line.substring(1) : line;
                server.callSync(() -> server.dispatchCommand(server.getConsoleSender(), command));
            }
        } catch (RuntimeException exception) {
            server.getLogger().log(Level.SEVERE, "Input line failed: " + line, exception);
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = server.player(name);
        if (player == null) {
            server.outputLog().print("No player named " + name + " is online.");
        }
        return player;
    }

    /** Pre-login (async), login and join events; a refused login prints "[name] [refused] message". */
    private boolean join(String name, boolean op) {
        // A name already online is only reported and the player stays connected, whereas a server
        // accepts the new login and kicks the player who was connected before.
        if (server.player(name) != null) {
            server.outputLog().print(name + " is already online.");
            return true;
        }
        UUID uuid = server.savedPlayers().values().stream().filter(saved -> saved.name().equalsIgnoreCase(name))
                .map(StandInPlayer.Saved::uuid).findFirst().orElse(StandInServer.offlineUuid(name));
        // Each login comes from the loopback address, and the log and refusal lines name fixed
        // local addresses, where a server uses the address of each connecting client.
        InetAddress address = InetAddress.getLoopbackAddress();
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, uuid);
        server.getPluginManager().callEvent(preLogin);
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            refused(name, preLogin.getKickMessage());
            return true;
        }
        server.callSync(() -> {
            StandInPlayer player = new StandInPlayer(server, name, uuid, server.savedPlayers().get(uuid));
            if (op) {
                player.setOp(true);
            }
            PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", address);
            server.getPluginManager().callEvent(login);
            if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
                refused(name, login.getKickMessage());
                return null;
            }
            server.addOnline(player);
            Location at = player.getLocation();
            server.getLogger().info(name + "[/127.0.0.1:25565] logged in with entity id " + player.getEntityId() + " at (["
                    + at.getWorld().getName() + "]" + at.getX() + ", " + at.getY() + ", " + at.getZ() + ")");
            PlayerJoinEvent joinEvent = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
            server.getPluginManager().callEvent(joinEvent);
            announce(joinEvent.getJoinMessage());
            return null;
        });
        return true;
    }

    private void refused(String name, String message) {
        server.outputLog().print("[" + name + "] [refused] " + StandInOutput.strip(message));
        server.getLogger().info("Disconnecting " + name + " (/127.0.0.1): " + StandInOutput.strip(message));
    }

    private void announce(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        server.getOnlinePlayers().forEach(player -> player.sendMessage(message));
        server.getConsoleSender().sendMessage(message);
    }

    private boolean quit(String name) {
        server.callSync(() -> {
            StandInPlayer player = online(name);
            if (player != null) {
                player.disconnect("Disconnected");
            }
            return null;
        });
        return true;
    }

    /** "/…" is a command (preprocess event, then dispatch); anything else is chat, fired off the main thread. */
    private boolean as(String name, String text) {
        StandInPlayer player = server.callSync(() -> online(name));
        if (player == null) {
            return true;
        }
        if (text.startsWith("/")) {
            server.callSync(() -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    return null;
                }
                server.getLogger().info(event.getPlayer().getName() + " issued server command: " + event.getMessage());
                server.dispatchCommand(event.getPlayer(), event.getMessage().substring(1));
                return null;
            });
            return true;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new LinkedHashSet<>(server.getOnlinePlayers()));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            String formatted = String.format(event.getFormat(), event.getPlayer().getDisplayName(), event.getMessage());
            server.getLogger().info(StandInOutput.strip(formatted));
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage(formatted);
            }
        }
        return true;
    }

    /** Clicks a raw slot of the open view; when not cancelled the item moves as a plain click would. */
    private boolean click(String name, String slotText, String kind) {
        if (!slotText.matches("-?\\d+")) {
            return false;
        }
        ClickType click = switch (kind.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift-left" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> null;
        };
        if (click == null) {
            return false;
        }
        int rawSlot = Integer.parseInt(slotText);
        server.callSync(() -> {
            StandInPlayer player = online(name);
            if (player == null) {
                return null;
            }
            StandInInventoryView view = player.view();
            if (rawSlot < 0 || rawSlot >= view.countSlots()) {
                server.outputLog().print("Slot " + rawSlot + " is outside the open inventory (0-" + (view.countSlots() - 1) + ").");
                return null;
            }
            Inventory inventory = view.getInventory(rawSlot);
            int slot = view.convertSlot(rawSlot);
            ItemStack current = inventory.getItem(slot);
            ItemStack cursor = view.getCursor();
            InventoryAction action = action(click, current, cursor);
            InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, click, action);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && player.view() == view) {
                apply(view, inventory, slot, action);
            }
            return null;
        });
        return true;
    }

    private static InventoryAction action(ClickType click, ItemStack current, ItemStack cursor) {
        if (click.isShiftClick()) {
            return StandInInventory.empty(current) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        if (StandInInventory.empty(cursor)) {
            return StandInInventory.empty(current) ? InventoryAction.NOTHING
                    : click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (StandInInventory.empty(current)) {
            return click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        // Only six actions come out of this method. A stack that only partly fits, or a full
        // matching slot, is still PLACE_ALL here, where a server reports PLACE_SOME or NOTHING;
        // apply then moves what fits, which may be nothing.
        if (current.isSimilar(cursor)) {
            return click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        return InventoryAction.SWAP_WITH_CURSOR;
    }

    private static void apply(StandInInventoryView view, Inventory inventory, int slot, InventoryAction action) {
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = view.getCursor();
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current);
                inventory.setItem(slot, null);
            }
            case PICKUP_HALF -> {
                int taken = (current.getAmount() + 1) / 2;
                ItemStack picked = current.clone();
                picked.setAmount(taken);
                view.setCursor(picked);
                current.setAmount(current.getAmount() - taken);
                inventory.setItem(slot, current.getAmount() > 0 ? current : null);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int moving = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                int present = StandInInventory.empty(current) ? 0 : current.getAmount();
                int placed = Math.min(moving, cursor.getMaxStackSize() - present);
                if (placed <= 0) {
                    return;
                }
                ItemStack result = cursor.clone();
                result.setAmount(present + placed);
                inventory.setItem(slot, result);
                cursor.setAmount(cursor.getAmount() - placed);
                view.setCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                inventory.setItem(slot, cursor);
                view.setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                // The item goes into the other half of the view through addItem, so it fills
                // matching stacks and then empty slots there. The game picks its own target slots
                // instead, such as hotbar or armour slots when no container is open.
                Inventory other = inventory == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                Map<Integer, ItemStack> left = other.addItem(current.clone());
                inventory.setItem(slot, left.isEmpty() ? null : left.values().iterator().next());
            }
            default -> {
            }
        }
    }

    /**
     * "interact <name> <hotbar slot 0-8> [player]": holds that slot and right-clicks with its item, at the named player
     * (PlayerInteractEntityEvent) or at the air (PlayerInteractEvent RIGHT_CLICK_AIR).
     */
    private boolean interact(String name, int slot, String targetName) {
        server.callSync(() -> {
            StandInPlayer player = online(name);
            StandInPlayer target = player == null || targetName == null ? null : online(targetName);
            if (player == null || targetName != null && target == null) {
                return null;
            }
            // Changing the held slot fires no PlayerItemHeldEvent, which a server fires when a
            // client switches slots itself.
            player.getInventory().setHeldItemSlot(slot);
            if (target != null) {
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
            } else {
                ItemStack item = player.getInventory().getItem(slot);
                server.getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND));
            }
            return null;
        });
        return true;
    }

    /** Prints what the player sees. */
    private boolean show(String name) {
        server.callSync(() -> {
            StandInPlayer player = online(name);
            if (player == null) {
                return null;
            }
            List<String> out = new ArrayList<>();
            out.add("show " + player.getName() + ":");
            out.add("  display name: " + StandInOutput.strip(player.getDisplayName()));
            Location at = player.getLocation();
            out.add(String.format(Locale.ROOT, "  location: %s %.2f %.2f %.2f (yaw %.1f, pitch %.1f)",
                    at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
            out.add("  game mode: " + player.getGameMode());
            out.add(String.format(Locale.ROOT, "  health: %.1f, food: %d", player.getHealth(), player.getFoodLevel()));
            out.add(String.format(Locale.ROOT, "  flying: %s (allow flight: %s), walk speed: %.2f, fly speed: %.2f",
                    player.isFlying(), player.getAllowFlight(), player.getWalkSpeed(), player.getFlySpeed()));
            StandInInventoryView view = player.view();
            Inventory top = view.getTopInventory();
            if (view.getType() == InventoryType.CRAFTING) {
                out.add("  open inventory: none");
            } else {
                out.add("  open inventory: " + StandInOutput.strip(view.getTitle()) + " (" + top.getSize() + " slots)");
                for (int slot = 0; slot < top.getSize(); slot++) {
                    ItemStack item = top.getItem(slot);
                    if (!StandInInventory.empty(item)) {
                        out.add("    " + slot + ": " + describe(item));
                    }
                }
            }
            if (!StandInInventory.empty(view.getCursor())) {
                out.add("  cursor: " + describe(view.getCursor()));
            }
            out.addAll(((StandInScoreboard) player.getScoreboard()).sidebar());
            out.add("  tab header: " + StandInOutput.strip(player.listHeader()).replace("\n", " | "));
            out.add("  tab footer: " + StandInOutput.strip(player.listFooter()).replace("\n", " | "));
            StandInScoreboard scoreboard = (StandInScoreboard) player.getScoreboard();
            List<? extends Player> seen = server.getOnlinePlayers().stream().filter(player::canSee).toList();
            out.add("  name tags: " + String.join(", ", seen.stream().map(other -> scoreboard.tag(other.getName())).toList()));
            out.add("  tab list: " + String.join(", ", seen.stream().map(other -> StandInOutput.strip(other.getPlayerListName())).toList()));
            for (Entity entity : player.getWorld().getEntities()) {
                String text = StandInEntity.text(entity);
                if (text != null && player.canSee(entity)) {
                    out.add("  hologram: " + StandInOutput.strip(text).replace("\n", " | "));
                }
            }
            for (StandInBossBar bar : server.bossBars()) {
                if (bar.isVisible() && bar.getPlayers().contains(player)) {
                    out.add("  boss bar: " + bar.describe());
                }
            }
            server.outputLog().print(String.join("\n", out));
            return null;
        });
        return true;
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(StandInOutput.strip(meta.getDisplayName())).append('"');
        }
        if (meta != null && meta.hasLore() && meta.getLore() != null) {
            text.append(" lore: ").append(String.join(" | ", meta.getLore().stream().map(StandInOutput::strip).toList()));
        }
        return text.toString();
    }

    /** PlayerMoveEvent within a world (cancelled → stays); to another world it is a teleport. */
    private boolean move(String[] words) {
        double[] coordinates = new double[3];
        try {
            for (int i = 0; i < 3; i++) {
                coordinates[i] = Double.parseDouble(words[2 + i]);
            }
        } catch (NumberFormatException exception) {
            return false;
        }
        server.callSync(() -> {
            StandInPlayer player = online(words[1]);
            if (player == null) {
                return null;
            }
            Location from = player.getLocation();
            World world = words.length == 6 ? server.getWorld(words[5]) : from.getWorld();
            if (world == null) {
                server.outputLog().print("No world named " + words[5] + ".");
                return null;
            }
            Location to = new Location(world, coordinates[0], coordinates[1], coordinates[2], from.getYaw(), from.getPitch());
            if (world != from.getWorld()) {
                player.teleport(to);
                return null;
            }
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && event.getTo() != null) {
                player.moveTo(event.getTo());
            }
            return null;
        });
        return true;
    }

    /** A server-list ping: fires ServerListPingEvent (asynchronous, as on a network thread) and prints MOTD, counts and the player list. */
    private boolean ping() {
        List<Player> sample = new ArrayList<>(server.getOnlinePlayers());
        StandInPing event = new StandInPing(server.getMotd(), server.getMaxPlayers(), sample);
        server.getPluginManager().callEvent(event);
        List<String> out = new ArrayList<>();
        out.add("MOTD: " + StandInOutput.strip(event.getMotd()).replace("\n", " | "));
        out.add("Players: " + event.getNumPlayers() + "/" + event.getMaxPlayers());
        out.add("Player list: " + String.join(", ", event.sample().stream().map(Player::getName).toList()));
        if (event.icon() != null) {
            out.add("Icon: " + event.icon());
        }
        server.outputLog().print(String.join("\n", out));
        return true;
    }

    private boolean waitTicks(long ticks) {
        server.waitTicks(ticks);
        return true;
    }

    private boolean skipTicks(long ticks) {
        server.skipTicks(ticks);
        return true;
    }

    /**
     * "damage": EntityDamageEvent (ENTITY_ATTACK), unless cancelled the health drops; "kill" (infinite damage, no event): death.
     * At 0 the player dies and respawns as on a server: PlayerDeathEvent, then PlayerRespawnEvent at the world spawn, and the
     * player goes where that event ends.
     */
    private boolean damage(String name, double amount) {
        server.callSync(() -> {
            StandInPlayer player = online(name);
            if (player == null) {
                return null;
            }
            double left = 0;
            if (amount != Double.POSITIVE_INFINITY) {
                // A plain EntityDamageEvent with no damager is fired, and the health drops by the
                // event's damage as it stands. A server fires EntityDamageByEntityEvent for
                // attacks by an entity and reduces the damage for armour and similar modifiers.
                EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
                server.getPluginManager().callEvent(event);
                left = event.isCancelled() ? player.getHealth() : Math.max(0, player.getHealth() - event.getDamage());
            }
            player.setHealth(left);
            if (left > 0) {
                return null;
            }
            // Nothing is dropped, the inventory is kept, and the event's death message is never
            // shown, only the fixed log line. A server drops the inventory and announces the death
            // message to players unless a game rule says otherwise.
            server.getPluginManager().callEvent(new PlayerDeathEvent(player, List.of(), 0, name + " died"));
            server.getLogger().info(player.getName() + " died");
            player.setHealth(player.getMaxHealth());
            player.setFoodLevel(20);
            // The player respawns at once at the first world's spawn. On a server the player first
            // sees the death screen and respawns when the client asks, at a bed or respawn anchor
            // when one is set.
            PlayerRespawnEvent respawn = new PlayerRespawnEvent(player, server.getWorlds().getFirst().getSpawnLocation(), false, false);
            server.getPluginManager().callEvent(respawn);
            player.moveTo(respawn.getRespawnLocation());
            return null;
        });
        return true;
    }
}
