/*
 * A player's UUID, name, and first- and last-seen times.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record PlayerDto(
        UUID uuid,
        String name,
        long firstSeen,
        long lastSeen
) {
}
