/*
 * Turns a configured list of maps into ItemStacks, validating each entry in turn: the material
 * must be an item, and the amount must be a whole number of at least 1. A bad entry is logged with
 * its position and skipped, so the result can be shorter than the configured list.
 */
package net.beltaza.koth.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.koth.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Items aus der Konfiguration.
 */
public final class Items {

    private Items() {
    }

    /**
     * Die Liste unter {@code path}: je Eintrag material, amount, name und lore. Fehlerhafte Eintraege werden mit
     * ihrer Stelle gemeldet und uebersprungen.
     */
    public static List<ItemStack> readList(ConfigurationSection section, String path, Logger log) {
        List<ItemStack> items = new ArrayList<>();
        // The root section has an empty path, giving "items"; a section "rewards" with path
        // "items" gives "rewards.items".
        String where = section.getCurrentPath().isEmpty() ? path : section.getCurrentPath() + "." + path;
        // A missing path yields an empty list and so no items.
        List<?> raw = section.getList(path, List.of());
        for (int i = 0; i < raw.size(); i++) {
            // Entries are counted from 1, as an admin reads the list.
            String place = where + " entry " + (i + 1);
            if (!(raw.get(i) instanceof Map<?, ?> entry)) {
                log.warning(place + " is not a map of material, amount, name and lore - skipped.");
                continue;
            }
            Object name = entry.get("material");
            // toString lets a non-string material value still be matched.
            Material material = name == null ? null : Material.matchMaterial(name.toString());
            if (material == null || !material.isItem() || material.isAir()) {
                log.warning(place + ": material '" + name + "' is not an item - skipped.");
                continue;
            }
            // A missing amount means 1; an amount written as a string or as 2.5 is not an Integer
            // and the entry is skipped.
            Object amount = entry.containsKey("amount") ? entry.get("amount") : 1;
            if (!(amount instanceof Integer count) || count < 1) {
                log.warning(place + ": amount '" + amount + "' is not a whole number above 0 - skipped.");
                continue;
            }
            ItemStack item = new ItemStack(material, count);
            ItemMeta meta = item.getItemMeta();
            // Meta is only written back when a name or lore is present.
            if (meta != null && (entry.get("name") != null || entry.get("lore") instanceof List)) {
                if (entry.get("name") != null) meta.setDisplayName(Text.item(entry.get("name").toString()));
                if (entry.get("lore") instanceof List<?> lore) {
                    meta.setLore(Text.lore(lore.stream().map(String::valueOf).toList()));
                }
                item.setItemMeta(meta);
            }
            items.add(item);
        }
        return items;
    }
}
