// Stand-in server: an Inventory (chests and other container GUIs) with holder, type, title and slots.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots holding item stacks; empty slots are null. */
class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] slots;

    StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.slots = new ItemStack[size];
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    static int maxStack(ItemStack item) {
        // Every item type stacks to 64 and every non-item to 1 here; Bukkit caps a stack at the
        // material's own maximum (16 for ender pearls, 1 for swords) and at the inventory's max
        // stack size.
        return item.getType().isItem() ? 64 : 1;
    }

    InventoryType type() {
        return type;
    }

    String title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    /** Stores a copy, like Bukkit; getItem returns the stored stack itself, so changing it changes the slot. */
    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = empty(item) ? null : item.clone();
    }

    /** Fills matching stacks first, then empty storage slots; returns what did not fit by argument index. */
    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        int storage = storageSize();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (empty(item)) {
                continue;
            }
            int remaining = item.getAmount();
            int max = maxStack(item);
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                ItemStack present = slots[slot];
                if (!empty(present) && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storage && remaining > 0; slot++) {
                if (empty(slots[slot])) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }

    int storageSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        }
        for (int slot = 0; slot < slots.length; slot++) {
            slots[slot] = slot < items.length && !empty(items[slot]) ? items[slot].clone() : null;
        }
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
