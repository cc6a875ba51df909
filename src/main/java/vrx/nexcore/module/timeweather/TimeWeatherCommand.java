/*
 * Handles the day, night, time, sun, rain and thunder commands and their tab completion for Bukkit
 * worlds. Each command first checks a current permission or a legacy one, then checks the argument
 * count and resolves the target world, then changes the world and sends a confirmation through
 * MessageService. Every path that reaches a handler returns true, so a refused or malformed call
 * is answered with a configured message rather than Bukkit's usage text. The nested Weather enum
 * carries the command word that is shown in messages.
 */
package vrx.nexcore.module.timeweather;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import vrx.nexcore.permission.PermissionSupport;
import vrx.nexcore.service.MessageService;

public final class TimeWeatherCommand implements TabExecutor {
  private final MessageService messages;

  public TimeWeatherCommand(MessageService messages) {
    this.messages = messages;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Dispatch uses the registered command name rather than the typed label, so aliases reach the
    // same handler, and an unrecognised name returns false.
    return switch (command.getName().toLowerCase(Locale.ROOT)) {
      // The fixed tick values 1000 and 13000 match the "day" and "night" keywords in parseTime, so
      // /day and /time day give the same result.
      case "day" -> setFixedTime(sender, args, "nexcore.timeweather.time.day", "nexcore.time.day", 1_000L, "day");
      case "night" -> setFixedTime(sender, args, "nexcore.timeweather.time.night", "nexcore.time.night", 13_000L, "night");
      case "time" -> setTime(sender, args);
      case "sun" -> setWeather(sender, args, "nexcore.timeweather.weather.sun", "nexcore.weather.sun", Weather.CLEAR);
      case "rain" -> setWeather(sender, args, "nexcore.timeweather.weather.rain", "nexcore.weather.rain", Weather.RAIN);
      case "thunder" -> setWeather(sender, args, "nexcore.timeweather.weather.thunder", "nexcore.weather.thunder", Weather.THUNDER);
      default -> false;
    };
  }

  private boolean setFixedTime(CommandSender sender, String[] args, String permission, String legacyPermission, long ticks, String value) {
    if (!PermissionSupport.has(sender, permission, legacyPermission)) {
      return deny(sender);
    }
    // These commands accept at most one argument, which is an optional world name.
    if (args.length > 1) {
      messages.send(sender, "time-weather.usage-simple", Map.of("command", value));
      return true;
    }

    // Passing null makes resolveWorld fall back to the sender's own world.
    World world = resolveWorld(sender, args.length == 1 ? args[0] : null);
    if (world == null) {
      return true;
    }

    world.setTime(ticks);
    messages.send(sender, "time-weather.time-set", Map.of("world", world.getName(), "time", value));
    return true;
  }

  private boolean setTime(CommandSender sender, String[] args) {
    if (!PermissionSupport.has(sender, "nexcore.timeweather.time.set", "nexcore.time.set")) {
      return deny(sender);
    }
    // Argument layout is a time value followed by an optional world, so exactly one or two
    // arguments are valid.
    if (args.length < 1 || args.length > 2) {
      messages.send(sender, "time-weather.usage-time");
      return true;
    }

    // The time is parsed before the world is resolved, so a bad time is reported even when the
    // world name is also bad.
    Long ticks = parseTime(args[0]);
    if (ticks == null) {
      messages.send(sender, "time-weather.invalid-time", Map.of("time", args[0]));
      return true;
    }

    World world = resolveWorld(sender, args.length == 2 ? args[1] : null);
    if (world == null) {
      return true;
    }

    world.setTime(ticks);
    // The confirmation repeats the raw argument and not the stored value; for example "30000" is
    // reported as given while the world is set to 6000.
    messages.send(sender, "time-weather.time-set", Map.of("world", world.getName(), "time", args[0]));
    return true;
  }

  private boolean setWeather(CommandSender sender, String[] args, String permission, String legacyPermission, Weather weather) {
    if (!PermissionSupport.has(sender, permission, legacyPermission)) {
      return deny(sender);
    }
    if (args.length > 1) {
      messages.send(sender, "time-weather.usage-simple", Map.of("command", weather.command));
      return true;
    }

    World world = resolveWorld(sender, args.length == 1 ? args[0] : null);
    if (world == null) {
      return true;
    }

    // Both the storm and thundering flags are set in every case, so going from thunder to rain
    // also turns thunder off.
    switch (weather) {
      case CLEAR -> {
        world.setStorm(false);
        world.setThundering(false);
      }
      case RAIN -> {
        world.setStorm(true);
        world.setThundering(false);
      }
      case THUNDER -> {
        world.setStorm(true);
        world.setThundering(true);
      }
    }
    messages.send(sender, "time-weather.weather-set", Map.of("world", world.getName(), "weather", weather.command));
    return true;
  }

  /**
   * A non-blank name is looked up exactly; if no world matches, the sender is told and null is
   * returned, and callers then just return true. Without a usable name, players get their current
   * world, while other senders such as the console get a message and null.
   */
  private World resolveWorld(CommandSender sender, String name) {
    if (name != null && !name.isBlank()) {
      World world = Bukkit.getWorld(name);
      if (world == null) {
        messages.send(sender, "time-weather.invalid-world", Map.of("world", name));
      }
      return world;
    }
    if (sender instanceof Player player) {
      return player.getWorld();
    }
    messages.send(sender, "time-weather.console-world-required");
    return null;
  }

  private boolean deny(CommandSender sender) {
    messages.send(sender, "no-permission");
    return true;
  }

  /**
   * Keywords match without regard to case; any other input must parse as a long and is wrapped
   * into 0 to 23999 with floorMod, so 30000 becomes 6000 and -1000 becomes 23000. Input that is
   * not a number gives null.
   */
  private static Long parseTime(String raw) {
    return switch (raw.toLowerCase(Locale.ROOT)) {
      case "day" -> 1_000L;
      case "noon" -> 6_000L;
      case "night" -> 13_000L;
      case "midnight" -> 18_000L;
      default -> {
        try {
          long value = Long.parseLong(raw);
          yield Math.floorMod(value, 24_000L);
        } catch (NumberFormatException ignored) {
          yield null;
        }
      }
    };
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    // /time completes a keyword first and then a world, while the other five commands complete
    // only a world in their first argument.
    String name = command.getName().toLowerCase(Locale.ROOT);
    if (name.equals("time")) {
      if (args.length == 1) {
        return filter(List.of("day", "night", "noon", "midnight"), args[0]);
      }
      if (args.length == 2) {
        return worlds(args[1]);
      }
      return List.of();
    }
    if (args.length == 1) {
      return worlds(args[0]);
    }
    return List.of();
  }

  private static List<String> worlds(String prefix) {
    // Matching ignores case, but the world's own name is returned, so "WOR" can complete to
    // "World".
    String lower = prefix.toLowerCase(Locale.ROOT);
    List<String> out = new ArrayList<>();
    for (World world : Bukkit.getWorlds()) {
      if (world.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
        out.add(world.getName());
      }
    }
    return out;
  }

  private static List<String> filter(List<String> values, String prefix) {
    String lower = prefix.toLowerCase(Locale.ROOT);
    List<String> out = new ArrayList<>();
    for (String value : values) {
      // The prefix is lowercased but the values are not, so this is case-insensitive only because
      // the keyword list passed in is all lowercase.
      if (value.startsWith(lower)) {
        out.add(value);
      }
    }
    return out;
  }

  private enum Weather {
    CLEAR("sun"),
    RAIN("rain"),
    THUNDER("thunder");

    private final String command;

    Weather(String command) {
      this.command = command;
    }
  }
}
