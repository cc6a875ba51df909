// Stand-in server: an OfflinePlayer (a name/UUID that may have played before).
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** An identity that is not online now. */
record StandInOfflinePlayer(StandInServer server, UUID uuid, String name) implements OfflinePlayer {
    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.savedPlayers().containsKey(uuid);
    }

    @Override
    public boolean isWhitelisted() {
        return server.whitelist().containsKey(uuid);
    }

    @Override
    public void setWhitelisted(boolean value) {
        if (value) {
            server.whitelist().put(uuid, name);
        } else {
            server.whitelist().remove(uuid);
        }
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(uuid);
    }
}
