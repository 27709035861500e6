// Stand-in for a server inventory: a chest-like menu or a player's 36 slots (slot 0 is the main hand).
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    private final ItemStack[] items;
    private final InventoryHolder holder;
    final String title;

    StandInInventory(int size, InventoryHolder holder, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be 9 to 54, a multiple of 9: " + size);
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    record View(Inventory top, Inventory bottom, HumanEntity player) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return bottom;
        }

        @Override
        public HumanEntity getPlayer() {
            return player;
        }

        @Override
        public String getTitle() {
            return ((StandInInventory) top).title;
        }
    }

    @Override
    public int getSize() {
        // A player inventory here reports 36; Bukkit's player inventory also counts the armour and
        // off-hand slots and reports 41.
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            int remaining = item.getAmount();
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                ItemStack there = items[slot];
                if (there != null && there.isSimilar(item) && there.getAmount() < there.getMaxStackSize()) {
                    int moved = Math.min(remaining, there.getMaxStackSize() - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(remaining, item.getMaxStackSize()));
                    items[slot] = put;
                    remaining -= put.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) return slot;
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public ItemStack getItemInMainHand() {
        // The main hand is always slot 0 here; in Bukkit it is the selected hotbar slot.
        return items[0] == null ? new ItemStack(Material.AIR, 0) : items[0];
    }
}
