/*
 * Immutable snapshot of the chat options under "modules.chat." in the modules config file.
 * `ChatModule` loads it on enable and again on reload, then hands it to the services that read it.
 */
package vrx.nexcore.module.chat;

import java.time.Duration;
import java.util.List;

import org.bukkit.Sound;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;

public record ChatSettings(
        String chatFormat,
        String privateMessageFormatSender,
        String privateMessageFormatReceiver,
        String staffChatFormat,
        boolean colors,
        boolean formatting,
        boolean mentions,
        Sound mentionSound,
        float mentionVolume,
        float mentionPitch,
        Duration defaultSlowChat,
        boolean channelsEnabled,
        List<String> channels
) {

    /**
     * Strings and booleans get inline defaults. The sound, delay and channel list are read without
     * one, so their fallback comes from `ConfigView`. Volume and pitch are read as doubles and
     * narrowed to float.
     */
    public static ChatSettings load(ConfigService configService) {
        ConfigView view = configService.view(ConfigFile.MODULES);
        String path = "modules.chat.";
        return new ChatSettings(
                view.getString(path + "format", "&7{player}&8: &f{message}"),
                view.getString(path + "private-message.sender-format", "&8[&7me &8→ &7{receiver}&8] &f{message}"),
                view.getString(path + "private-message.receiver-format", "&8[&7{sender} &8→ &7me&8] &f{message}"),
                view.getString(path + "staff-chat.format", "&8[&cStaff&8] &7{player}&8: &f{message}"),
                view.getBoolean(path + "colors", true),
                view.getBoolean(path + "formatting", true),
                view.getBoolean(path + "mentions.enabled", true),
                view.getSound(path + "mentions.sound"),
                (float) view.getDouble(path + "mentions.volume", 0.0D, 10.0D),
                (float) view.getDouble(path + "mentions.pitch", 0.5D, 2.0D),
                view.getDuration(path + "slow-chat.default-delay"),
                view.getBoolean(path + "channels.enabled", false),
                view.getStringList(path + "channels.available")
        );
    }
}
