// Stand-in for CraftBukkit's skull meta: the item meta of a player head, remembering its owner.
package standin;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private static final long serialVersionUID = 1L;

    private UUID ownerId;
    private String ownerName;

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        ownerId = owner == null ? null : owner.getUniqueId();
        ownerName = owner == null ? null : owner.getName();
        return true;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(ownerId, ((StandInSkullMeta) o).ownerId) && Objects.equals(ownerName, ((StandInSkullMeta) o).ownerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ownerId, ownerName);
    }
}
