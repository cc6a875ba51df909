package vrx.nexcore.api;

/**
 * Presence count API for modules that need Core presence data without knowing
 * the active network backend.
 */
public interface NetworkCountProvider {

    int getNetworkPlayerCount();

    int getServerPlayerCount(String serverId);
}
