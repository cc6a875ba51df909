package vrx.nexcore.api;

import org.bukkit.entity.Player;

/**
 * Public API for opening Core-powered menus exposed by optional modules.
 */
public interface MenuProvider {

    boolean open(Player player, String menuId);

    boolean open(Player player, String menuId, int page);

    void close(Player player);
}
