// Stand-in for the Bukkit API type org.bukkit.inventory.ItemStack (only the members NexCore uses).
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(StandInItemMeta.create(type));
    }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StandInItemMeta.create(type) : meta.clone();
    }

    /**
     * This stub always stores a clone of the given meta and returns true. Bukkit returns false for
     * meta that does not fit the item's material, and converts meta that does fit.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta edited = getItemMeta();
        // This stub throws for air. Bukkit finds no meta for air and then leaves the stack
        // unchanged without throwing.
        if (edited == null) throw new IllegalArgumentException("Cannot enchant " + type);
        edited.addEnchant(enchantment, level, true);
        meta = edited;
    }

    public int removeEnchantment(Enchantment enchantment) {
        Integer level = meta == null ? null : meta.getEnchants().get(enchantment);
        if (level == null) return 0;
        meta.removeEnchant(enchantment);
        return level;
    }

    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && Objects.equals(getItemMeta(), stack.getItemMeta());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
