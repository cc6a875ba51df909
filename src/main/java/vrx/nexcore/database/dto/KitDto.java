/*
 * Kit definition with serialized item bytes, icon, cooldown and claim flags.
 */
package vrx.nexcore.database.dto;

public record KitDto(
        String name,
        byte[] items,
        String icon,
        long cooldownMillis,
        boolean oneTime,
        boolean firstJoin,
        boolean permissionRequired,
        long createdAt,
        long updatedAt
) {

    /**
     * A null array becomes empty, and the bytes are cloned on the way in and, in items(), on the
     * way out, so no caller can change the stored array.
     */
    public KitDto {
        items = items == null ? new byte[0] : items.clone();
    }

    @Override
    public byte[] items() {
        return items.clone();
    }
}
