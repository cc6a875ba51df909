/*
 * Builds and drives a chest-inventory admin panel for a Bukkit server. Every screen is created
 * through inventory(), which attaches a fresh AdminPanelHolder carrying the view, target UUID,
 * page and an action string; handleClick later routes each click to a per-view handler by reading
 * that holder back. Handlers open another screen, run a server command with the clicking player as
 * sender, or open a confirmation screen whose action key confirmClick acts on. Player, warning and
 * backup data are read asynchronously, and each callback is handed to database.onMainThread and
 * checked with isView before it touches an inventory. Settings are loaded at construction and
 * replaced only by reload().
 */
package vrx.nexcore.module.adminpanel;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.config.ConfigService;
import vrx.nexcore.database.DatabaseManager;
import vrx.nexcore.database.dto.PlayerDto;
import vrx.nexcore.module.ModuleManager;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class AdminPanelService {

  /**
   * Renders epoch instants as minute-precision local times in the JVM default zone; formatDate is
   * its only user.
   */
  private static final DateTimeFormatter DATE_TIME =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

  private final Plugin plugin;
  private final ConfigService configs;
  private final DatabaseManager database;
  private final MessageService messages;
  private final ModuleManager modules;
  private final PlayerManagementService players;
  /**
   * Not final because reload() swaps it. Click handlers read this.settings at click time, so a
   * reload between opening a screen and confirming an action changes the warning reason, jail name
   * or jail duration that gets used.
   */
  private AdminPanelSettings settings;

  public AdminPanelService(
      Plugin plugin,
      ConfigService configs,
      DatabaseManager database,
      MessageService messages,
      ModuleManager modules
  ) {
    this.plugin = plugin;
    this.configs = configs;
    this.database = database;
    this.messages = messages;
    this.modules = modules;
    // Built here from the same DatabaseManager, so this service owns the player lookup helper
    // rather than receiving it.
    this.players = new PlayerManagementService(database);
    this.settings = AdminPanelSettings.load(configs);
  }

  /**
   * Only the settings object is replaced; inventories already open keep the titles and lore they
   * were rendered with.
   */
  public void reload() {
    this.settings = AdminPanelSettings.load(this.configs);
  }

  public void openHome(Player player) {
    // Size comes from settings, e.g. rows 6 gives 54 slots. button() ignores slots at or beyond
    // the size, so with rows 3 (27 slots) the second row of buttons at 28–33 would be silently
    // left out.
    Inventory inv = this.inventory(
        AdminPanelView.HOME,
        null,
        0,
        null,
        this.settings.rows() * 9,
        this.settings.title()
    );

    this.button(inv, 10, Material.PLAYER_HEAD, "&bPlayer Management", List.of(
        "&7Online and known players",
        "&7Economy, bank, homes, moderation",
        "",
        "&eClick to manage"
    ));
    this.button(inv, 11, Material.IRON_BARS, "&cModeration", List.of(
        "&7Freeze, punishments, warnings and notes"
    ));
    this.button(inv, 12, Material.GOLD_INGOT, "&6Economy", List.of(
        "&7Wallet and bank administration"
    ));
    this.button(inv, 13, Material.ENDER_PEARL, "&aHomes / Warps", List.of(
        "&7Module overview"
    ));
    this.button(inv, 14, Material.PAPER, "&eReports", List.of(
        "&7Open staff reports"
    ));
    this.button(inv, 15, Material.WRITABLE_BOOK, "&dTickets", List.of(
        "&7Open staff ticket queue"
    ));
    this.button(inv, 16, Material.REDSTONE, "&bModules", List.of(
        "&7Enable or disable modules"
    ));

    // Status, database and debug lore are computed once when the home screen opens and are not
    // refreshed while it stays open.
    this.button(inv, 28, Material.COMPARATOR, "&aServer Status", this.serverLore());
    this.button(inv, 29, Material.CHEST, "&bDatabase", this.databaseLore());
    this.button(inv, 30, Material.BARRIER, "&cMaintenance", List.of("&7Manage maintenance mode"));
    this.button(inv, 31, Material.MAP, "&eAnalytics", List.of("&7Open aggregated statistics"));
    this.button(inv, 32, Material.ENDER_CHEST, "&6Backups", List.of("&7World backup information"));
    this.button(inv, 33, Material.DEBUG_STICK, "&dDebug", this.debugLore());

    player.openInventory(inv);
  }

  /**
   * Resolves a typed name to a player record and then hands off to openPlayerByUuid. A lookup
   * error, a null result and an empty Optional are all reported the same way, as "not found".
   */
  public void openPlayerByName(Player viewer, String name) {
    viewer.sendMessage("§7Looking up §f" + name + "§7...");
    // The callback is wrapped in database.onMainThread before it sends messages or opens
    // inventories, and it drops the result if the viewer logged off while the lookup ran.
    this.players.resolve(name).whenComplete((result, error) -> this.database.onMainThread(() -> {
      if (!viewer.isOnline()) {
        return;
      }

      if (error != null || result == null || result.isEmpty()) {
        viewer.sendMessage("§cPlayer not found: " + name);
        return;
      }

      this.openPlayerByUuid(viewer, result.get().uuid());
    }));
  }

  /**
   * Routes a click by the view stored in the clicked inventory's holder; slot is the raw inventory
   * position. Views without their own handler, such as SERVER_STATUS, DATABASE, DEBUG and BACKUPS,
   * fall to default, where any of the usual back-button positions (22, 26, 44, 49) returns to the
   * home screen.
   */
  public void handleClick(Player player, AdminPanelHolder holder, int slot) {
    switch (holder.view()) {
      case HOME -> this.homeClick(player, slot);
      case PLAYER_DIRECTORY -> this.directoryClick(player, slot);
      case PLAYERS -> this.playersClick(player, holder, slot);
      case PLAYER -> this.playerClick(player, holder, slot);
      case ECONOMY -> this.economyClick(player, holder, slot);
      case BANK -> this.bankClick(player, holder, slot);
      case WARNINGS -> this.warningsClick(player, holder, slot);
      case PUNISHMENTS -> this.punishmentsClick(player, holder, slot);
      case MODULES -> this.modulesClick(player, holder, slot);
      case MAINTENANCE -> this.maintenanceClick(player, slot);
      case MODERATION, HOMES_WARPS, REPORTS, TICKETS, ANALYTICS ->
          this.sectionClick(player, holder.view(), slot);
      case CONFIRM -> this.confirmClick(player, holder, slot);
      default -> {
        if (slot == 49 || slot == 44 || slot == 26 || slot == 22) {
          this.openHome(player);
        }
      }
    }
  }

  /**
   * Slot numbers mirror openHome's layout. Slots 10 and 12 (Player Management and Economy) both
   * lead to the player directory, since economy actions are reached per player. The Homes / Warps
   * hub reads module states when it opens.
   */
  private void homeClick(Player player, int slot) {
    switch (slot) {
      case 10, 12 -> this.openPlayerDirectory(player);
      case 11 -> this.openSectionHub(
          player,
          AdminPanelView.MODERATION,
          "&8Moderation",
          Material.IRON_BARS,
          "&cManage Players",
          List.of("&7Freeze, punishments, warnings and notes")
      );
      case 13 -> this.openSectionHub(
          player,
          AdminPanelView.HOMES_WARPS,
          "&8Homes / Warps",
          Material.ENDER_PEARL,
          "&aHomes / Warps",
          List.of(
              "&7Homes: &f" + this.state("homes"),
              "&7Warps: &f" + this.state("warps")
          )
      );
      case 14 -> this.openSectionHub(
          player,
          AdminPanelView.REPORTS,
          "&8Reports",
          Material.PAPER,
          "&eOpen Reports",
          List.of("&7Open the staff reports queue")
      );
      case 15 -> this.openSectionHub(
          player,
          AdminPanelView.TICKETS,
          "&8Tickets",
          Material.WRITABLE_BOOK,
          "&dOpen Tickets",
          List.of("&7Open the staff ticket queue")
      );
      case 16 -> this.openModules(player, 0);
      case 28 -> this.openSimple(
          player,
          AdminPanelView.SERVER_STATUS,
          "&8Server Status",
          Material.COMPARATOR,
          this.serverLore()
      );
      case 29 -> this.openSimple(
          player,
          AdminPanelView.DATABASE,
          "&8Database",
          Material.CHEST,
          this.databaseLore()
      );
      case 30 -> this.openMaintenance(player);
      case 31 -> this.openSectionHub(
          player,
          AdminPanelView.ANALYTICS,
          "&8Analytics",
          Material.MAP,
          "&eOpen Analytics",
          List.of("&7View aggregated NexCore statistics")
      );
      case 32 -> this.openBackups(player);
      case 33 -> this.openSimple(
          player,
          AdminPanelView.DEBUG,
          "&8Debug",
          Material.DEBUG_STICK,
          this.debugLore()
      );
      default -> {
      }
    }
  }

  /**
   * Slot 15 only shows how to use the lookup command; directoryClick has no branch for it, so
   * clicking it does nothing.
   */
  private void openPlayerDirectory(Player player) {
    Inventory inv = this.inventory(
        AdminPanelView.PLAYER_DIRECTORY,
        null,
        0,
        null,
        27,
        "&8Player Management"
    );
    this.button(inv, 11, Material.LIME_DYE, "&aOnline Players", List.of(
        "&7Currently online: &f" + Bukkit.getOnlinePlayers().size(),
        "",
        "&eClick to browse"
    ));
    this.button(inv, 13, Material.CLOCK, "&bRecent Players", List.of(
        "&7Browse players stored in NexCore",
        "&7sorted by last seen",
        "",
        "&eClick to browse"
    ));
    this.button(inv, 15, Material.NAME_TAG, "&eDirect Lookup", List.of(
        "&7Use &f/adminpanel <player>",
        "&7to open a player directly."
    ));
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    player.openInventory(inv);
  }

  private void directoryClick(Player player, int slot) {
    if (slot == 11) {
      this.openOnlinePlayers(player, 0);
    } else if (slot == 13) {
      this.openRecentPlayers(player, 0);
    } else if (slot == 22) {
      this.openHome(player);
    }
  }

  /**
   * Shows 45 players per page in rows 0–4 and keeps the bottom row for navigation. Pages are the
   * ceiling of size/45 with a minimum of 1: 100 players give (100+44)/45 = 3 pages, and a request
   * for page 5 is clamped to index 2, which shows list entries 90–99. The clamped page is what
   * goes into the holder, so the next click computes from it.
   */
  private void openOnlinePlayers(Player player, int page) {
    // playersClick rebuilds this same ordering to turn a clicked slot back into a player, so both
    // places must sort the same way.
    List<? extends Player> list = this.onlinePlayers();
    int pages = Math.max(1, (list.size() + 45 - 1) / 45);
    int safePage = Math.max(0, Math.min(page, pages - 1));
    Inventory inv = this.inventory(
        AdminPanelView.PLAYERS,
        null,
        safePage,
        "online",
        54,
        "&8Online Players &7(" + (safePage + 1) + "/" + pages + ")"
    );

    int from = safePage * 45;
    int to = Math.min(list.size(), from + 45);
    for (int i = from; i < to; i++) {
      Player target = list.get(i);
      inv.setItem(i - from, this.playerHead(target.getUniqueId(), target.getName(), List.of(
          "&aOnline",
          "&7World: &f" + target.getWorld().getName(),
          "&7Ping: &f" + target.getPing() + "ms",
          "",
          "&eClick to manage"
      )));
    }

    // The next arrow appears only while a later page exists, e.g. page index 1 of 3 shows both
    // arrows.
    this.navigation(inv, safePage, safePage + 1 < pages, "&cDirectory");
    player.openInventory(inv);
  }

  /**
   * The total number of stored players is unknown here, so the page is clamped only below zero. A
   * loading placeholder and the back button are drawn and the inventory is opened before the
   * query, so the viewer sees the screen at once.
   */
  private void openRecentPlayers(Player player, int page) {
    int safePage = Math.max(0, page);
    Inventory inv = this.inventory(
        AdminPanelView.PLAYERS,
        null,
        safePage,
        "recent",
        54,
        "&8Recent Players &7(Page " + (safePage + 1) + ")"
    );
    this.button(inv, 22, Material.CLOCK, "&eLoading players...", List.of(
        "&7Reading player history asynchronously"
    ));
    this.button(inv, 49, Material.BARRIER, "&cDirectory", List.of());
    player.openInventory(inv);

    this.players.recentPlayers(safePage).whenComplete((rows, error) ->
        this.database.onMainThread(() -> {
          // Skips the update if the viewer logged off or now has a different panel screen open, so
          // stale results never overwrite another view.
          if (!this.isView(player, inv)) {
            return;
          }

          // On failure only the placeholder at 22 is replaced with the error text; the back button
          // at 49 stays usable.
          if (error != null) {
            this.button(inv, 22, Material.BARRIER, "&cCould not load players", List.of(
                "&7" + this.safeMessage(error)
            ));
            return;
          }

          // Empties slots 0–44, removing both the glass filler and the loading placeholder, so
          // unused player slots on a short page show as empty.
          this.clearContent(inv);
          // The query may return one row beyond PAGE_SIZE; that extra row only signals a next page
          // and is never displayed.
          boolean hasNext = rows.size() > PlayerManagementService.PAGE_SIZE;
          List<PlayerDto> pageRows = rows.stream().limit(PlayerManagementService.PAGE_SIZE).toList();
          for (int i = 0; i < pageRows.size(); i++) {
            PlayerDto target = pageRows.get(i);
            // The live online state overrides the stored last-seen time, so an online player shows
            // "Now" and their current world.
            Player online = Bukkit.getPlayer(target.uuid());
            List<String> lore = online != null
                ? List.of(
                    "&aOnline",
                    "&7World: &f" + online.getWorld().getName(),
                    "&7Last seen: &fNow",
                    "",
                    "&eClick to manage"
                )
                : List.of(
                    "&8Offline",
                    "&7Last seen: &f" + this.formatDate(target.lastSeen()),
                    "",
                    "&eClick to manage"
                );
            inv.setItem(i, this.playerHead(target.uuid(), target.name(), lore));
          }
          this.navigation(inv, safePage, hasNext, "&cDirectory");
        })
    );
  }

  /**
   * The holder's action field holds the list mode ("online" or "recent") and defaults to online
   * when null. Slots 45 and 53 page backward and forward even when no arrow is drawn there; the
   * open methods clamp the page, openOnlinePlayers at both ends and openRecentPlayers only below
   * zero.
   */
  private void playersClick(Player player, AdminPanelHolder holder, int slot) {
    String mode = holder.action() == null ? "online" : holder.action();
    if (slot == 49) {
      this.openPlayerDirectory(player);
      return;
    }
    if (slot == 45) {
      if (mode.equals("recent")) {
        this.openRecentPlayers(player, holder.page() - 1);
      } else {
        this.openOnlinePlayers(player, holder.page() - 1);
      }
      return;
    }
    if (slot == 53) {
      if (mode.equals("recent")) {
        this.openRecentPlayers(player, holder.page() + 1);
      } else {
        this.openOnlinePlayers(player, holder.page() + 1);
      }
      return;
    }
    // Negative slots and bottom-row slots other than the three navigation positions are ignored.
    if (slot < 0 || slot >= 45) {
      return;
    }

    if (mode.equals("recent")) {
      // Recent mode re-queries the same page instead of keeping the rendered rows. The guard
      // limits the slot to min(rows, PAGE_SIZE), so the look-ahead row counted for the next page
      // can't be opened.
      this.players.recentPlayers(holder.page()).whenComplete((rows, error) ->
          this.database.onMainThread(() -> {
            if (error != null || rows == null || slot >= Math.min(rows.size(), PlayerManagementService.PAGE_SIZE)) {
              return;
            }
            this.openPlayerByUuid(player, rows.get(slot).uuid());
          })
      );
      return;
    }

    List<? extends Player> online = this.onlinePlayers();
    // Maps the slot back to the sorted list, e.g. page 1, slot 3 gives index 48.
    int index = holder.page() * 45 + slot;
    if (index < online.size()) {
      this.openPlayerByUuid(player, online.get(index).getUniqueId());
    }
  }

  /**
   * A null id falls back to the player directory. Otherwise the screen opens at once with a
   * loading placeholder, and its holder keeps the target UUID that playerClick and the
   * sub-screens' back buttons rely on.
   */
  private void openPlayerByUuid(Player viewer, UUID id) {
    if (id == null) {
      this.openPlayerDirectory(viewer);
      return;
    }

    Inventory inv = this.inventory(
        AdminPanelView.PLAYER,
        id,
        0,
        null,
        54,
        "&8Player Management"
    );
    this.button(inv, 22, Material.CLOCK, "&eLoading player...", List.of());
    this.button(inv, 49, Material.BARRIER, "&cBack", List.of());
    viewer.openInventory(inv);

    this.players.load(id).whenComplete((snapshot, error) ->
        this.database.onMainThread(() -> {
          if (!this.isView(viewer, inv)) {
            return;
          }

          // An error shows its message; a missing snapshot with no error shows "Player not found".
          if (error != null || snapshot == null || snapshot.isEmpty()) {
            this.button(inv, 22, Material.BARRIER, "&cPlayer data unavailable", List.of(
                "&7" + (error == null ? "Player not found" : this.safeMessage(error))
            ));
            return;
          }

          this.renderPlayer(inv, snapshot.get());
        })
    );
  }

  /**
   * Refills every slot with filler first, which also removes the loading placeholder, then draws
   * the profile head at 4, the online-only actions at 10–15, the sub-screen buttons at 19–25 and
   * back at 49. The ping part of the world line appears only when ping is zero or more.
   */
  private void renderPlayer(Inventory inv, ManagedPlayerSnapshot target) {
    this.fill(inv);
    List<String> overview = List.of(
        target.online() ? "&aOnline" : "&8Offline",
        "&7UUID: &f" + target.uuid(),
        "&7Nickname: &f" + this.value(target.nickname(), "None"),
        "&7World: &f" + this.value(target.world(), "-")
            + (target.ping() >= 0 ? " &8| &7Ping: &f" + target.ping() + "ms" : ""),
        "&7Server: &f" + this.value(target.currentServer(), "-"),
        "&7AFK: &f" + (target.afk() ? "Yes" : "No"),
        "",
        "&7Wallet: &6" + this.money(target.walletBalance()),
        "&7Bank: &a" + this.money(target.bankBalance()),
        "&7Homes: &f" + target.homes(),
        "&7Warnings: &e" + target.warnings(),
        "&7Playtime: &f" + this.duration(target.playtimeMillis()),
        "&7First seen: &f" + this.formatDate(target.firstSeen()),
        "&7Last seen: &f" + (
            target.online() ? "Now" : this.formatDate(target.lastSeen())
        )
    );
    // The "&b" prefix makes playerHead keep the name as given instead of adding its own colour
    // code.
    inv.setItem(4, this.playerHead(target.uuid(), "&b" + target.name(), overview));

    // Whether these actions are active reflects the online state at load time; playerClick checks
    // again with Bukkit.getPlayer when one is clicked.
    this.onlineAction(inv, 10, target.online(), Material.ENDER_PEARL, "&bTeleport",
        "&7Teleport to this player");
    this.onlineAction(inv, 11, target.online(), Material.GOLDEN_APPLE, "&aHeal", "&7Heal this player");
    this.onlineAction(inv, 12, target.online(), Material.COOKED_BEEF, "&aFeed", "&7Feed this player");
    this.onlineAction(inv, 13, target.online(), Material.PACKED_ICE, "&bFreeze",
        "&7Toggle freeze");
    this.onlineAction(inv, 14, target.online(), Material.CHEST, "&eInventory",
        "&7Inspect inventory");
    this.onlineAction(inv, 15, target.online(), Material.ENDER_CHEST, "&dEnder Chest",
        "&7Inspect ender chest");

    this.button(inv, 19, Material.GOLD_INGOT, "&6Economy", List.of(
        "&7Wallet: &f" + this.money(target.walletBalance()),
        "",
        "&eClick to manage"
    ));
    this.button(inv, 20, Material.EMERALD, "&aBank", List.of(
        "&7Bank: &f" + this.money(target.bankBalance()),
        "",
        "&eClick to manage"
    ));
    this.button(inv, 21, Material.PAPER, "&eWarnings", List.of(
        "&7Active: &f" + target.warnings(),
        "",
        "&eClick to manage"
    ));
    this.button(inv, 22, Material.IRON_BARS, "&cPunishments", List.of(
        "&7Freeze, jail and unjail",
        "",
        "&eClick to manage"
    ));
    this.button(inv, 23, Material.WRITABLE_BOOK, "&bStaff Notes", List.of("&7Open staff notes"));
    this.button(inv, 24, Material.NAME_TAG, "&dNickname", List.of(
        "&7Current: &f" + this.value(target.nickname(), "None"),
        target.online()
            ? "&7Use /nick " + target.name() + " <name|off>"
            : "&8Nickname command requires an online player"
    ));
    this.button(inv, 25, Material.RED_BED, "&aHomes", List.of(
        "&7Homes: &f" + target.homes(),
        target.online() ? "&eClick to open admin homes" : "&8Offline: count only"
    ));
    this.button(inv, 49, Material.BARRIER, "&cBack", List.of());
  }

  /**
   * Each click reloads the target snapshot before acting, so names and balances passed to
   * sub-screens come from fresh data, while online presence is checked live. Teleport is the only
   * action that checks a panel permission here; the others are commands dispatched with the viewer
   * as sender. Back at 49 goes to the directory and works even without a target.
   */
  private void playerClick(Player viewer, AdminPanelHolder holder, int slot) {
    UUID id = holder.target();
    if (slot == 49) {
      this.openPlayerDirectory(viewer);
      return;
    }
    if (id == null) {
      return;
    }

    this.players.load(id).whenComplete((result, error) ->
        this.database.onMainThread(() -> {
          if (error != null || result == null || result.isEmpty()) {
            return;
          }
          ManagedPlayerSnapshot target = result.get();
          Player online = Bukkit.getPlayer(id);
          String name = target.name();
          switch (slot) {
            case 10 -> {
              if (this.onlineOnly(viewer, online) && this.allowed(viewer,
                  "nexcore.adminpanel.players.teleport")) {
                viewer.teleport(online.getLocation());
              }
            }
            case 11 -> {
              if (this.onlineOnly(viewer, online)) {
                this.dispatch(viewer, "heal " + name);
              }
            }
            case 12 -> {
              if (this.onlineOnly(viewer, online)) {
                this.dispatch(viewer, "feed " + name);
              }
            }
            case 13 -> {
              if (this.onlineOnly(viewer, online)) {
                this.dispatch(viewer, "freeze " + name);
              }
            }
            case 14 -> {
              if (this.onlineOnly(viewer, online)) {
                this.dispatch(viewer, "invsee " + name);
              }
            }
            case 15 -> {
              if (this.onlineOnly(viewer, online)) {
                this.dispatch(viewer, "enderchest " + name);
              }
            }
            // The balance shown on the economy and bank screens is taken from this fresh snapshot.
            case 19 -> this.openEconomy(viewer, id, name, target.walletBalance());
            case 20 -> this.openBank(viewer, id, name, target.bankBalance());
            case 21 -> this.openWarnings(viewer, id, name);
            case 22 -> this.openPunishments(viewer, id, name, target.online());
            case 23 -> this.dispatchAndClose(viewer, "notes " + name);
            case 24 -> {
              viewer.closeInventory();
              viewer.sendMessage("§7Nickname management: §f/nick " + name + " <name|off>");
            }
            case 25 -> {
              if (this.onlineOnly(viewer, online)) {
                this.dispatch(viewer, "homes " + name);
              }
            }
            default -> {
            }
          }
        })
    );
  }

  /**
   * The holder keeps both the UUID and the name, the name in the action field, so economyClick can
   * build commands without another lookup. The balance button is a snapshot and does not change
   * after give or take.
   */
  private void openEconomy(Player viewer, UUID id, String name, BigDecimal balance) {
    Inventory inv = this.inventory(AdminPanelView.ECONOMY, id, 0, name, 27,
        "&8Economy: &f" + name);
    this.button(inv, 4, Material.GOLD_INGOT, "&6Balance: &f" + this.money(balance), List.of());
    this.button(inv, 10, Material.GOLD_NUGGET, "&aGive 100", List.of());
    this.button(inv, 11, Material.GOLD_INGOT, "&aGive 1000", List.of());
    this.button(inv, 13, Material.REDSTONE, "&cTake 100", List.of());
    this.button(inv, 14, Material.REDSTONE_BLOCK, "&cTake 1000", List.of());
    this.button(inv, 16, Material.BARRIER, "&4Reset Balance",
        List.of("&cRequires confirmation"));
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    viewer.openInventory(inv);
  }

  /**
   * Give and take run immediately and leave this screen open. Reset goes through a confirmation
   * whose holder keeps the target, so cancelling returns to the player screen. A null name means
   * the target could not be identified, and nothing runs.
   */
  private void economyClick(Player viewer, AdminPanelHolder holder, int slot) {
    String name = this.targetName(holder);
    if (name == null) {
      return;
    }
    switch (slot) {
      case 10 -> this.dispatch(viewer, "eco give " + name + " 100");
      case 11 -> this.dispatch(viewer, "eco give " + name + " 1000");
      case 13 -> this.dispatch(viewer, "eco take " + name + " 100");
      case 14 -> this.dispatch(viewer, "eco take " + name + " 1000");
      case 16 -> this.confirm(viewer, holder.target(), "eco-reset",
          "Reset wallet balance for " + name + "?");
      case 22 -> this.openPlayerByUuid(viewer, holder.target());
      default -> {
      }
    }
  }

  private void openBank(Player viewer, UUID id, String name, BigDecimal balance) {
    Inventory inv = this.inventory(AdminPanelView.BANK, id, 0, name, 27, "&8Bank: &f" + name);
    this.button(inv, 4, Material.EMERALD, "&aBank: &f" + this.money(balance), List.of());
    this.button(inv, 10, Material.EMERALD, "&aGive 100", List.of());
    this.button(inv, 11, Material.EMERALD_BLOCK, "&aGive 1000", List.of());
    this.button(inv, 13, Material.REDSTONE, "&cTake 100", List.of());
    this.button(inv, 14, Material.REDSTONE_BLOCK, "&cTake 1000", List.of());
    this.button(inv, 16, Material.BARRIER, "&4Set Bank to 0", List.of("&cRequires confirmation"));
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    viewer.openInventory(inv);
  }

  /**
   * Same layout and flow as economyClick, except that the bank command takes the name before the
   * verb, e.g. "bankadmin Steve give 100".
   */
  private void bankClick(Player viewer, AdminPanelHolder holder, int slot) {
    String name = this.targetName(holder);
    if (name == null) {
      return;
    }
    switch (slot) {
      case 10 -> this.dispatch(viewer, "bankadmin " + name + " give 100");
      case 11 -> this.dispatch(viewer, "bankadmin " + name + " give 1000");
      case 13 -> this.dispatch(viewer, "bankadmin " + name + " take 100");
      case 14 -> this.dispatch(viewer, "bankadmin " + name + " take 1000");
      case 16 -> this.confirm(viewer, holder.target(), "bank-zero",
          "Set bank balance of " + name + " to 0?");
      case 22 -> this.openPlayerByUuid(viewer, holder.target());
      default -> {
      }
    }
  }

  /**
   * The active-warning count is filled into slot 13 asynchronously. On error, or if the viewer has
   * moved on, slot 13 keeps its filler.
   */
  private void openWarnings(Player viewer, UUID id, String name) {
    Inventory inv = this.inventory(AdminPanelView.WARNINGS, id, 0, name, 27,
        "&8Warnings: &f" + name);
    this.button(inv, 11, Material.PAPER, "&eAdd Warning", List.of(
        "&7Reason: &f" + this.settings.warningReason()
    ));
    this.button(inv, 15, Material.BARRIER, "&cClear Active Warnings",
        List.of("&cRequires confirmation"));
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    viewer.openInventory(inv);

    this.database.profiles().countActiveWarnings(id).whenComplete((count, error) ->
        this.database.onMainThread(() -> {
          if (error == null && this.isView(viewer, inv)) {
            this.button(inv, 13, Material.BOOK, "&fActive warnings: &e" + count, List.of());
          }
        })
    );
  }

  /**
   * Back works without permission, but adding or clearing warnings requires it. The name may be
   * null here, so the follow-up calls supply their own fallbacks.
   */
  private void warningsClick(Player viewer, AdminPanelHolder holder, int slot) {
    if (slot == 22) {
      this.openPlayerByUuid(viewer, holder.target());
      return;
    }
    if (!this.allowed(viewer, "nexcore.adminpanel.warnings")) {
      return;
    }
    String name = this.targetName(holder);
    if (slot == 11) {
      // Stores the warning with the viewer as issuer and the current time in epoch milliseconds.
      // On success the screen is reopened, which also reloads the count.
      this.database.profiles().addWarning(
          holder.target(),
          viewer.getUniqueId(),
          viewer.getName(),
          this.settings.warningReason(),
          System.currentTimeMillis()
      ).whenComplete((v, error) -> this.database.onMainThread(() -> {
        viewer.sendMessage(error == null ? "§aWarning added." : "§cCould not add warning.");
        if (error == null) {
          this.openWarnings(viewer, holder.target(), name == null ? "Unknown" : name);
        }
      }));
    } else if (slot == 15) {
      this.confirm(
          viewer,
          holder.target(),
          "warnings-clear",
          "Clear all active warnings for " + this.value(name, "this player") + "?"
      );
    }
  }

  /**
   * The jail button is always drawn; only its lore shows whether the player is online. Unjail has
   * no online condition.
   */
  private void openPunishments(Player viewer, UUID id, String name, boolean online) {
    Inventory inv = this.inventory(AdminPanelView.PUNISHMENTS, id, 0, name, 27,
        "&8Punishments: &f" + name);
    this.onlineAction(inv, 10, online, Material.PACKED_ICE, "&bToggle Freeze",
        "&7Freeze requires the player online");
    this.button(inv, 13, Material.IRON_BARS, "&cJail " + this.settings.jailDuration(), List.of(
        online ? "&cRequires confirmation" : "&8Player must be online"
    ));
    this.button(inv, 16, Material.IRON_DOOR, "&aUnjail", List.of());
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    viewer.openInventory(inv);
  }

  /**
   * Freeze and jail need the target online, checked live at click time; unjail runs whether or not
   * the target is online.
   */
  private void punishmentsClick(Player viewer, AdminPanelHolder holder, int slot) {
    String name = this.targetName(holder);
    if (name == null) {
      return;
    }
    Player online = Bukkit.getPlayer(holder.target());
    switch (slot) {
      case 10 -> {
        if (this.onlineOnly(viewer, online)) {
          this.dispatch(viewer, "freeze " + name);
        }
      }
      case 13 -> {
        if (this.onlineOnly(viewer, online)) {
          this.confirm(viewer, holder.target(), "jail",
              "Jail " + name + " for " + this.settings.jailDuration() + "?");
        }
      }
      case 16 -> this.dispatch(viewer, "unjail " + name);
      case 22 -> this.openPlayerByUuid(viewer, holder.target());
      default -> {
      }
    }
  }

  /**
   * Generic one-action screen: the action sits at 13 and back at 22, and sectionClick decides what
   * slot 13 does from the view in the holder.
   */
  private void openSectionHub(
      Player player,
      AdminPanelView view,
      String title,
      Material material,
      String actionName,
      List<String> lore
  ) {
    Inventory inv = this.inventory(view, null, 0, null, 27, title);
    this.button(inv, 13, material, actionName, lore);
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    player.openInventory(inv);
  }

  private void sectionClick(Player player, AdminPanelView view, int slot) {
    if (slot == 22) {
      this.openHome(player);
      return;
    }
    if (slot != 13) {
      return;
    }
    switch (view) {
      case MODERATION -> this.openPlayerDirectory(player);
      // The homes and warps hub only reports module states in chat and leaves the inventory open.
      case HOMES_WARPS -> player.sendMessage(
          "§7Homes: §f" + this.state("homes") + " §8| §7Warps: §f" + this.state("warps")
      );
      case REPORTS -> this.dispatchAndClose(player, "reports");
      case TICKETS -> this.dispatchAndClose(player, "tickets staff");
      case ANALYTICS -> this.dispatchAndClose(player, "nexcore stats");
      default -> {
      }
    }
  }

  /**
   * Modules are sorted by id and shown 45 per page, using the same ceiling formula as the online
   * list: 45 modules fit on 1 page, 46 need 2.
   */
  private void openModules(Player player, int page) {
    List<NexCoreModule> list = this.modules.getModules().stream()
        .sorted(Comparator.comparing(NexCoreModule::getId)).toList();
    int pages = Math.max(1, (list.size() + 44) / 45);
    int safePage = Math.max(0, Math.min(page, pages - 1));
    Inventory inv = this.inventory(AdminPanelView.MODULES, null, safePage, null, 54,
        "&8Modules &7(" + (safePage + 1) + "/" + pages + ")");
    int from = safePage * 45;
    int to = Math.min(list.size(), from + 45);
    for (int i = from; i < to; i++) {
      NexCoreModule module = list.get(i);
      this.button(
          inv,
          i - from,
          module.isEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
          "&f" + module.getDisplayName(),
          List.of(
              "&7ID: &f" + module.getId(),
              "&7State: " + (module.isEnabled() ? "&aEnabled" : "&cDisabled"),
              "",
              "&eClick to change"
          )
      );
    }
    // The arrows are drawn here directly rather than through navigation(), so their labels lack
    // the word "Page".
    if (safePage > 0) {
      this.button(inv, 45, Material.ARROW, "&ePrevious", List.of());
    }
    this.button(inv, 49, Material.BARRIER, "&cBack", List.of());
    if (safePage + 1 < pages) {
      this.button(inv, 53, Material.ARROW, "&eNext", List.of());
    }
    player.openInventory(inv);
  }

  /**
   * Paging and back are handled before the permission check, so any panel user can browse;
   * changing a module needs the modules permission. The slot is mapped back through the same id
   * sort as openModules. The confirmation has no target, so cancelling returns home, and its
   * action key is "module:" followed by the module id.
   */
  private void modulesClick(Player player, AdminPanelHolder holder, int slot) {
    if (slot == 49) {
      this.openHome(player);
      return;
    }
    if (slot == 45) {
      this.openModules(player, holder.page() - 1);
      return;
    }
    if (slot == 53) {
      this.openModules(player, holder.page() + 1);
      return;
    }
    if (slot >= 45 || !this.allowed(player, "nexcore.adminpanel.modules")) {
      return;
    }

    List<NexCoreModule> list = this.modules.getModules().stream()
        .sorted(Comparator.comparing(NexCoreModule::getId)).toList();
    int idx = holder.page() * 45 + slot;
    if (idx >= list.size()) {
      return;
    }
    NexCoreModule module = list.get(idx);
    // The module with id "admin-panel" is refused here, so this panel can't switch itself off.
    if (module.getId().equals("admin-panel")) {
      player.sendMessage("§cThe admin panel cannot disable itself from this GUI.");
      return;
    }
    this.confirm(
        player,
        null,
        "module:" + module.getId(),
        (module.isEnabled() ? "Disable " : "Enable ") + module.getDisplayName() + "?"
    );
  }

  private void openMaintenance(Player player) {
    Inventory inv = this.inventory(AdminPanelView.MAINTENANCE, null, 0, null, 27, "&8Maintenance");
    this.button(inv, 11, Material.LIME_WOOL, "&aEnable",
        List.of("&cRequires confirmation"));
    this.button(inv, 13, Material.PAPER, "&eStatus", List.of("&7Runs /maintenance status"));
    this.button(inv, 15, Material.RED_WOOL, "&cDisable",
        List.of("&cRequires confirmation"));
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    player.openInventory(inv);
  }

  /**
   * Status runs straight away; enable and disable both go through confirmation. The checks for 11
   * and 15 are separate ifs, but a single slot can match only one of them.
   */
  private void maintenanceClick(Player player, int slot) {
    if (slot == 22) {
      this.openHome(player);
      return;
    }
    if (slot == 13) {
      this.dispatchAndClose(player, "maintenance status");
      return;
    }
    if (slot == 11) {
      this.confirm(player, null, "maintenance-on", "Enable maintenance mode?");
    }
    if (slot == 15) {
      this.confirm(player, null, "maintenance-off", "Disable maintenance mode?");
    }
  }

  /**
   * Counts regular files recursively under the plugin data folder's backups directory on a
   * background thread. A missing directory counts as 0, any exception gives -1, shown as
   * "unknown". The path text in the lore is a fixed string and is not derived from the resolved
   * path.
   */
  private void openBackups(Player player) {
    Path path = this.plugin.getDataFolder().toPath().resolve("backups");
    Inventory inv = this.inventory(AdminPanelView.BACKUPS, null, 0, null, 27, "&8Backups");
    this.button(inv, 13, Material.ENDER_CHEST, "&6Backups", List.of(
        "&7Path: &fplugins/NexCore/backups",
        "&7Counting asynchronously..."
    ));
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    player.openInventory(inv);

    CompletableFuture.supplyAsync(() -> {
      // The try-with-resources closes the stream that Files.walk opens.
      try (Stream<Path> stream = Files.exists(path) ? Files.walk(path) : Stream.empty()) {
        return stream.filter(file -> Files.isRegularFile(file)).count();
      } catch (Exception ignored) {
        return -1L;
      }
    }).thenAccept(count -> this.database.onMainThread(() -> {
      if (this.isView(player, inv)) {
        this.button(inv, 13, Material.ENDER_CHEST, "&6Backups", List.of(
            "&7Path: &fplugins/NexCore/backups",
            "&7Files: &f" + (count < 0 ? "unknown" : count)
        ));
      }
    }));
  }

  /**
   * Opens the confirmation screen, storing the action key in the holder's action field and the
   * optional target UUID. The keys handled by confirmClick are "module:<id>", "maintenance-on",
   * "maintenance-off", "eco-reset", "bank-zero", "jail" and "warnings-clear".
   */
  private void confirm(Player player, UUID target, String action, String text) {
    Inventory inv = this.inventory(AdminPanelView.CONFIRM, target, 0, action, 27,
        "&4Confirm Action");
    this.button(inv, 11, Material.LIME_WOOL, "&aConfirm", List.of("&f" + text));
    this.button(inv, 15, Material.RED_WOOL, "&cCancel", List.of());
    player.openInventory(inv);
  }

  /**
   * Cancel returns to the target's player screen when there is one, otherwise home. Confirm closes
   * the inventory before acting, so later messages arrive in chat with no panel open.
   */
  private void confirmClick(Player player, AdminPanelHolder holder, int slot) {
    if (slot == 15) {
      if (holder.target() != null) {
        this.openPlayerByUuid(player, holder.target());
      } else {
        this.openHome(player);
      }
      return;
    }
    if (slot != 11) {
      return;
    }

    String action = holder.action();
    player.closeInventory();

    try {
      // The modules permission is checked again at confirm time. substring(7) strips the
      // seven-character "module:" prefix, e.g. "module:homes" gives "homes". If the module is no
      // longer registered, orElseThrow throws and the catch below reports it.
      if (action.startsWith("module:")) {
        if (!this.allowed(player, "nexcore.adminpanel.modules")) {
          return;
        }
        String id = action.substring(7);
        NexCoreModule module = this.modules.getModule(id).orElseThrow();
        if (module.isEnabled()) {
          this.modules.disableModule(id);
        } else {
          this.modules.enableModule(id);
        }
        player.sendMessage("§aModule state updated: " + id);
        return;
      }

      if (action.equals("maintenance-on")) {
        this.dispatch(player, "maintenance on");
        return;
      }
      if (action.equals("maintenance-off")) {
        this.dispatch(player, "maintenance off");
        return;
      }

      // The remaining actions need the target's current name, taken from the online player or the
      // player table. An error or an empty result, including a null target, skips the action
      // without a message.
      this.resolveName(holder.target()).whenComplete((name, error) ->
          this.database.onMainThread(() -> {
            if (error != null || name.isEmpty()) {
              return;
            }
            String target = name.get();
            switch (action) {
              case "eco-reset" -> this.dispatch(player, "eco reset " + target + " confirm");
              case "bank-zero" -> this.dispatch(player, "bankadmin " + target + " set 0");
              // Jail name and duration are read from the settings at this moment, not from when
              // the confirmation was opened.
              case "jail" -> this.dispatch(
                  player,
                  "jail " + target + " "
                      + this.settings.jailName() + " " + this.settings.jailDuration()
              );
              // The warnings permission is checked again here, so losing it between opening and
              // confirming blocks the clear.
              case "warnings-clear" -> {
                if (!this.allowed(player, "nexcore.adminpanel.warnings")) {
                  return;
                }
                this.database.profiles().clearWarnings(holder.target()).whenComplete((count, e) ->
                    this.database.onMainThread(() -> player.sendMessage(
                        e == null
                            ? "§aCleared " + count + " warning(s)."
                            : "§cCould not clear warnings."
                    ))
                );
              }
              default -> {
              }
            }
          })
      );
    } catch (Exception exception) {
      player.sendMessage("§cAction failed: " + this.safeMessage(exception));
    }
  }

  /**
   * The screen title doubles as the button name with its dark-grey code swapped, e.g. "&8Debug"
   * becomes "&bDebug". Back at 22 is handled by handleClick's default branch.
   */
  private void openSimple(
      Player player,
      AdminPanelView view,
      String title,
      Material material,
      List<String> lore
  ) {
    Inventory inv = this.inventory(view, null, 0, null, 27, title);
    this.button(inv, 13, material, title.replace("&8", "&b"), lore);
    this.button(inv, 22, Material.ARROW, "&cBack", List.of());
    player.openInventory(inv);
  }

  /**
   * Sorting by name ignoring case makes the order the same on every call while the set of online
   * players is unchanged, which slot-to-player mapping depends on.
   */
  private List<? extends Player> onlinePlayers() {
    return Bukkit.getOnlinePlayers().stream()
        .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
        .toList();
  }

  /**
   * Fixed bottom-row positions: previous at 45 (only after the first page), back at 49, next at 53
   * (only when hasNext).
   */
  private void navigation(Inventory inv, int page, boolean hasNext, String backName) {
    if (page > 0) {
      this.button(inv, 45, Material.ARROW, "&ePrevious Page", List.of());
    }
    this.button(inv, 49, Material.BARRIER, backName, List.of());
    if (hasNext) {
      this.button(inv, 53, Material.ARROW, "&eNext Page", List.of());
    }
  }

  /**
   * Only the 45 content slots are cleared; the bottom row keeps its filler and navigation.
   */
  private void clearContent(Inventory inv) {
    for (int i = 0; i < 45; i++) {
      inv.setItem(i, this.item(Material.AIR, " ", List.of()));
    }
  }

  /**
   * Adds "&b" unless the name already starts with a colour code. The skin owner is set only for
   * online players, so offline heads keep the default look.
   */
  private ItemStack playerHead(UUID uuid, String name, List<String> lore) {
    ItemStack head = this.item(Material.PLAYER_HEAD, name.startsWith("&") ? name : "&b" + name, lore);
    if (head.getItemMeta() instanceof SkullMeta meta) {
      Player online = Bukkit.getPlayer(uuid);
      if (online != null) {
        meta.setOwningPlayer(online);
      }
      head.setItemMeta(meta);
    }
    return head;
  }

  /**
   * Offline targets get a grey dye with the colour codes removed from the name and an offline note
   * instead of the click hint.
   */
  private void onlineAction(
      Inventory inv,
      int slot,
      boolean online,
      Material material,
      String name,
      String description
  ) {
    if (online) {
      this.button(inv, slot, material, name, List.of(description, "", "&eClick to execute"));
    } else {
      this.button(inv, slot, Material.GRAY_DYE, "&8" + ChatColor.stripColor(this.color(name)),
          List.of("&8Player is offline"));
    }
  }

  /**
   * Returns whether the target is online and tells the viewer when it is not, so callers can use
   * it directly as a condition.
   */
  private boolean onlineOnly(Player viewer, Player target) {
    if (target != null) {
      return true;
    }
    viewer.sendMessage("§cThis action requires the player to be online.");
    return false;
  }

  /**
   * A null id gives an empty result at once, and an online player's name is returned without a
   * query. Only offline targets cost a database lookup.
   */
  private CompletableFuture<Optional<String>> resolveName(UUID id) {
    if (id == null) {
      return CompletableFuture.completedFuture(Optional.empty());
    }
    Player online = Bukkit.getPlayer(id);
    if (online != null) {
      return CompletableFuture.completedFuture(Optional.of(online.getName()));
    }
    return this.database.players().findByUuid(id).thenApply(result -> result.map(PlayerDto::name));
  }

  /**
   * After the holder's action field, it tries the live online player and then the database player
   * cache, returning null when none of them knows the target. It never waits on a query.
   */
  private String targetName(AdminPanelHolder holder) {
    // Per-player views store the target's name in the holder's action field.
    if (holder.action() != null && !holder.action().isBlank()) {
      return holder.action();
    }
    Player online = holder.target() == null ? null : Bukkit.getPlayer(holder.target());
    if (online != null) {
      return online.getName();
    }
    Optional<PlayerDto> cached = holder.target() == null
        ? Optional.empty()
        : this.database.playerCache().get(holder.target());
    return cached.map(PlayerDto::name).orElse(null);
  }

  /**
   * The holder is created first so it can be passed to createInventory, then linked back to the
   * finished inventory. Every slot starts as filler, and each call produces a new holder that
   * isView can tell apart.
   */
  private Inventory inventory(
      AdminPanelView view,
      UUID target,
      int page,
      String action,
      int size,
      String title
  ) {
    AdminPanelHolder holder = new AdminPanelHolder(view, target, page, action);
    Inventory inv = Bukkit.createInventory(holder, size, this.color(title));
    holder.inventory(inv);
    this.fill(inv);
    return inv;
  }

  /**
   * One filler item is built and placed in every slot, including slots later replaced by buttons.
   */
  private void fill(Inventory inv) {
    ItemStack filler = this.item(Material.BLACK_STAINED_GLASS_PANE, " ", List.of());
    for (int i = 0; i < inv.getSize(); i++) {
      inv.setItem(i, filler);
    }
  }

  /**
   * Slots outside the inventory are ignored rather than thrown on, e.g. slot 28 in a 27-slot
   * screen.
   */
  private void button(Inventory inv, int slot, Material material, String name, List<String> lore) {
    if (slot >= 0 && slot < inv.getSize()) {
      inv.setItem(slot, this.item(material, name, lore));
    }
  }

  /**
   * Display name and each lore line go through color(). If the stack has no meta, it is returned
   * plain.
   */
  private ItemStack item(Material material, String name, List<String> lore) {
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(this.color(name));
      meta.setLore(lore.stream().map(this::color).toList());
      item.setItemMeta(meta);
    }
    return item;
  }

  /**
   * A null value becomes an empty string, so callers can pass null names or lore.
   */
  private String color(String value) {
    return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
  }

  /**
   * On failure the viewer receives the configured "no-permission" message, so callers can simply
   * return.
   */
  private boolean allowed(Player player, String permission) {
    if (player.hasPermission(permission)) {
      return true;
    }
    this.messages.sendPlayer(player, "no-permission");
    return false;
  }

  /**
   * The player is the command sender. The boolean returned by dispatchCommand is not used, so an
   * unknown command gives no feedback here.
   */
  private void dispatch(Player player, String command) {
    Bukkit.dispatchCommand(player, command);
  }

  /**
   * Closes first so the command's own output or screens are not hidden behind the panel.
   */
  private void dispatchAndClose(Player player, String command) {
    player.closeInventory();
    this.dispatch(player, command);
  }

  /**
   * "Unavailable" means no module with that id is registered at all.
   */
  private String state(String id) {
    return this.modules.getModule(id)
        .map(module -> module.isEnabled() ? "Enabled" : "Disabled")
        .orElse("Unavailable");
  }

  /**
   * Compares holders by reference. Because every screen gets a new holder, reopening the same kind
   * of screen counts as a different view and invalidates pending updates for the old one.
   */
  private boolean isView(Player player, Inventory inv) {
    return player.isOnline()
        && player.getOpenInventory().getTopInventory().getHolder() == inv.getHolder();
  }

  /**
   * Falls back to the exception's simple class name when it has no usable message.
   */
  private String safeMessage(Throwable error) {
    String message = error.getMessage();
    return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
  }

  /**
   * Blank strings are treated as missing, the same as null.
   */
  private String value(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value;
  }

  /**
   * Removes trailing zeros and avoids scientific notation, e.g. 1500.00 becomes 1.5E+3 internally
   * and prints as "1500"; null prints as "0".
   */
  private String money(BigDecimal amount) {
    return amount == null ? "0" : amount.stripTrailingZeros().toPlainString();
  }

  /**
   * Zero or negative timestamps are treated as unknown.
   */
  private String formatDate(long millis) {
    return millis <= 0L ? "Unknown" : DATE_TIME.format(Instant.ofEpochMilli(millis));
  }

  /**
   * Breaks the time into whole days, hours and minutes, always showing minutes. For example,
   * 90,061,000 ms is 90,061 s, which gives 1 day, then 3,661 s leave 1 hour, and 61 s leave 1
   * minute: "1d 1h 1m". Anything under a minute prints "0m", and negative input is clamped to
   * zero.
   */
  private String duration(long millis) {
    long seconds = Math.max(0L, millis / 1000L);
    long days = seconds / 86400L;
    long hours = (seconds % 86400L) / 3600L;
    long minutes = (seconds % 3600L) / 60L;
    return (days > 0L ? days + "d " : "")
        + (hours > 0L ? hours + "h " : "")
        + minutes + "m";
  }

  /**
   * Shows online players against the player limit, the loaded world count, and enabled modules
   * against loaded modules.
   */
  private List<String> serverLore() {
    return List.of(
        "&7Online: &f" + Bukkit.getOnlinePlayers().size() + "/&f" + Bukkit.getMaxPlayers(),
        "&7Worlds: &f" + Bukkit.getWorlds().size(),
        "&7Modules: &f" + this.modules.getEnabledModuleCount() + "/&f"
            + this.modules.getLoadedModuleCount()
    );
  }

  /**
   * Reports the current connection state and the configured storage type.
   */
  private List<String> databaseLore() {
    return List.of(
        "&7Connected: " + (this.database.isConnected() ? "&aYes" : "&cNo"),
        "&7Storage: &f" + this.database.getConfiguredStorageType()
    );
  }

  /**
   * Reads the thread count from Thread.activeCount, which counts only the calling thread's thread
   * group.
   */
  private List<String> debugLore() {
    return List.of(
        "&7Bukkit: &f" + Bukkit.getBukkitVersion(),
        "&7Java: &f" + System.getProperty("java.version"),
        "&7Threads: &f" + Thread.activeCount()
    );
  }
}
