/*
 * Holds one parsed menu: its title, row count, refresh interval, condition, pagination slots and
 * items.
 */
package vrx.nexcore.module.menu;

import java.time.Duration;
import java.util.List;

public record MenuDefinition(
        String id,
        String title,
        int rows,
        Duration refreshInterval,
        MenuCondition condition,
        List<Integer> pageSlots,
        List<MenuItemDefinition> items
) {
    /**
     * Rows are nine slots wide, so 6 rows give 54 slots.
     */
    public int size() {
        return rows * 9;
    }
}
