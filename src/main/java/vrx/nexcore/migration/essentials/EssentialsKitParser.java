/*
 * Converts a kit's text item lines into item stacks, encoded together as one byte array. Each
 * non-blank line is split on whitespace into a material token and an optional amount. Unknown or
 * non-item materials, and amounts outside 1 to 2304, send the original line to the invalid list.
 * Valid amounts are split into stacks before encoding through ItemStackCodec.
 */
package vrx.nexcore.migration.essentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import vrx.nexcore.module.kits.ItemStackCodec;

public final class EssentialsKitParser {
    public ParsedKit parse(EssentialsMigrationPlan.KitRecord kit) {
        List<ItemStack> items = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        for (String line : kit.itemLines()) {
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty()) continue;
            String[] parts = trimmed.split("\\s+");
            String materialToken = parts[0].toUpperCase(Locale.ROOT).replace('-', '_');
            Material material = Material.matchMaterial(materialToken);
            if (material == null || !material.isItem()) { invalid.add(line); continue; }
            int amount = 1;
            if (parts.length > 1) {
                // An amount that is not a number falls back to 1 rather than marking the line
                // invalid.
                try { amount = Integer.parseInt(parts[1]); } catch (NumberFormatException ignored) { amount = 1; }
            }
            // The cap 36 * 64 = 2304 is checked before splitting.
            if (amount < 1 || amount > 36 * 64) { invalid.add(line); continue; }
            int left = amount;
            while (left > 0) {
                // For example, 100 of a 64-stack material yields 64, then 36. Math.max keeps each
                // step at least 1, so the loop ends even if the max stack size is not positive.
                int stack = Math.min(left, Math.max(1, material.getMaxStackSize()));
                items.add(new ItemStack(material, stack));
                left -= stack;
            }
        }
        return new ParsedKit(ItemStackCodec.encode(items.toArray(new ItemStack[0])), List.copyOf(invalid));
    }

    public record ParsedKit(byte[] data, List<String> invalidLines) {}
}
