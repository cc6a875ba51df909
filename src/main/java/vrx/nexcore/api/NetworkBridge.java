package vrx.nexcore.api;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Compatibility network API for external NexCore consumers.
 */
public interface NetworkBridge {

    boolean isConnected();

    String platformName();

    String proxyId();

    String serverId();

    long lastSeenMillis();

    boolean connect(Player player, String targetServer, String requiredPermission);

    /**
     * Best-known status of a single backend server, or empty if the server is
     * unknown to this Core node.
     */
    Optional<ServerStatus> serverStatus(String server);

    /**
     * Best-known status of every backend server this Core node knows about.
     */
    Collection<ServerStatus> serverStatuses();

    /**
     * As a record, each status is an immutable snapshot. A changed server state can only arrive as
     * a new instance, so callers should query again rather than keep an old one.
     */
    record ServerStatus(String server,
                        boolean online,
                        int playerCount,
                        int maxPlayers,
                        boolean maintenance,
                        long version,
                        long checkedAtMillis) {
    }
}
