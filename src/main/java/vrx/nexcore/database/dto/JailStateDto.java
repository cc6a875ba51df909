/*
 * Records who jailed a player, in which jail and when; the boxed release time and release position
 * fields can hold null, unlike the primitive ones.
 */
package vrx.nexcore.database.dto;

import java.util.UUID;

public record JailStateDto(
        UUID playerUuid,
        String jailName,
        long jailedAt,
        Long releaseAt,
        String releaseWorld,
        Double releaseX,
        Double releaseY,
        Double releaseZ,
        Float releaseYaw,
        Float releasePitch,
        UUID jailedBy
) {
}
