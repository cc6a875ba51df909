/*
 * Turns legacy '&'-coded message strings into a styled layout driven by configuration. reload
 * reads the templates, an icon and color token for each style, and category labels, icons and
 * colors, swapping each field for an immutable copy; the constructor runs it, and it can run again
 * later. render infers a style from the message's leading color code, a component from the key's
 * suffix and a category from the key's first segment. It then cleans the body and fills the chosen
 * template's {icon}, {color}, {category} and {message} placeholders. When disabled, messages pass
 * through unchanged.
 */
package vrx.nexcore.service.message;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import vrx.nexcore.config.ConfigView;

public final class MessageDesign {

    /**
     * Matches one or more leading '&' color or format codes (0-9, a-f, k-o, r, either case) plus
     * any whitespace after them.
     */
    private static final Pattern LEADING_FORMAT = Pattern.compile("^(?:&[0-9A-FK-ORa-fk-or])+\\s*");

    /**
     * Each field is written as a whole by reload and read by render; the maps are immutable copies
     * and are never edited in place.
     */
    private volatile boolean enabled;
    private volatile String standardFormat;
    private volatile String continuationFormat;
    private volatile String headerFormat;
    private volatile String entryFormat;
    private volatile String paginationFormat;
    private volatile String fallbackCategory;
    private volatile Map<MessageStyle, StyleToken> styles = Map.of();
    private volatile Map<String, String> categories = Map.of();
    private volatile Map<String, String> categoryIcons = Map.of();
    private volatile Map<String, String> categoryColors = Map.of();

    public MessageDesign(ConfigView config) {
        reload(config);
    }

    public void reload(ConfigView config) {
        Objects.requireNonNull(config, "config");
        String root = "message-design.";
        enabled = config.getBoolean(root + "enabled", true);
        standardFormat = config.getString(root + "formats.standard", "{color}{icon} &f&l{category}&8  &7{message}");
        continuationFormat = config.getString(root + "formats.continuation", "&8          &7{message}");
        headerFormat = config.getString(root + "formats.header", "&8──────────── &f&l{category} &8────────────");
        entryFormat = config.getString(root + "formats.entry", "&8  • &7{message}");
        paginationFormat = config.getString(root + "formats.pagination", "&8  {message}");
        fallbackCategory = config.getString(root + "fallback-category", "NEXCORE");

        // Every style gets a token, with the built-in icon and color as defaults, so the styles
        // lookup in render finds one after any reload.
        Map<MessageStyle, StyleToken> loadedStyles = new EnumMap<>(MessageStyle.class);
        for (MessageStyle style : MessageStyle.values()) {
            String path = root + "styles." + style.name().toLowerCase(Locale.ROOT) + ".";
            loadedStyles.put(style, new StyleToken(
                    config.getString(path + "icon", defaultIcon(style)),
                    config.getString(path + "color", defaultColor(style))
            ));
        }
        styles = Map.copyOf(loadedStyles);

        // Labels are keyed by lowercase config key to match the key root in resolveCategory; a
        // missing value defaults to the key uppercased, and blank labels are skipped.
        Map<String, String> loadedCategories = new HashMap<>();
        for (String key : config.getSectionKeys(root + "categories")) {
            String label = config.getString(root + "categories." + key, key.toUpperCase(Locale.ROOT));
            if (!label.isBlank()) loadedCategories.put(key.toLowerCase(Locale.ROOT), label);
        }
        categories = Map.copyOf(loadedCategories);

        // Icons and colors are keyed in upper case because render looks them up by the uppercased
        // category label, not by the config key.
        Map<String, String> loadedIcons = new HashMap<>();
        for (String key : config.getSectionKeys(root + "category-icons")) {
            String icon = config.getString(root + "category-icons." + key, "");
            if (!icon.isBlank()) {
                loadedIcons.put(key.toUpperCase(Locale.ROOT), icon);
            }
        }
        categoryIcons = Map.copyOf(loadedIcons);

        Map<String, String> loadedColors = new HashMap<>();
        for (String key : config.getSectionKeys(root + "category-colors")) {
            String color = config.getString(root + "category-colors." + key, "");
            if (!color.isBlank()) {
                loadedColors.put(key.toUpperCase(Locale.ROOT), color);
            }
        }
        categoryColors = Map.copyOf(loadedColors);
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Example: key "economy.balance" with "&aPaid" gives SUCCESS, STANDARD and the "economy"
     * label, or the fallback if none is configured.
     */
    public String render(String key, String legacyMessage) {
        return render(key, inferStyle(legacyMessage), inferComponent(key),
                resolveCategory(key), legacyMessage);
    }

    public String render(String key, MessageStyle style, MessageComponent component,
                         String category, String legacyMessage) {
        if (!enabled) {
            return legacyMessage == null ? "" : legacyMessage;
        }

        MessageStyle safeStyle = style == null ? MessageStyle.INFO : style;
        String body = cleanBody(legacyMessage, safeStyle);
        String safeCategory = category == null || category.isBlank() ? fallbackCategory : category;
        MessageComponent safeComponent = component == null ? MessageComponent.STANDARD : component;

        StyleToken token = styles.getOrDefault(safeStyle, new StyleToken(
                defaultIcon(safeStyle), defaultColor(safeStyle)
        ));

        // Category icon and color replace the style's only for SUCCESS and INFO, so errors and
        // warnings keep their own icon and color.
        if (safeStyle == MessageStyle.SUCCESS || safeStyle == MessageStyle.INFO) {
            String normalizedCategory = safeCategory.toUpperCase(Locale.ROOT);
            String categoryIcon = categoryIcons.get(normalizedCategory);
            String categoryColor = categoryColors.get(normalizedCategory);
            
            if (categoryIcon != null && !categoryIcon.isBlank()) {
                token = new StyleToken(categoryIcon, token.color());
            }
            if (categoryColor != null && !categoryColor.isBlank()) {
                token = new StyleToken(token.icon(), categoryColor);
            }
        }

        if (safeComponent == MessageComponent.HEADER) {
            return apply(headerFormat, token, safeCategory, body);
        }
        if (safeComponent == MessageComponent.ENTRY) {
            return apply(entryFormat, token, safeCategory, body);
        }
        if (safeComponent == MessageComponent.PAGINATION) {
            return apply(paginationFormat, token, safeCategory, body);
        }

        // \R matches any line break, and limit -1 keeps trailing empty strings, so "a\n" yields a
        // second, empty continuation line. Only the standard layout splits lines; the other three
        // insert the whole body.
        String[] lines = body.split("\\R", -1);
        StringBuilder output = new StringBuilder(apply(standardFormat, token, safeCategory,
                lines.length == 0 ? "" : lines[0]));
        for (int i = 1; i < lines.length; i++) {
            output.append('\n').append(apply(continuationFormat, token, safeCategory, lines[i]));
        }
        return output.toString();
    }

    /**
     * Looks at the first code after leading whitespace, case-insensitively: &a/§a is SUCCESS, &c,
     * &4 and their § forms are ERROR, &e, &6 and their § forms are WARNING, and anything else,
     * including no code, is INFO.
     */
    public MessageStyle inferStyle(String legacyMessage) {
        if (legacyMessage == null) return MessageStyle.INFO;
        String text = legacyMessage.stripLeading().toLowerCase(Locale.ROOT);
        if (text.startsWith("&a") || text.startsWith("§a")) return MessageStyle.SUCCESS;
        if (text.startsWith("&c") || text.startsWith("&4") ||
                text.startsWith("§c") || text.startsWith("§4")) {
            return MessageStyle.ERROR;
        }
        if (text.startsWith("&e") || text.startsWith("&6") ||
                text.startsWith("§e") || text.startsWith("§6")) {
            return MessageStyle.WARNING;
        }
        return MessageStyle.INFO;
    }

    /**
     * Tests run in order, so "shop.header-page" matches the header test first and is a HEADER, not
     * PAGINATION.
     */
    public MessageComponent inferComponent(String key) {
        String normalized = key == null ? "" : key.toLowerCase(Locale.ROOT);
        if (normalized.endsWith("-title") || normalized.endsWith(".title") ||
                normalized.contains("-header") || normalized.contains(".header")) {
            return MessageComponent.HEADER;
        }
        if (normalized.endsWith("-entry") || normalized.endsWith(".entry")) {
            return MessageComponent.ENTRY;
        }
        if (normalized.contains("pagination") || normalized.endsWith("-page") ||
                normalized.endsWith(".page")) {
            return MessageComponent.PAGINATION;
        }
        return MessageComponent.STANDARD;
    }

    /**
     * Any key containing "usage" maps to the "command" label or "COMMAND"; otherwise the text
     * before the first dot is looked up, so "economy.balance" gives the "economy" label or the
     * fallback.
     */
    public String resolveCategory(String key) {
        if (key == null || key.isBlank()) return fallbackCategory;
        String normalized = key.toLowerCase(Locale.ROOT);
        if (normalized.contains("usage")) return categories.getOrDefault("command", "COMMAND");
        String root = normalized.contains(".") ? normalized.substring(0, normalized.indexOf('.')) : normalized;
        return categories.getOrDefault(root, fallbackCategory);
    }

    /**
     * Formats each line with the continuation template, the INFO token and the fallback category.
     */
    private String renderContinuation(String body) {
        String[] lines = body.split("\\R", -1);
        StringBuilder out = new StringBuilder();
        StyleToken info = styles.getOrDefault(MessageStyle.INFO, new StyleToken("ℹ", "&b"));
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            out.append(apply(continuationFormat, info, fallbackCategory, lines[i]));
        }
        return out.toString();
    }

    /**
     * Example: "{prefix} &cNo &cpermission" with ERROR becomes "No &7permission": the prefix goes,
     * the text is stripped, the leading &c is dropped and the remaining &c is grayed.
     */
    private String cleanBody(String message, MessageStyle style) {
        if (message == null) return "";
        String body = message.replace("{prefix}", "").strip();
        body = LEADING_FORMAT.matcher(body).replaceFirst("");
        // Section-sign codes are skipped two characters at a time while the current character is
        // '§', so "§a§lHi" leaves "Hi"; a final lone '§' is kept.
        if (body.startsWith("§") && body.length() >= 2) {
            int index = 0;
            while (index + 1 < body.length() && body.charAt(index) == '§') index += 2;
            body = body.substring(Math.min(index, body.length())).stripLeading();
        }
        // The style's own color code inside the body becomes &7 or §7; WARNING recolors only &e
        // and §e.
        return switch (style) {
            case SUCCESS -> body.replace("&a", "&7").replace("§a", "§7");
            case ERROR -> body.replace("&c", "&7").replace("&4", "&7")
                    .replace("§c", "§7").replace("§4", "§7");
            case WARNING -> body.replace("&e", "&7").replace("§e", "§7");
            case INFO -> body;
        };
    }

    /**
     * {message} is replaced last, so placeholder-like text inside a message stays as written.
     */
    private String apply(String template, StyleToken token, String category, String message) {
        return template
                .replace("{icon}", token.icon())
                .replace("{color}", token.color())
                .replace("{category}", category)
                .replace("{message}", message == null ? "" : message);
    }

    /**
     * Built-in defaults, used when the config omits a style's icon or color.
     */
    private String defaultIcon(MessageStyle style) {
        return switch (style) {
            case SUCCESS -> "✔";
            case ERROR -> "✖";
            case WARNING -> "⚠";
            case INFO -> "ℹ";
        };
    }

    private String defaultColor(MessageStyle style) {
        return switch (style) {
            case SUCCESS -> "&a";
            case ERROR -> "&c";
            case WARNING -> "&6";
            case INFO -> "&b";
        };
    }

    private record StyleToken(String icon, String color) {}
}
