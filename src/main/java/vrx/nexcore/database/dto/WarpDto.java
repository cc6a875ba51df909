/*
 * Warp point with position, category, icon, description, protection flag, cost and sort order.
 */
package vrx.nexcore.database.dto;

import java.math.BigDecimal;
import java.util.Objects;

public record WarpDto(
        String name,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        String category,
        String icon,
        String description,
        boolean protectedWarp,
        BigDecimal cost,
        int sortOrder,
        long updatedAt
) {

    /**
     * Every reference component is checked, so a null name, world, category, icon, description or
     * cost throws NullPointerException at construction and readers need no null checks; numeric
     * fields are not range-checked.
     */
    public WarpDto {
        name = Objects.requireNonNull(name);
        world = Objects.requireNonNull(world);
        category = Objects.requireNonNull(category);
        icon = Objects.requireNonNull(icon);
        description = Objects.requireNonNull(description);
        cost = Objects.requireNonNull(cost);
    }
}
