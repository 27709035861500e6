// Stand-in for Paper's org.bukkit.inventory.InventoryView: what a player looks at, top and bottom.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();
}
