// Stand-in for CraftBukkit's item meta: a plain, serializable ItemMeta (also Damageable, as every real item meta is).
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInItemMeta implements Damageable, Serializable {
    private static final long serialVersionUID = 1L;

    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private int damage;
    private LinkedHashMap<String, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInPersistentDataContainer data = new StandInPersistentDataContainer();

    public static ItemMeta create(Material type) {
        // Only player heads get their own meta here; Bukkit gives many materials a specific meta,
        // such as PotionMeta for potions and BookMeta for written books.
        return type == Material.PLAYER_HEAD ? new StandInSkullMeta() : new StandInItemMeta();
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        enchants.forEach((key, level) -> {
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.fromString(key));
            if (enchantment != null) result.put(enchantment, level);
        });
        return Collections.unmodifiableMap(result);
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // The level restriction flag is ignored and any level is stored; Bukkit stores a level
        // outside the enchantment's start-to-max range only when the flag is true, and otherwise
        // returns false.
        Integer previous = enchants.put(ench.getKey().toString(), level);
        return previous == null || previous != level;
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench.getKey().toString()) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public boolean hasDamage() {
        return damage > 0;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = Math.max(0, damage);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta other && getClass() == other.getClass() && Objects.equals(displayName, other.displayName)
                && Objects.equals(lore, other.lore) && Objects.equals(customModelData, other.customModelData) && damage == other.damage
                && enchants.equals(other.enchants) && flags.equals(other.flags) && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData, damage, enchants, flags, data);
    }

    @Override
    public String toString() {
        return "ItemMeta{name=" + displayName + ", lore=" + lore + ", model=" + customModelData + ", damage=" + damage
                + ", enchants=" + enchants + ", flags=" + flags + ", data=" + data + "}";
    }
}
