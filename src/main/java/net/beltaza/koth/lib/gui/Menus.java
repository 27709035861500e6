package net.beltaza.koth.lib.gui;

import java.util.function.Predicate;

import net.beltaza.koth.lib.platform.Players;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Hilfen fuer alle offenen Menues.
 */
public final class Menus {

    private Menus() {
    }

    /** Schliesst jedes offene Inventar, dessen Halter passt. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        Players.each(plugin, player -> {
            if (which.test(player.getOpenInventory().getTopInventory().getHolder())) player.closeInventory();
        });
    }
}
