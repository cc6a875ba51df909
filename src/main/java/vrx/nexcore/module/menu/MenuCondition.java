package vrx.nexcore.module.menu;

import java.math.BigDecimal;
import java.util.List;

/** Who may open a menu or use an item: empty lists and null bounds do not restrict. */
public record MenuCondition(
        List<String> permissions,
        List<String> worlds,
        List<String> servers,
        BigDecimal minimumMoney,
        BigDecimal maximumMoney,
        List<PlaceholderCondition> placeholders
) {
}
