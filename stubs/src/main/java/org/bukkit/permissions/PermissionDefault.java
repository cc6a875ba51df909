// Stand-in for the Bukkit API type org.bukkit.permissions.PermissionDefault.
package org.bukkit.permissions;

import java.util.Locale;

/** Who holds a permission nobody set: everyone, nobody, operators or non-operators. */
public enum PermissionDefault {
    TRUE("true"), FALSE("false"), OP("op", "isop", "operator", "isoperator", "admin", "isadmin"),
    NOT_OP("!op", "notop", "!operator", "notoperator", "!admin", "notadmin");

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    public static PermissionDefault getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        for (PermissionDefault value : values()) {
            for (String candidate : value.names) {
                if (candidate.equals(key)) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return names[0];
    }
}
