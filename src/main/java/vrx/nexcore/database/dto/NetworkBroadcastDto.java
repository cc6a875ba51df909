/*
 * One broadcast sent from a source server and instance, with output type, message, subtitle,
 * world, sound and display duration.
 */
package vrx.nexcore.database.dto;

public record NetworkBroadcastDto(
        long id,
        String sourceServer,
        String sourceInstance,
        String outputType,
        String message,
        String subtitle,
        String world,
        String sound,
        long durationMillis,
        long createdAt
) {
}
