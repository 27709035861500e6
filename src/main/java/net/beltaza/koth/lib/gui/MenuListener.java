package net.beltaza.koth.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.koth.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.plugin.Plugin;

/**
 * Reicht Klicks in den Menues eines Plugins weiter. Aus einem Menue wird nichts genommen und nichts hineingelegt.
 */
public final class MenuListener implements Listener {

    /** Die Klaenge je Plugin, gesetzt bei jedem (Neu-)Laden. */
    private static final Map<String, Sounds> KLAENGE = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    public static void useSounds(Plugin plugin, Sounds sounds) {
        KLAENGE.put(plugin.getName(), sounds);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu) || !menu.isOwnedBy(plugin)) {
            // An item that left a menu anyway is taken away on its first click.
            if (Menu.isDisplayOnly(plugin, event.getCurrentItem())) {
                event.setCancelled(true);
                event.getClickedInventory().setItem(event.getSlot(), null);
            }
            return;
        }
        event.setCancelled(true);
        if (event.getWhoClicked() instanceof Player player && menu.clickedTopInventory(event)) {
            Sounds sounds = KLAENGE.get(plugin.getName());
            if (sounds != null) sounds.play(player, "menu-click");
        }
        menu.onClick(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu menu && menu.isOwnedBy(plugin)) event.setCancelled(true);
    }
}
