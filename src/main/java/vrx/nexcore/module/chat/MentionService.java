/*
 * Picks out online players whose names appear as whole words in a chat message, then plays the
 * configured mention sound to each of them. Both findMentions and playMentionSounds read the
 * volatile settings field, which reload swaps in place. A caller passes the list from findMentions
 * to playMentionSounds. Both methods stop early when mentions are turned off.
 */
package vrx.nexcore.module.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Finds online players named in a chat message and plays the mention sound to them. */
public final class MentionService {
    private final JavaPlugin plugin;
    /**
     * Volatile so that a settings object set by reload on one thread is seen by chat handling on
     * another without locking.
     */
    private volatile ChatSettings settings;

    public MentionService(JavaPlugin plugin, ChatSettings settings) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public void reload(ChatSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    /** Online players named as a whole word (optionally with a leading @), case-insensitive, each once. */
    public List<Player> findMentions(String raw) {
        if (!settings.mentions() || raw == null || raw.isBlank()) return List.of();
        Set<String> words = new HashSet<>();
        // The message is split on runs of anything other than lowercase letters, digits,
        // underscore and @, after lowercasing; for example "Hey @Steve, hi!" yields "hey",
        // "@steve" and "hi".
        for (String word : raw.toLowerCase(Locale.ROOT).split("[^a-z0-9_@]+")) {
            // Only one leading @ is dropped, so "@@steve" stays "@steve" and matches no one; the
            // set removes repeats.
            words.add(word.startsWith("@") ? word.substring(1) : word);
        }
        List<Player> mentioned = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Each online player is tested once, so a name written several times still adds that
            // player only once.
            if (words.contains(player.getName().toLowerCase(Locale.ROOT))) mentioned.add(player);
        }
        return mentioned;
    }

    public void playMentionSounds(List<Player> players) {
        // The settings are read once into a local so every player in the loop gets the same sound,
        // even if reload runs meanwhile.
        ChatSettings current = settings;
        if (!current.mentions() || current.mentionSound() == null) return;
        for (Player player : players) {
            player.playSound(player.getLocation(), current.mentionSound(), current.mentionVolume(), current.mentionPitch());
        }
    }
}
