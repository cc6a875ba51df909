/*
 * Immutable record of one pending teleport request, local or relayed by the network, with times in
 * epoch milliseconds.
 */
package vrx.nexcore.module.teleportation;

import java.util.UUID;

public record TeleportRequest(
        UUID requester, String requesterName, UUID target, String targetName,
        Type type, long createdAt, long expiresAt, String requestId,
        String sourceProxy, String sourceServer, boolean network
) {
    public enum Type { TO_TARGET, TARGET_TO_REQUESTER }
}
