/*
 * Names the page an inventory shows; only OVERVIEW lacks a check category.
 */
package vrx.nexcore.health;

public enum HealthCenterView {
    OVERVIEW,
    DATABASE,
    MODULES,
    STORAGE,
    SYSTEM
}
