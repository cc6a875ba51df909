package vrx.nexcore.database.dto;

import java.util.UUID;

/** A player's named home location, one row of the homes table. */
public record HomeDto(
        long id,
        UUID playerUuid,
        String name,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        long createdAt
) {
}
