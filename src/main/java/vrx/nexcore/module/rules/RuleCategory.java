/*
 * Immutable data for one rules category: identity, display name, icon, sort order, description
 * lines and pages of text lines.
 */
package vrx.nexcore.module.rules;

import java.util.List;

import org.bukkit.Material;

public record RuleCategory(
        String id,
        String displayName,
        Material icon,
        int order,
        List<String> description,
        List<String> pageKeys,
        List<List<String>> pages) {
}
