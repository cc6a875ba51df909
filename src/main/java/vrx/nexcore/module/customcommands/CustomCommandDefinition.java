package vrx.nexcore.module.customcommands;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** A custom command as custom-commands.yml defines it. */
public record CustomCommandDefinition(String name, List<String> aliases, String permission, Duration cooldown, String usage,
                                      int minArgs, int maxArgs, boolean playerOnly, boolean consoleAllowed,
                                      Map<Integer, List<String>> tabCompletion, List<CustomAction> actions) {
    /** Whether the command takes this many arguments. */
    public boolean acceptsArguments(int count) {
        return count >= minArgs && count <= maxArgs;
    }
}
