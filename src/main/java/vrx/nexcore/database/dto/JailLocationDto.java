/*
 * A named jail position: world name, coordinates, yaw and pitch.
 */
package vrx.nexcore.database.dto;

public record JailLocationDto(
        String name,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
) {
}
