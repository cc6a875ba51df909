/*
 * Sends a title to the player only when what should be shown changes. A new source gets a full
 * fade-in, changed text from the same source is resent with no fade-in, and identical content is
 * not resent. Clearing resets the player's title only when this manager had sent one.
 */
package vrx.nexcore.module.presentation;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

final class TitleManager {
  private final Map<UUID, State> states = new HashMap<>();

  void render(Player player, ActivePresentation active, String title, String subtitle) {
    UUID id = player.getUniqueId();
    if (active == null || title.isEmpty() && subtitle.isEmpty()) {
      State old = states.remove(id);
      if (old != null) {
        player.resetTitle();
      }
      return;
    }
    String source = active.source();
    // The NUL separator keeps the pairs ("ab", "c") and ("a", "bc") from comparing as equal.
    String content = title + '\0' + subtitle;
    State old = states.get(id);
    PresentationDefinition def = active.definition();
    if (old == null || !old.source.equals(source)) {
      player.sendTitle(title, subtitle, def.fadeInTicks(), def.stayTicks(), def.fadeOutTicks());
      states.put(id, new State(source, content));
    } else if (!old.content.equals(content)) {
      player.sendTitle(title, subtitle, 0, def.stayTicks(), def.fadeOutTicks());
      states.put(id, new State(source, content));
    }
  }

  void clear(Player player) {
    if (states.remove(player.getUniqueId()) != null) {
      player.resetTitle();
    }
  }

  void clearAll(Iterable<? extends Player> players) {
    for (Player player : players) {
      clear(player);
    }
  }

  private record State(String source, String content) {
  }
}
