/*
 * Deprecated facade: both static methods forward unchanged to the matching SuggestionService
 * methods, and the private constructor prevents instances.
 */
package vrx.nexcore.command.framework;

import java.util.Collection;
import java.util.List;

/** @deprecated Use SuggestionService. */
@Deprecated
public final class CommandSuggestions {
    private CommandSuggestions() {
    }

    public static List<String> filter(Collection<String> values, String prefix) {
        return SuggestionService.filter(values, prefix);
    }

    public static List<String> onlinePlayers(String prefix) {
        return SuggestionService.onlinePlayers(prefix);
    }
}
