/*
 * Keeps a per-player list of timed presentations and, on every tick, picks one winner for each
 * channel (title, action bar, boss bar) and passes its rendered text to the three channel
 * managers. Entries come in through trigger, which looks up a configured definition, checks its
 * condition, and then either activates it at once or schedules a delayed re-check. They also come
 * in through the showTitle, showActionBar and showBossBar API methods, which build a one-off
 * definition. tick must be called every tickPeriodTicks() ticks and expires entries by wall-clock
 * time. The running flag, delayedTasks and hudDisabled are shared between scheduled callbacks and
 * reload/shutdown, and every collection is an unsynchronized HashMap or HashSet.
 */
package vrx.nexcore.module.presentation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

import vrx.nexcore.api.PresentationHudProvider;
import vrx.nexcore.module.display.PlaceholderBridge;
import vrx.nexcore.placeholder.PlaceholderManager;

public final class PresentationService implements PresentationHudProvider {
  private final Plugin plugin;
  private final PlaceholderManager placeholders;
  private final PlaceholderBridge bridge;
  private final TitleManager titles = new TitleManager();
  private final ActionBarManager actionBars = new ActionBarManager();
  private final BossBarManager bossBars = new BossBarManager();
  /**
   * Live presentations per player, in no particular order. Entries leave this list when tick sees
   * them expire, or through remove, reload or shutdown; tick drops a list from the map once it is
   * empty.
   */
  private final Map<UUID, List<ActivePresentation>> active = new HashMap<>();
  private PresentationSettings settings;
  /**
   * Set to false by shutdown and back to true by reload. It gates tick, delayed trigger callbacks
   * and scheduleNextTick.
   */
  private boolean running = true;
  /**
   * Pending one-shot tasks, so that reload and shutdown can cancel them. Each task removes itself
   * from this set when it fires.
   */
  private final Set<BukkitTask> delayedTasks = new HashSet<>();
  /**
   * Players who switched the HUD off through toggleHud. Only trigger checks this set; the show*
   * API methods do not.
   */
  private final Set<UUID> hudDisabled = new HashSet<>();

  public PresentationService(Plugin plugin, PlaceholderManager placeholders,
      PresentationSettings settings) {
    this.plugin = plugin;
    this.placeholders = placeholders;
    this.settings = settings;
    this.bridge = new PlaceholderBridge(plugin, placeholders, settings.placeholderCache());
  }

  /**
   * Converts the configured interval to server ticks at 50 ms each, with a minimum of 1. For
   * example, 120 ms gives round(2.4) = 2 ticks, and 10 ms is raised to 50 ms, giving 1 tick.
   */
  public long tickPeriodTicks() {
    long milliseconds = Math.max(50L, settings.tickInterval().toMillis());
    return Math.max(1L, Math.round(milliseconds / 50.0D));
  }

  /**
   * Setting running back to true lets a reload revive the service after shutdown. Active entries,
   * displays and HUD toggles are all forgotten.
   */
  public void reload(PresentationSettings settings) {
    running = true;
    this.settings = settings;
    bridge.reload(settings.placeholderCache());
    // Pending delayed triggers still hold definitions from the old settings, so they are cancelled
    // before the new settings take over.
    cancelDelayedTasks();
    active.clear();
    titles.clearAll(Bukkit.getOnlinePlayers());
    actionBars.clearAll(Bukkit.getOnlinePlayers());
    bossBars.clearAll();
    hudDisabled.clear();
  }

  public void trigger(Player player, String eventId) {
    trigger(player, eventId, Map.of());
  }

  public void trigger(Player player, String eventId, Map<String, String> extra) {
    if (hudDisabled.contains(player.getUniqueId())) {
      return;
    }
    // Ids are lowercased to match the lowercased keys that PresentationSettings.load stores, so
    // "Join" and "join" find the same event.
    final PresentationDefinition definition =
        settings.definitions().get(eventId.toLowerCase(Locale.ROOT));
    if (definition == null || !definition.enabled()) {
      return;
    }
    // The condition is checked here and checked again when a delayed activation fires, because the
    // player's state may change during the delay.
    if (!definition.condition().matches(player, settings.serverId(), settings.staffPermission(),
        placeholders)) {
      return;
    }
    // A negative delay is treated as no delay.
    long delayMillis = Math.max(0L, definition.delay().toMillis());
    if (delayMillis == 0L) {
      activate(player, definition, extra);
      return;
    }
    // The delay is rounded to ticks with a minimum of 1. For example, 20 ms gives round(0.4) = 0,
    // which is raised to 1 tick; 1500 ms gives 30 ticks.
    long delayTicks = Math.max(1L, Math.round(delayMillis / 50.0D));
    // The callback needs its own task to remove itself from delayedTasks, but that task only
    // exists once runTaskLater returns. The one-slot array is filled right after scheduling, which
    // happens before the callback can run at least one tick later.
    final BukkitTask[] holder = new BukkitTask[1];
    final BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (holder[0] != null) {
        delayedTasks.remove(holder[0]);
      }
      // The player may have left, or the service may have shut down, while the delay was pending.
      if (!running || !player.isOnline()) {
        return;
      }
      if (definition.condition().matches(player, settings.serverId(), settings.staffPermission(),
          placeholders)) {
        activate(player, definition, extra);
      }
    }, delayTicks);
    holder[0] = task;
    delayedTasks.add(task);
  }

  /**
   * Builds the live entry. Its source is "id:startMillis", and it ends after the definition's
   * duration, with a minimum of 50 ms. The extra keys title, subtitle, actionbar and bossbar
   * override the definition's text when they are non-empty. The whole extra map is kept for {key}
   * substitution in render. The sound plays once here, not on every tick.
   */
  private void activate(Player player, PresentationDefinition definition,
      Map<String, String> extra) {
    long startedAt = System.currentTimeMillis();
    long durationMillis = Math.max(50L, definition.duration().toMillis());
    // The start time in the source makes each activation distinct, so TitleManager treats a
    // re-trigger of the same event as new and fades it in again.
    ActivePresentation presentation = new ActivePresentation(definition.id() + ':' + startedAt,
        definition, startedAt, startedAt + durationMillis, extra.getOrDefault("title", ""),
        extra.getOrDefault("subtitle", ""), extra.getOrDefault("actionbar", ""),
        extra.getOrDefault("bossbar", ""), Map.copyOf(extra));
    active.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayList<>()).add(presentation);
    PresentationDefinition.SoundSpec sound = definition.sound();
    if (sound.enabled()) {
      player.playSound(player.getLocation(), sound.sound(), sound.volume(), sound.pitch());
    }
  }

  /**
   * For each online player, this expires old entries, chooses a winner per channel and renders it.
   * Players with nothing active still get null renders so that the managers can clear whatever
   * they showed last.
   */
  public void tick() {
    if (!running) {
      return;
    }
    long now = System.currentTimeMillis();
    for (Player player : Bukkit.getOnlinePlayers()) {
      List<ActivePresentation> list = active.get(player.getUniqueId());
      if (list == null || list.isEmpty()) {
        titles.render(player, null, "", "");
        actionBars.render(player, null, "", now);
        bossBars.render(player, null, "", now);
        continue;
      }
      // Expiry is inclusive. An entry started at 1000 with a 3000 ms duration has endsAt 4000 and
      // is removed on the first tick at or after 4000. Only online players are visited, so entries
      // of offline players stay until remove is called.
      list.removeIf(item -> item.endsAt() <= now);
      if (list.isEmpty()) {
        active.remove(player.getUniqueId());
        titles.render(player, null, "", "");
        actionBars.render(player, null, "", now);
        bossBars.render(player, null, "", now);
        continue;
      }
      // Each channel is chosen independently, so one presentation's title can show alongside
      // another presentation's action bar.
      ActivePresentation title = highest(list, Channel.TITLE);
      ActivePresentation actionBar = highest(list, Channel.ACTIONBAR);
      ActivePresentation bossBar = highest(list, Channel.BOSSBAR);
      titles.render(player, title, render(player, title, titleText(title), now),
          render(player, title, subtitleText(title), now));
      actionBars.render(player, actionBar, render(player, actionBar, actionText(actionBar), now),
          now);
      bossBars.render(player, bossBar, render(player, bossBar, bossText(bossBar), now), now);
    }
  }

  /**
   * Also used by toggleHud. This does not cancel the player's pending delayed triggers; those
   * callbacks check isOnline, and trigger checks hudDisabled only when it is called, not when the
   * delay ends.
   */
  public void remove(Player player) {
    active.remove(player.getUniqueId());
    bridge.invalidate(player.getUniqueId());
    titles.clear(player);
    actionBars.clear(player);
    bossBars.clear(player);
  }

  public void shutdown() {
    running = false;
    cancelDelayedTasks();
    active.clear();
    bridge.clear();
    titles.clearAll(Bukkit.getOnlinePlayers());
    actionBars.clearAll(Bukkit.getOnlinePlayers());
    bossBars.clearAll();
  }

  private void cancelDelayedTasks() {
    // Iterates over a snapshot, then empties the set. Cancelled tasks never run their callbacks,
    // so they never remove themselves.
    for (BukkitTask task : new ArrayList<>(delayedTasks)) {
      if (!task.isCancelled()) {
        task.cancel();
      }
    }
    delayedTasks.clear();
  }

  @Override
  public void showTitle(Player player, String title, String subtitle, int priority,
      Duration duration) {
    // API entries skip definition lookup, conditions and hudDisabled; the fixed id is made
    // distinct per call by the time suffix added in activateCustom.
    activateCustom(player, "api-title", title, subtitle, "", "", priority, duration);
  }

  @Override
  public void showActionBar(Player player, String message, int priority, Duration duration) {
    activateCustom(player, "api-actionbar", "", "", message, "", priority, duration);
  }

  @Override
  public void showBossBar(Player player, String message, int priority, Duration duration) {
    activateCustom(player, "api-bossbar", "", "", "", message, priority, duration);
  }

  @Override
  public void handleServerSwitch(Player player, String fromServer) {
    // Map.of rejects null values, so a missing origin becomes an empty {from_server} value.
    trigger(player, "server-switch",
        Map.of("from_server", fromServer == null ? "" : fromServer));
  }

  public boolean returningJoinAsServerSwitch() {
    return settings.returningJoinAsServerSwitch();
  }

  public List<String> eventIds() {
    return settings.definitions().keySet().stream().sorted().toList();
  }

  public boolean hasEvent(String id) {
    return id != null && settings.definitions().containsKey(id.toLowerCase(Locale.ROOT));
  }

  /**
   * Returns the new state, where true means enabled. Disabling clears what is showing now.
   * Re-enabling only lets later triggers through again.
   */
  public boolean toggleHud(Player player) {
    UUID id = player.getUniqueId();
    if (hudDisabled.add(id)) {
      remove(player);
      return false;
    }
    hudDisabled.remove(id);
    return true;
  }

  /**
   * Runs the action one tick later unless the service has stopped. It is tracked in delayedTasks
   * like delayed triggers, so reload and shutdown cancel it.
   */
  void scheduleNextTick(Runnable action) {
    if (!running || action == null) {
      return;
    }
    final BukkitTask[] holder = new BukkitTask[1];
    final BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
      if (holder[0] != null) {
        delayedTasks.remove(holder[0]);
      }
      if (running) {
        action.run();
      }
    }, 1L);
    holder[0] = task;
    delayedTasks.add(task);
  }

  private void activateCustom(Player player, String id, String title, String subtitle,
      String actionBar, String bossBar, int priority, Duration duration) {
    // A throwaway definition with no delay, a 3 s default duration, title times of 0/40/10 ticks,
    // a blue solid boss bar that is enabled only when a message is given, no sound and no
    // countdown. Its condition is never evaluated, because this path does not call matches.
    PresentationDefinition base = new PresentationDefinition(id, true, priority, Duration.ZERO,
        duration == null ? Duration.ofSeconds(3L) : duration, "", "", 0, 40, 10, "",
        new PresentationDefinition.BossBarSpec(!bossBar.isEmpty(), "", BarColor.BLUE,
            BarStyle.SOLID),
        new PresentationDefinition.SoundSpec(false, Sound.BLOCK_NOTE_BLOCK_PLING, 1f,
            1f),
        false, "{seconds}s",
        new PresentationCondition(List.of(), List.of(), List.of(), List.of(),
            PresentationCondition.AfkMode.ANY, PresentationCondition.StaffMode.ANY));
    long now = System.currentTimeMillis();
    long end = now + Math.max(50L, base.duration().toMillis());
    active.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayList<>())
        .add(new ActivePresentation(id + ':' + now, base, now, end, title, subtitle, actionBar,
            bossBar, Map.of()));
  }

  private enum Channel {
    TITLE, ACTIONBAR, BOSSBAR
  }

  /**
   * Keeps only entries that have text for the channel, taken from either the override or the
   * definition; the boss bar channel also needs the bar to be enabled. It then takes the highest
   * priority(), with ties going to the later startedAt. Of two priority-5 entries started at 1000
   * and 2000, the one started at 2000 wins. Returns null if no entry qualifies.
   */
  private ActivePresentation highest(List<ActivePresentation> list, Channel channel) {
    return list.stream().filter(item -> switch (channel) {
      case TITLE -> !titleText(item).isEmpty() || !subtitleText(item).isEmpty();
      case ACTIONBAR -> !actionText(item).isEmpty();
      case BOSSBAR -> item.definition().bossBar().enabled() && !bossText(item).isEmpty();
    }).max(Comparator.comparingInt(ActivePresentation::priority)
        .thenComparingLong(ActivePresentation::startedAt)).orElse(null);
  }

  /**
   * Substitution order matters: animations come first, then {countdown}, then the extras, then
   * {player}, {world} and {server}, then the placeholder bridge, and finally '&' colour codes. An
   * extra value containing {anim:x} is therefore left as is, while one containing {player} is
   * still expanded.
   */
  private String render(Player player, ActivePresentation active, String template, long now) {
    if (active == null || template == null || template.isEmpty()) {
      return "";
    }
    String output = template;
    for (Map.Entry<String, PresentationAnimation> entry : settings.animations().entrySet()) {
      // Animation keys are stored lowercased, so templates must write the id in lowercase.
      output = output.replace("{anim:" + entry.getKey() + '}', entry.getValue().frame(now));
    }
    PresentationDefinition definition = active.definition();
    long remaining = active.remaining(now);
    if (definition.countdown()) {
      // Rounds up to whole seconds. For example, 2001 ms shows as 3 and 0 ms as 0.
      long seconds = Math.max(0L, (remaining + 999L) / 1000L);
      String formatted =
          definition.countdownFormat().replace("{seconds}", Long.toString(seconds)).replace(
              "{time}", formatDuration(remaining));
      output = output.replace("{countdown}", formatted);
    } else {
      // The token is removed when countdown is off, so it never shows up literally.
      output = output.replace("{countdown}", "");
    }
    for (Map.Entry<String, String> entry : active.extras().entrySet()) {
      output = output.replace('{' + entry.getKey() + '}', entry.getValue());
    }
    output = output.replace("{player}", player.getName()).replace("{world}", player.getWorld()
        .getName()).replace("{server}", settings.serverId());
    output = bridge.apply(player, output);
    return ChatColor.translateAlternateColorCodes('&', output);
  }

  /**
   * Rounds up like the {seconds} value. For example, 61500 ms becomes 62 s, giving "1m 2s", while
   * 45000 ms gives "45s".
   */
  private static String formatDuration(long millis) {
    long seconds = Math.max(0L, (millis + 999L) / 1000L);
    long minutes = seconds / 60L;
    long rest = seconds % 60L;
    return minutes > 0L ? minutes + "m " + rest + "s" : rest + "s";
  }

  /**
   * A non-empty override from the trigger extras or the API call takes precedence over the
   * definition's text; the same rule applies to the three helpers below.
   */
  private static String titleText(ActivePresentation active) {
    return active == null ? "" : active.overrideTitle().isEmpty() ? active.definition().title()
        : active.overrideTitle();
  }

  private static String subtitleText(ActivePresentation active) {
    return active == null ? "" : active.overrideSubtitle().isEmpty()
        ? active.definition().subtitle() : active.overrideSubtitle();
  }

  private static String actionText(ActivePresentation active) {
    return active == null ? "" : active.overrideActionBar().isEmpty()
        ? active.definition().actionBar() : active.overrideActionBar();
  }

  private static String bossText(ActivePresentation active) {
    return active == null ? "" : active.overrideBossBar().isEmpty()
        ? active.definition().bossBar().text() : active.overrideBossBar();
  }
}
