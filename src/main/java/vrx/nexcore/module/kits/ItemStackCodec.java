/*
 * Converts an array of ItemStacks to bytes and back with Bukkit's object streams, so a kit's
 * contents can be stored as a single blob. The format is an int slot count followed by one
 * serialized object per slot. Null slots are written as nulls, so every position survives the
 * round trip.
 */
package vrx.nexcore.module.kits;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public final class ItemStackCodec {
    private ItemStackCodec() {
    }

    public static byte[] encode(ItemStack[] items) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            // The leading count lets decode size its array before it reads any slot objects.
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeObject(item == null ? null : item.clone());
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Could not serialize kit ItemStacks.", exception);
        }
    }

    public static ItemStack[] decode(byte[] data) {
        if (data == null || data.length == 0) {
            return new ItemStack[0];
        }
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            int length = in.readInt();
            // A count outside 0 to 256 is rejected before allocation, so a damaged blob fails with
            // a clear message instead of building an arbitrary array.
            if (length < 0 || length > 256) {
                throw new IOException("Invalid kit item count: " + length);
            }
            ItemStack[] items = new ItemStack[length];
            for (int i = 0; i < length; i++) {
                Object value = in.readObject();
                if (value != null && !(value instanceof ItemStack)) {
                    throw new IOException("Invalid serialized kit item at slot " + i);
                }
                items[i] = value == null ? null : ((ItemStack) value).clone();
            }
            return items;
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Could not deserialize kit ItemStacks.", exception);
        }
    }
}
