package net.beltaza.koth.lib.gui;

import net.beltaza.koth.lib.platform.Scheduler;
import net.beltaza.koth.lib.text.Placeholders;
import net.beltaza.koth.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Ein Menue fuer einen Spieler. Das Inventar entsteht beim ersten Zugriff aus {@link #title()} und {@link #rows()};
 * Klicks reicht der {@link MenuListener} an {@link #onClick} weiter.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private final Plugin plugin;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
        this.plugin = JavaPlugin.getProvidingPlugin(getClass());
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    @Override
    public Inventory getInventory() {
        if (inventory == null) {
            int rows = Math.max(1, Math.min(6, rows()));
            inventory = Bukkit.createInventory(this, rows * 9, Text.chat(Placeholders.imMenue(title())));
        }
        return inventory;
    }

    /** Zeichnet das Menue und oeffnet es. */
    public void open() {
        draw();
        viewer.openInventory(getInventory());
    }

    public boolean isOwnedBy(Plugin plugin) {
        return this.plugin == plugin;
    }

    /** Markiert ein Item als reines Anzeigestueck dieses Plugins. */
    protected ItemStack displayOnly(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().set(key(plugin), PersistentDataType.BYTE, (byte) 1);
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Ob das Item ein Anzeigestueck eines Menues dieses Plugins ist. */
    static boolean isDisplayOnly(Plugin plugin, ItemStack item) {
        ItemMeta meta = item == null || !item.hasItemMeta() ? null : item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(key(plugin), PersistentDataType.BYTE);
    }

    private static NamespacedKey key(Plugin plugin) {
        return new NamespacedKey(plugin, "menu-item");
    }

    /** Ob der Klick im Menue selbst lag und nicht im eigenen Inventar. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getRawSlot() >= 0 && event.getRawSlot() < getInventory().getSize();
    }

    /** Fuehrt die Aktion einen Tick spaeter auf dem Thread des Spielers aus, ausserhalb des Klicks. */
    protected void spaeter(Runnable action) {
        Scheduler.atEntity(plugin, viewer, action);
    }
}
