/*
 * Registers the time and weather commands with a DynamicCommandRegistry when the module is
 * enabled, and removes them again when it is disabled. The shared commands list holds every
 * registration so that onDisable can undo all of them. /time is registered through a reflective
 * lookup that tries to replace the server's built-in command, and it falls back to a normal
 * registration when that lookup or call fails.
 */
package vrx.nexcore.module.timeweather;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.Plugin;

import vrx.nexcore.command.dynamic.DynamicCommandRegistry;
import vrx.nexcore.module.NexCoreModule;
import vrx.nexcore.service.MessageService;

public final class TimeWeatherModule extends NexCoreModule {
  private final Plugin plugin;
  private final MessageService messages;
  /**
   * Filled during onEnable and emptied during onDisable; it must hold every registration so that
   * none is left behind.
   */
  private final List<DynamicCommandRegistry.RegisteredCommand> commands = new ArrayList<>();

  public TimeWeatherModule(Plugin plugin, MessageService messages) {
    super(plugin, "time-weather", "Time & Weather");
    this.plugin = plugin;
    this.messages = messages;
  }

  @Override
  protected void onEnable() {
    TimeWeatherCommand executor = new TimeWeatherCommand(messages);
    // A fresh registry is created on each enable, and the commands list then holds the only
    // handles to its registrations.
    DynamicCommandRegistry registry = new DynamicCommandRegistry(plugin);

    register(registry, executor, "day", "Set day in a world.", "/day [world]");
    register(registry, executor, "night", "Set night in a world.", "/night [world]");
    // /time uses its own registration path because it shares its name with the server's built-in
    // command.
    commands.add(registerTimeCommand(registry, executor));
    register(registry, executor, "sun", "Set clear weather in a world.", "/sun [world]");
    register(registry, executor, "rain", "Set rain in a world.", "/rain [world]");
    register(registry, executor, "thunder", "Set thunder in a world.", "/thunder [world]");
  }

  @Override
  protected void onDisable() {
    // Iterating over a copy means the loop does not depend on the live list while each command is
    // unregistered.
    for (DynamicCommandRegistry.RegisteredCommand command : List.copyOf(commands)) {
      command.unregister();
    }
    commands.clear();
  }

  // Looks up the replacing registration reflectively and falls back to a plain registration when it is unavailable
  private DynamicCommandRegistry.RegisteredCommand registerTimeCommand(DynamicCommandRegistry registry, TimeWeatherCommand executor) {
    // getMethod finds only public methods, so a registry without a public
    // registerReplacingBukkitDefault with exactly these parameter types ends up in the
    // NoSuchMethodException branch.
    try {
      Method method = DynamicCommandRegistry.class.getMethod(
        "registerReplacingBukkitDefault",
        String.class,
        List.class,
        String.class,
        String.class,
        TabExecutor.class
      );
      Object result = method.invoke(registry, "time", List.of(), "Set world time.", "/time <day|night|noon|midnight|ticks> [world]", executor);
      // A result that is not a RegisteredCommand, such as null, falls through to the plain
      // registration below.
      if (result instanceof DynamicCommandRegistry.RegisteredCommand registered) {
        return registered;
      }
    } catch (NoSuchMethodException ignored) {
      plugin.getLogger().warning("DynamicCommandRegistry does not support replacing Bukkit default commands; /time may only be available through NexCore's fallback command label on this build.");
    } catch (IllegalAccessException | InvocationTargetException exception) {
      plugin.getLogger().warning("Could not replace Bukkit's default /time command safely; using normal dynamic registration instead: " + exception.getMessage());
    }

    // Reached after either caught exception or after an unusable result, with the same name, usage
    // and executor as the replacing attempt.
    return registry.register("time", List.of(), "Set world time.", "/time <day|night|noon|midnight|ticks> [world]", executor);
  }

  private void register(DynamicCommandRegistry registry, TimeWeatherCommand executor, String name, String description, String usage) {
    commands.add(registry.register(name, List.of(), description, usage, executor));
  }
}
