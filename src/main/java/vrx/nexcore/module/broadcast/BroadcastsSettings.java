/*
 * Reads the broadcasts section of the modules config into one immutable settings record, including
 * the ordered list of scheduled announcements. load goes through each key under
 * autobroadcast.messages and turns its entries into BroadcastPayload values. It then reads the
 * global autobroadcast, network, output and join-message options. An unknown sound name or mode
 * value stops loading with an exception; it is not skipped.
 */
package vrx.nexcore.module.broadcast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.platform.SoundCompat;

public record BroadcastsSettings(boolean autoEnabled, Duration interval, Mode mode, boolean networkEnabled, String serverId,
        boolean scheduledBroadcaster, Duration networkPollInterval, String chatFormat, int titleFadeInTicks,
        int titleStayTicks, int titleFadeOutTicks, boolean joinMessageEnabled, Duration joinMessageDelay,
        String joinMessageKey, List<BroadcastPayload> scheduled) {

    public enum Mode { SEQUENTIAL, RANDOM }

    /**
     * Keys are sorted as plain strings, so keys 1, 2 and 10 come out in the order 1, 10, 2. A
     * message with no type, world or duration falls back to chat, every world (*) and 5000 ms.
     */
    public static BroadcastsSettings load(ConfigService configs) {
        ConfigView view = configs.view(ConfigFile.MODULES);
        String root = "modules.broadcasts.";
        List<String> keys = new ArrayList<>(view.getSectionKeys(root + "autobroadcast.messages"));
        keys.sort(Comparator.naturalOrder());
        List<BroadcastPayload> scheduled = new ArrayList<>();
        for (String key : keys) {
            String path = root + "autobroadcast.messages." + key + ".";
            String candidateMessage = view.getString(path + "message", "");
            // An entry named welcome, in any case, that still holds this exact default text is
            // left out of the schedule.
            if (key.equalsIgnoreCase("welcome") && candidateMessage.equalsIgnoreCase("&bWelcome to the server, {player}!")) continue;
            BroadcastOutput output = BroadcastOutput.parse(view.getString(path + "type", "chat"));
            String subtitle = view.getString(path + "subtitle", ""); String world = view.getString(path + "world", "*");
            boolean network = view.getBoolean(path + "network", false); String sound = view.getString(path + "sound", "").trim();
            // A blank sound means no sound; a non-blank one that SoundCompat cannot resolve aborts
            // the whole load.
            if (!sound.isEmpty() && vrx.nexcore.platform.SoundCompat.resolve(sound) == null) throw new IllegalArgumentException("Unknown sound");
            long duration = view.contains(path + "duration") ? view.getDuration(path + "duration").toMillis() : 5000L;
            scheduled.add(new BroadcastPayload(output, candidateMessage, subtitle, world, sound, duration, network));
        }
        // Mode is upper-cased before valueOf, so sequential or Random are accepted, but any other
        // word throws IllegalArgumentException. The payload list is copied into an unmodifiable
        // list.
        return new BroadcastsSettings(view.getBoolean(root + "autobroadcast.enabled", false), view.getDuration(root + "autobroadcast.interval"),
                Mode.valueOf(view.getString(root + "autobroadcast.mode", "sequential").trim().toUpperCase(Locale.ROOT)),
                view.getBoolean(root + "network.enabled", false), view.getString(root + "network.server-id", "local"),
                view.getBoolean(root + "network.scheduled-broadcaster", false), view.getDuration(root + "network.poll-interval"),
                view.getString(root + "output.chat-format", "&8[&bAnnouncement&8] &f{message}"),
                view.getInt(root + "output.title.fade-in", 0, 200), view.getInt(root + "output.title.stay", 1, 1200),
                view.getInt(root + "output.title.fade-out", 0, 200), view.getBoolean(root + "join-message.enabled", true),
                view.getDuration(root + "join-message.delay"), view.getString(root + "join-message.message-key", "broadcasts.join-welcome"),
                List.copyOf(scheduled));
    }
}
