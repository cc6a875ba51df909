/*
 * Turns message keys into translated, formatted text and sends it to players, the console or
 * everyone online. Each send first picks a language: an explicit player override, then the client
 * locale when per-player detection is on, else the configured default. getRawText then finds the
 * text through a fallback chain, placeholders are filled in, and the result is either passed to
 * the design renderer or combined with the prefix before chat or console formatting. reload reads
 * the language, detection flag, prefix and design settings from the main config, and the
 * constructor calls it before any send. Overrides and already-reported missing keys live in
 * concurrent collections shared by all callers.
 */
package vrx.nexcore.service;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.service.message.MessageComponent;
import vrx.nexcore.service.message.MessageDesign;
import vrx.nexcore.service.message.MessageStyle;
import vrx.nexcore.service.message.SpigotLegacyTextFormatter;
import vrx.nexcore.service.message.TextFormatter;

/**
 * Centralized translation access for NexCore-powered plugins.
 *
 * <p>{@code config.yml} controls the global default language, optional per-player
 * language detection, the global prefix and the visual message design. Missing
 * translations fall back to the default language, then to English, and finally
 * to the key itself.</p>
 */
public final class MessageService {

    public static final String ENGLISH = "en";
    public static final String GERMAN = "de";

    /**
     * Languages accepted by setPlayerLanguage and by client-locale detection; fileForLanguage
     * gives each one except English its own message file.
     */
    private static final Set<String> SUPPORTED_LANGUAGES = Set.of(
            ENGLISH, GERMAN, "es", "fr", "it", "pt", "nl", "pl", "ru", "tr", "ja", "zh"
    );

    private final ConfigService configService;
    private final Logger logger;
    private final TextFormatter formatter;
    private final MessageDesign design;
    /**
     * Explicit choices keyed by player UUID; they win over locale detection even when
     * language-per-player is off, and any entry makes broadcast resolve the text per player.
     */
    private final Map<UUID, String> playerLanguageOverrides = new ConcurrentHashMap<>();
    /**
     * Holds "language:key" markers; a warning is written only when a marker is first added, and
     * reload never clears the set, so each pair is reported at most once while this service lives.
     */
    private final Set<String> loggedMissingKeys = ConcurrentHashMap.newKeySet();

    /**
     * These fields are volatile so other threads see the values written by reload without locking.
     */
    private volatile String defaultLanguage = ENGLISH;
    private volatile boolean perPlayerLanguage;
    private volatile String prefix = "";

    public MessageService(ConfigService configService, Logger logger) {
        this(configService, logger, new SpigotLegacyTextFormatter());
    }

    public MessageService(ConfigService configService, Logger logger, TextFormatter formatter) {
        this.configService = Objects.requireNonNull(configService, "configService");
        this.logger = Objects.requireNonNull(logger, "logger");
        this.formatter = Objects.requireNonNull(formatter, "formatter");
        this.design = new MessageDesign(configService.view(ConfigFile.CONFIG));
        // Must run after design is assigned, because reload also calls design.reload.
        reload();
    }

    public void reload() {
        ConfigView config = configService.view(ConfigFile.CONFIG);
        // normalizeLanguage reduces "de_DE" to "de"; the result is not checked against
        // SUPPORTED_LANGUAGES, and an unlisted code reads the English file in findRaw.
        defaultLanguage = normalizeLanguage(config.getString("language", ENGLISH));
        perPlayerLanguage = config.getBoolean("language-per-player", false);
        prefix = config.getString("prefix", "");
        design.reload(config);
    }

    // ----------------------------------------------------------------------
    // Player and sender messages
    // ----------------------------------------------------------------------

    public void send(CommandSender sender, String key) {
        send(sender, key, Collections.emptyMap());
    }

    public void send(CommandSender sender, String key, Map<String, ?> placeholders) {
        Objects.requireNonNull(sender, "sender");
        // Players take the per-player language path; any other sender gets default-language text
        // in console formatting.
        if (sender instanceof Player player) {
            sendPlayer(player, key, placeholders);
            return;
        }
        sender.sendMessage(formatter.formatForConsole(resolveDesigned(defaultLanguage, key, placeholders)));
    }

    public void sendPlayer(Player player, String key) {
        sendPlayer(player, key, Collections.emptyMap());
    }

    public void sendPlayer(Player player, String key, Map<String, ?> placeholders) {
        Objects.requireNonNull(player, "player");
        player.sendMessage(getDesignedText(player, key, placeholders));
    }

    public void sendConsole(String key) {
        sendConsole(key, Collections.emptyMap());
    }

    public void sendConsole(String key, Map<String, ?> placeholders) {
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        console.sendMessage(formatter.formatForConsole(resolveDesigned(defaultLanguage, key, placeholders)));
    }

    /**
     * Sends one translated chat broadcast to every online player.
     */
    public void broadcast(String key) {
        broadcast(key, Collections.emptyMap());
    }

    /**
     * Sends one translated chat broadcast to every online player. The message is
     * resolved once unless some players use a different language through
     * {@code language-per-player} or {@link #setPlayerLanguage(UUID, String)}.
     */
    public void broadcast(String key, Map<String, ?> placeholders) {
        // No player can differ from the default language, so the text is resolved once and
        // broadcast; otherwise each online player gets their own resolution.
        if (!perPlayerLanguage && playerLanguageOverrides.isEmpty()) {
            Bukkit.broadcastMessage(formatter.format(resolveDesigned(defaultLanguage, key, placeholders)));
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            sendPlayer(player, key, placeholders);
        }
    }

    /**
     * Resolves and sends a message with an explicitly selected style and category.
     */
    public void sendStyled(CommandSender sender, String key, MessageStyle style, String category, Map<String, ?> placeholders) {
        Objects.requireNonNull(sender, "sender");
        String language = sender instanceof Player player ? resolvePlayerLanguage(player) : defaultLanguage;
        String raw = applyPlaceholders(getRawText(language, key), placeholders);
        // Unlike resolveDesigned, this always renders through the design with the given style and
        // category, whether or not the design is enabled, and does not apply the prefix field.
        String designed = design.render(key, style, MessageComponent.STANDARD, category, raw);
        // Players get chat formatting; any other sender gets console formatting.
        sender.sendMessage(sender instanceof Player ? formatter.format(designed) : formatter.formatForConsole(designed));
    }

    public String getDesignedText(Player player, String key, Map<String, ?> placeholders) {
        String language = resolvePlayerLanguage(player);
        return formatter.format(resolveDesigned(language, key, placeholders));
    }

    public String getDesignedText(String language, String key, Map<String, ?> placeholders) {
        // The language is normalized first, so "en_US" or "EN-gb" both resolve as "en".
        return formatter.format(resolveDesigned(normalizeLanguage(language), key, placeholders));
    }

    // ----------------------------------------------------------------------
    // Compatibility helpers
    // ----------------------------------------------------------------------

    public String getFormattedText(String key) {
        return getFormattedText(defaultLanguage, key, Collections.emptyMap());
    }

    public String getFormattedText(String key, Map<String, ?> placeholders) {
        return getFormattedText(defaultLanguage, key, placeholders);
    }

    public String getFormattedText(Player player, String key) {
        return getFormattedText(player, key, Collections.emptyMap());
    }

    public String getFormattedText(Player player, String key, Map<String, ?> placeholders) {
        // These compatibility paths merge in the prefix but skip the message design.
        return getFormattedText(resolvePlayerLanguage(player), key, placeholders);
    }

    /**
     * Returns a formatted translation without the global prefix and without the
     * message design applied.
     */
    public String getFormattedTextWithoutPrefix(Player player, String key) {
        return getFormattedTextWithoutPrefix(player, key, Collections.emptyMap());
    }

    public String getFormattedTextWithoutPrefix(Player player, String key, Map<String, ?> placeholders) {
        String language = resolvePlayerLanguage(player);
        // Placeholders are applied after the fallback lookup, with neither the prefix nor the
        // design.
        return formatter.format(applyPlaceholders(getRawText(language, key), placeholders));
    }

    public String getFormattedText(String language, String key, Map<String, ?> placeholders) {
        return formatter.format(resolveWithPrefix(normalizeLanguage(language), key, placeholders));
    }

    public String getRawText(String key) {
        return getRawText(defaultLanguage, key);
    }

    /**
     * Tries the requested language, then the default if it differs, then English, and finally
     * returns the key itself. Example: requested "fr" with default "de" reads the fr file, then
     * de, then en.
     */
    public String getRawText(String language, String key) {
        String requested = normalizeLanguage(language);
        String value = findRaw(requested, key);
        if (value != null) {
            return value;
        }
        if (!requested.equals(defaultLanguage)) {
            value = findRaw(defaultLanguage, key);
            if (value != null) {
                return value;
            }
        }
        // Both branches try English whenever the requested language is not English; if English was
        // requested, the first lookup already covered it.
        if (!requested.equals(ENGLISH) && !defaultLanguage.equals(ENGLISH)) {
            value = findRaw(ENGLISH, key);
            if (value != null) {
                return value;
            }
        } else if (!requested.equals(ENGLISH)) {
            value = findRaw(ENGLISH, key);
            if (value != null) {
                return value;
            }
        }
        logMissingOnce(requested, key, "No usable translation found; displaying the key itself.");
        return key;
    }

    public void setPlayerLanguage(UUID playerId, String language) {
        Objects.requireNonNull(playerId, "playerId");
        String normalized = normalizeLanguage(language);
        // The check runs on the normalized form, so "fr_FR" is accepted and stored as "fr"; a null
        // or blank language normalizes to "en" and is accepted.
        if (!isSupportedLanguage(normalized)) {
            throw new IllegalArgumentException("Unsupported language '" + language + "'. Supported languages: "
                    + String.join(", ", SUPPORTED_LANGUAGES));
        }
        playerLanguageOverrides.put(playerId, normalized);
    }

    public void clearPlayerLanguage(UUID playerId) {
        // A null id is ignored here, whereas setPlayerLanguage rejects it.
        if (playerId != null) {
            playerLanguageOverrides.remove(playerId);
        }
    }

    public String getPlayerLanguage(Player player) {
        return resolvePlayerLanguage(player);
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public boolean isPerPlayerLanguageEnabled() {
        return perPlayerLanguage;
    }

    public String getPrefixRaw() {
        return prefix;
    }

    public String formatInline(String text) {
        return formatInline(text, Collections.emptyMap());
    }

    public String formatInline(String text, Map<String, ?> placeholders) {
        // A null text is treated as empty; no prefix or design is added.
        return formatter.format(applyPlaceholders(text == null ? "" : text, placeholders));
    }

    public String formatInlineForConsole(String text, Map<String, ?> placeholders) {
        return formatter.formatForConsole(applyPlaceholders(text == null ? "" : text, placeholders));
    }

    // ----------------------------------------------------------------------
    // Internal resolution
    // ----------------------------------------------------------------------

    private String resolveDesigned(String language, String key, Map<String, ?> placeholders) {
        // Placeholders are filled in before the prefix is merged, so placeholder markers inside
        // the prefix stay as they are, unlike in resolveWithPrefix.
        String raw = applyPlaceholders(getRawText(language, key), placeholders);
        if (!design.enabled()) {
            String combined;
            // A leading "{prefix}" marks where the prefix goes instead of prepending it again.
            // With prefix "[N] ", "{prefix}Hi" becomes "[N] Hi". Only that first marker is
            // replaced, and quoteReplacement keeps "$" or "\" in the prefix literal.
            if (raw.startsWith("{prefix}")) {
                combined = raw.replaceFirst("\\{prefix}", Matcher.quoteReplacement(prefix));
            } else {
                combined = prefix + raw;
            }
            return combined;
        }
        // With the design enabled, the prefix field is not applied here.
        return design.render(key, raw);
    }

    private String resolveWithPrefix(String language, String key, Map<String, ?> placeholders) {
        String raw = getRawText(language, key);
        String combined;
        if (raw.startsWith("{prefix}")) {
            combined = raw.replaceFirst("\\{prefix}", Matcher.quoteReplacement(prefix));
        } else {
            combined = prefix + raw;
        }
        // Placeholders run after the prefix is merged, so markers inside the prefix are
        // substituted too.
        return applyPlaceholders(combined, placeholders);
    }

    private String applyPlaceholders(String text, Map<String, ?> placeholders) {
        String result = text;
        if (placeholders == null || placeholders.isEmpty()) {
            return result;
        }
        // Each name replaces both its {name} and %name% forms; with {"player": "Alex"}, "Hi
        // {player}" and "Hi %player%" both become "Hi Alex". A null value is inserted as "null".
        // Entries follow map iteration order, so a value that itself contains a marker may or may
        // not be replaced later.
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            String name = entry.getKey();
            if (name == null || name.isBlank()) {
                continue;
            }
            String value = String.valueOf(entry.getValue());
            result = result.replace("{" + name + "}", value).replace("%" + name + "%", value);
        }
        return result;
    }

    private String findRaw(String language, String key) {
        ConfigFile file = fileForLanguage(language);
        // Keys live under the "messages." root, so key "join" reads "messages.join".
        String path = "messages." + key;
        ConfigView view = configService.view(file);
        // The warning is logged once per language and key, even when a later fallback finds the
        // text.
        if (!view.contains(path)) {
            logMissingOnce(language, key, "Falling back to another language where possible.");
            return null;
        }
        return view.getString(path, key);
    }

    private void logMissingOnce(String language, String key, String suffix) {
        String marker = language + ":" + key;
        if (loggedMissingKeys.add(marker)) {
            logger.warning("Missing NexCore translation '" + key + "' for language '" + language + "'. " + suffix);
        }
    }

    /**
     * Order: explicit override, then the default if detection is off or the locale is blank, then
     * the locale's language if supported. "es_ES" gives "es"; "ko_kr" gives "ko", which is
     * unsupported, so the default is used.
     */
    private String resolvePlayerLanguage(Player player) {
        if (player == null) {
            return defaultLanguage;
        }
        String override = playerLanguageOverrides.get(player.getUniqueId());
        if (override != null) {
            return override;
        }
        if (!perPlayerLanguage) {
            return defaultLanguage;
        }
        String locale = player.getLocale();
        if (locale == null || locale.isBlank()) {
            return defaultLanguage;
        }
        String localeLanguage = normalizeLanguage(locale);
        return isSupportedLanguage(localeLanguage) ? localeLanguage : defaultLanguage;
    }

    private ConfigFile fileForLanguage(String language) {
        // Any code without a case, "en" included, uses the English file.
        return switch (language) {
            case GERMAN -> ConfigFile.MESSAGES_DE;
            case "es" -> ConfigFile.MESSAGES_ES;
            case "fr" -> ConfigFile.MESSAGES_FR;
            case "it" -> ConfigFile.MESSAGES_IT;
            case "pt" -> ConfigFile.MESSAGES_PT;
            case "nl" -> ConfigFile.MESSAGES_NL;
            case "pl" -> ConfigFile.MESSAGES_PL;
            case "ru" -> ConfigFile.MESSAGES_RU;
            case "tr" -> ConfigFile.MESSAGES_TR;
            case "ja" -> ConfigFile.MESSAGES_JA;
            case "zh" -> ConfigFile.MESSAGES_ZH;
            default -> ConfigFile.MESSAGES_EN;
        };
    }

    private boolean isSupportedLanguage(String language) {
        return SUPPORTED_LANGUAGES.contains(language);
    }

    /**
     * A null or blank input gives "en", not the configured default. Otherwise the text is
     * lowercased, '-' becomes '_', and only the part before the first '_' is kept: "pt-BR" gives
     * "pt". An underscore at index 0 is not treated as a separator.
     */
    private String normalizeLanguage(String language) {
        if (language == null || language.isBlank()) {
            return ENGLISH;
        }
        String normalized = language.toLowerCase(Locale.ROOT).replace('-', '_');
        int separator = normalized.indexOf('_');
        if (separator > 0) {
            normalized = normalized.substring(0, separator);
        }
        return normalized;
    }
}
