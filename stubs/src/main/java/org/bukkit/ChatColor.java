// Stand-in for the Bukkit API type org.bukkit.ChatColor (only the members NexCore uses).
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0', true), DARK_BLUE('1', true), DARK_GREEN('2', true), DARK_AQUA('3', true), DARK_RED('4', true),
    DARK_PURPLE('5', true), GOLD('6', true), GRAY('7', true), DARK_GRAY('8', true), BLUE('9', true), GREEN('a', true),
    AQUA('b', true), RED('c', true), LIGHT_PURPLE('d', true), YELLOW('e', true), WHITE('f', true), MAGIC('k', false),
    BOLD('l', false), STRIKETHROUGH('m', false), UNDERLINE('n', false), ITALIC('o', false), RESET('r', false);

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP_COLOR = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;
    private final boolean color;

    ChatColor(char code, boolean color) {
        this.code = code;
        this.color = color;
    }

    public boolean isColor() {
        return color;
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR.matcher(input).replaceAll("");
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        // A null text throws NullPointerException here, unlike Bukkit, which rejects it with
        // IllegalArgumentException.
        char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }
}
