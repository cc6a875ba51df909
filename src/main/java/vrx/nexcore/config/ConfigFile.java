/*
 * Lists each YAML file with three lookup names and a current version number. fileName is the bare
 * file name, while resourcePath and dataPath include the configs or languages folder; in every
 * constant these two paths are equal. fromFileName resolves a constant from any of the three
 * names.
 */
package vrx.nexcore.config;

import java.util.Arrays;

/** All YAML files known to NexCore. */
public enum ConfigFile {
    /**
     * Arguments in order: fileName, resourcePath, dataPath, currentVersion.
     */
    CONFIG("config.yml", "configs/config.yml", "configs/config.yml", 3),
    SETTINGS("settings.yml", "configs/settings.yml", "configs/settings.yml", 2),
    MODULES("modules.yml", "configs/modules.yml", "configs/modules.yml", 3),
    RANKS("ranks.yml", "configs/ranks.yml", "configs/ranks.yml", 4),
    STORAGE("storage.yml", "configs/storage.yml", "configs/storage.yml", 2),
    GUI("gui.yml", "configs/gui.yml", "configs/gui.yml", 2),
    CUSTOM_COMMANDS("custom-commands.yml", "configs/custom-commands.yml", "configs/custom-commands.yml", 2),
    BACKUPS("backups.yml", "configs/backups.yml", "configs/backups.yml", 1),
    MESSAGES_DE("messages_de.yml", "languages/messages_de.yml", "languages/messages_de.yml", 2),
    MESSAGES_EN("messages_en.yml", "languages/messages_en.yml", "languages/messages_en.yml", 2),
    MESSAGES_ES("messages_es.yml", "languages/messages_es.yml", "languages/messages_es.yml", 2),
    MESSAGES_FR("messages_fr.yml", "languages/messages_fr.yml", "languages/messages_fr.yml", 2),
    MESSAGES_IT("messages_it.yml", "languages/messages_it.yml", "languages/messages_it.yml", 2),
    MESSAGES_PT("messages_pt.yml", "languages/messages_pt.yml", "languages/messages_pt.yml", 2),
    MESSAGES_NL("messages_nl.yml", "languages/messages_nl.yml", "languages/messages_nl.yml", 2),
    MESSAGES_PL("messages_pl.yml", "languages/messages_pl.yml", "languages/messages_pl.yml", 2),
    MESSAGES_RU("messages_ru.yml", "languages/messages_ru.yml", "languages/messages_ru.yml", 2),
    MESSAGES_TR("messages_tr.yml", "languages/messages_tr.yml", "languages/messages_tr.yml", 2),
    MESSAGES_JA("messages_ja.yml", "languages/messages_ja.yml", "languages/messages_ja.yml", 2),
    MESSAGES_ZH("messages_zh.yml", "languages/messages_zh.yml", "languages/messages_zh.yml", 2);

    private final String fileName;
    private final String resourcePath;
    private final String dataPath;
    /**
     * Exposed unchanged through currentVersion(); nothing in this enum compares it.
     */
    private final int currentVersion;

    ConfigFile(String fileName, String resourcePath, String dataPath, int currentVersion) {
        this.fileName = fileName;
        this.resourcePath = resourcePath;
        this.dataPath = dataPath;
        this.currentVersion = currentVersion;
    }

    public String fileName() {
        return fileName;
    }

    public String resourcePath() {
        return resourcePath;
    }

    public String dataPath() {
        return dataPath;
    }

    public int currentVersion() {
        return currentVersion;
    }

    /**
     * Backslashes become forward slashes, and each name is compared ignoring case; the first
     * constant in declaration order that matches is returned. For example, configs\Ranks.yml
     * becomes configs/Ranks.yml and matches RANKS by resourcePath, while ranks.yml matches by
     * fileName. An unknown name throws IllegalArgumentException quoting the original input, and a
     * null name throws NullPointerException.
     */
    public static ConfigFile fromFileName(String fileName) {
        String normalized = fileName.replace('\\', '/');
        return Arrays.stream(values())
                .filter(file -> file.fileName.equalsIgnoreCase(normalized)
                        || file.resourcePath.equalsIgnoreCase(normalized)
                        || file.dataPath.equalsIgnoreCase(normalized))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown NexCore configuration file: " + fileName));
    }
}
