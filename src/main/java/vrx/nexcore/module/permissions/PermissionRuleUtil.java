/*
 * Normalizes permission strings, scores how well a stored pattern covers a requested permission,
 * and turns context strings into a sorted canonical form that is matched against the current
 * context map.
 */
package vrx.nexcore.module.permissions;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class PermissionRuleUtil {
    private PermissionRuleUtil() {}
    public static String normalizePermission(String permission) {
        if (permission == null) throw new IllegalArgumentException("Permission is required.");
        // Example: " Foo.Bar.* " becomes "foo.bar.*".
        String p = permission.trim().toLowerCase(Locale.ROOT);
        // Each dot-separated segment is either a lone * or one or more letters, digits,
        // underscores or hyphens, so "", "a..b" and "a.b*" are rejected.
        if (!p.matches("(?:\\*|[a-z0-9_-]+)(?:\\.(?:\\*|[a-z0-9_-]+))*")) throw new IllegalArgumentException("Invalid permission node.");
        return p;
    }
    // Exact matches rank above any wildcard; longer wildcard prefixes rank higher; -1 means no match.
    public static int matchSpecificity(String pattern, String requested) {
        // Example: "a.b" against "a.b" scores 10003.
        if (pattern.equals(requested)) return 10_000 + pattern.length();
        if (pattern.equals("*")) return 0;
        // The prefix keeps its dot, so "a.*" scores 2 against "a.b.c" but does not match "a"
        // itself.
        if (pattern.endsWith(".*")) { String prefix = pattern.substring(0, pattern.length()-1); if (requested.startsWith(prefix)) return prefix.length(); }
        return -1;
    }
    public static String canonicalContexts(String raw) {
        // Empty string means no context restriction.
        if (raw == null || raw.isBlank()) return "";
        TreeMap<String,String> values = new TreeMap<>();
        for (String part : raw.split("[;,]")) {
            // Both comma and semicolon split parts, and empty parts are skipped. A missing '=', an
            // empty key or an empty value is rejected.
            String x=part.trim(); if(x.isEmpty())continue; int i=x.indexOf('='); if(i<=0||i==x.length()-1)throw new IllegalArgumentException("Invalid context '"+x+"'. Use key=value.");
            // Keys are 1 to 64 allowed characters; values may be up to 128 characters.
            String k=x.substring(0,i).trim().toLowerCase(Locale.ROOT), v=x.substring(i+1).trim().toLowerCase(Locale.ROOT); if(!k.matches("[a-z0-9_.-]{1,64}")||v.length()>128)throw new IllegalArgumentException("Invalid context '"+x+"'.");
            // A repeated key keeps its last value. TreeMap orders keys, so "World=Nether,
            // server=lobby" gives "server=lobby;world=nether".
            values.put(k,v);
        }
        return values.entrySet().stream().map(e->e.getKey()+"="+e.getValue()).collect(Collectors.joining(";"));
    }
    public static boolean contextMatches(String raw, Map<String,String> current) {
        if (raw == null || raw.isBlank()) return true;
        // Only ';' splits parts, so input is expected in canonical form. Every key must map to
        // exactly that value in current, and a part without '=' fails the match.
        for (String part : raw.split(";")) { int i=part.indexOf('='); if(i<=0)return false; if(!Objects.equals(current.get(part.substring(0,i)), part.substring(i+1)))return false; }
        return true;
    }
}
