/*
 * Spawn position stored per scope key; globalScope and worldScope build those keys, for example
 * worldScope("lobby") gives "world:lobby".
 */
package vrx.nexcore.database.dto;

public record SpawnDto(
        String scopeKey,
        String world,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        long updatedAt
) {

    public static String globalScope() {
        return "global";
    }

    public static String worldScope(String worldName) {
        return "world:" + worldName;
    }
}
