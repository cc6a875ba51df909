/*
 * Describes one subcommand for CommandRouter: an optional permission, whether only players may run
 * it, and the handlers for execution and tab completion.
 */
package vrx.nexcore.command.framework;

import java.util.List;

/** Routed behaviour for a subcommand. */
public record CommandRoute(String permission, boolean playerOnly, Executor executor, Completer completer) {
    /**
     * The default completer offers no suggestions.
     */
    public CommandRoute(String permission, boolean playerOnly, Executor executor) {
        this(permission, playerOnly, executor, context -> List.of());
    }

    @FunctionalInterface
    public interface Executor {
        boolean execute(CommandContext context);
    }

    @FunctionalInterface
    public interface Completer {
        List<String> complete(CommandContext context);
    }
}
