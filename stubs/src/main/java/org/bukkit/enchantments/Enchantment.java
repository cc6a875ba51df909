// Stand-in for the Bukkit API type org.bukkit.enchantments.Enchantment (only the members NexCore uses).
package org.bukkit.enchantments;

import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Constants here are plain objects made from their minecraft keys, and the class is concrete,
 * unlike Bukkit, where the class is abstract and the server supplies the instances;
 * Registry.ENCHANTMENT in this stub is filled from these fields.
 */
public class Enchantment implements Keyed {
    public static final Enchantment PROTECTION = new Enchantment(NamespacedKey.minecraft("protection"));
    public static final Enchantment FIRE_PROTECTION = new Enchantment(NamespacedKey.minecraft("fire_protection"));
    public static final Enchantment FEATHER_FALLING = new Enchantment(NamespacedKey.minecraft("feather_falling"));
    public static final Enchantment BLAST_PROTECTION = new Enchantment(NamespacedKey.minecraft("blast_protection"));
    public static final Enchantment PROJECTILE_PROTECTION = new Enchantment(NamespacedKey.minecraft("projectile_protection"));
    public static final Enchantment RESPIRATION = new Enchantment(NamespacedKey.minecraft("respiration"));
    public static final Enchantment AQUA_AFFINITY = new Enchantment(NamespacedKey.minecraft("aqua_affinity"));
    public static final Enchantment THORNS = new Enchantment(NamespacedKey.minecraft("thorns"));
    public static final Enchantment DEPTH_STRIDER = new Enchantment(NamespacedKey.minecraft("depth_strider"));
    public static final Enchantment FROST_WALKER = new Enchantment(NamespacedKey.minecraft("frost_walker"));
    public static final Enchantment BINDING_CURSE = new Enchantment(NamespacedKey.minecraft("binding_curse"));
    public static final Enchantment SOUL_SPEED = new Enchantment(NamespacedKey.minecraft("soul_speed"));
    public static final Enchantment SWIFT_SNEAK = new Enchantment(NamespacedKey.minecraft("swift_sneak"));
    public static final Enchantment SHARPNESS = new Enchantment(NamespacedKey.minecraft("sharpness"));
    public static final Enchantment SMITE = new Enchantment(NamespacedKey.minecraft("smite"));
    public static final Enchantment BANE_OF_ARTHROPODS = new Enchantment(NamespacedKey.minecraft("bane_of_arthropods"));
    public static final Enchantment KNOCKBACK = new Enchantment(NamespacedKey.minecraft("knockback"));
    public static final Enchantment FIRE_ASPECT = new Enchantment(NamespacedKey.minecraft("fire_aspect"));
    public static final Enchantment LOOTING = new Enchantment(NamespacedKey.minecraft("looting"));
    public static final Enchantment SWEEPING_EDGE = new Enchantment(NamespacedKey.minecraft("sweeping_edge"));
    public static final Enchantment EFFICIENCY = new Enchantment(NamespacedKey.minecraft("efficiency"));
    public static final Enchantment SILK_TOUCH = new Enchantment(NamespacedKey.minecraft("silk_touch"));
    public static final Enchantment UNBREAKING = new Enchantment(NamespacedKey.minecraft("unbreaking"));
    public static final Enchantment FORTUNE = new Enchantment(NamespacedKey.minecraft("fortune"));
    public static final Enchantment POWER = new Enchantment(NamespacedKey.minecraft("power"));
    public static final Enchantment PUNCH = new Enchantment(NamespacedKey.minecraft("punch"));
    public static final Enchantment FLAME = new Enchantment(NamespacedKey.minecraft("flame"));
    public static final Enchantment INFINITY = new Enchantment(NamespacedKey.minecraft("infinity"));
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment(NamespacedKey.minecraft("luck_of_the_sea"));
    public static final Enchantment LURE = new Enchantment(NamespacedKey.minecraft("lure"));
    public static final Enchantment LOYALTY = new Enchantment(NamespacedKey.minecraft("loyalty"));
    public static final Enchantment IMPALING = new Enchantment(NamespacedKey.minecraft("impaling"));
    public static final Enchantment RIPTIDE = new Enchantment(NamespacedKey.minecraft("riptide"));
    public static final Enchantment CHANNELING = new Enchantment(NamespacedKey.minecraft("channeling"));
    public static final Enchantment MULTISHOT = new Enchantment(NamespacedKey.minecraft("multishot"));
    public static final Enchantment QUICK_CHARGE = new Enchantment(NamespacedKey.minecraft("quick_charge"));
    public static final Enchantment PIERCING = new Enchantment(NamespacedKey.minecraft("piercing"));
    public static final Enchantment MENDING = new Enchantment(NamespacedKey.minecraft("mending"));
    public static final Enchantment VANISHING_CURSE = new Enchantment(NamespacedKey.minecraft("vanishing_curse"));

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
