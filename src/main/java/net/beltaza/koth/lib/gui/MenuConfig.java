/*
 * Reads a menu definition from a YamlConfiguration: layout rows of symbols, with title and filler
 * symbol stored next to the layout path and item definitions under the top-level items section.
 * load clamps the layout to one through six rows and warns about item materials it cannot use,
 * without removing them. render then walks the inventory slot by slot, maps each slot to its
 * layout symbol and builds that symbol's item from the kept yaml with values substituted. actionAt
 * maps a clicked slot back through the same symbol to its action string.
 */
package net.beltaza.koth.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.koth.lib.text.Placeholders;
import net.beltaza.koth.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Ein Menue aus einer Datei: das Layout (Zeilen aus Symbolen) neben {@code title} und {@code filler-symbol}, die
 * Items je Symbol im Abschnitt {@code items} mit material, amount, name, lore und action.
 */
public final class MenuConfig {

    /** Die Zeilen des Layouts, je Zeile bis zu neun Symbole; ein Leerzeichen ist ein leeres Feld. */
    public record Layout(List<String> rows) {

        /**
         * Scans every field of the layout, not only the written characters; with rows ["#A#"] and
         * symbol 'A' the result is [1], and a space also matches the fields past the end of a
         * short row.
         */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (symbolAt(slot) == symbol) slots.add(slot);
            }
            return slots;
        }

        /**
         * Slot 13 gives row 1, column 4; a slot past the end of its row or below the last row
         * counts as a space, so short rows act as empty fields.
         */
        char symbolAt(int slot) {
            int row = slot / 9;
            int column = slot % 9;
            return row < rows.size() && column < rows.get(row).length() ? rows.get(row).charAt(column) : ' ';
        }
    }

    private final YamlConfiguration yaml;
    private final Layout layout;
    private final String title;
    private final char filler;

    private MenuConfig(YamlConfiguration yaml, Layout layout, String title, char filler) {
        this.yaml = yaml;
        this.layout = layout;
        this.title = title;
        this.filler = filler;
    }

    /**
     * Liest das Layout unter {@code layoutPath}; title und filler-symbol stehen daneben.
     */
    public static MenuConfig load(YamlConfiguration yaml, String layoutPath, Logger log) {
        // For "menus.main.layout" the base is "menus.main."; a path without a dot gives index -1
        // plus 1, so the base is empty and title and filler-symbol are read from the root.
        String base = layoutPath.substring(0, layoutPath.lastIndexOf('.') + 1);
        // Copied into an ArrayList so an empty layout can take its one blank row below.
        List<String> rows = new ArrayList<>(yaml.getStringList(layoutPath));
        // An empty layout becomes one row of nine empty fields.
        if (rows.isEmpty()) {
            log.warning(layoutPath + " has no rows - the menu is one empty row.");
            rows.add("");
        }
        // Only six rows are kept, the most a chest inventory holds.
        if (rows.size() > 6) {
            log.warning(layoutPath + " has " + rows.size() + " rows - only the first 6 are used.");
            rows = rows.subList(0, 6);
        }
        // Materials are only checked here to warn; an entry with a bad material stays in the yaml
        // and item() later returns null, leaving its slots empty.
        ConfigurationSection items = yaml.getConfigurationSection("items");
        if (items != null) {
            for (String symbol : items.getKeys(false)) {
                if (material(items.getString(symbol + ".material", "")) == null) {
                    log.warning("items." + symbol + ".material '" + items.getString(symbol + ".material")
                            + "' is not an item - its slots stay empty.");
                }
            }
        }
        // Only the first character counts, so "ab" gives 'a'; a null or empty value turns into a
        // space.
        String filler = yaml.getString(base + "filler-symbol", "#");
        // List.copyOf detaches the rows from the subList view and makes the layout unchangeable.
        return new MenuConfig(yaml, new Layout(List.copyOf(rows)), yaml.getString(base + "title", ""),
                filler == null || filler.isEmpty() ? ' ' : filler.charAt(0));
    }

    /**
     * Unknown names, block-only materials and air are all rejected, so any material returned can
     * form an ItemStack.
     */
    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        return material == null || !material.isItem() || material.isAir() ? null : material;
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return filler;
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.rows().size();
    }

    /** Zeichnet die Items des Layouts mit eingesetzten Werten, ausser an den Feldern des ausgelassenen Symbols. */
    public void render(Inventory inventory, Map<String, String> values, char skipped) {
        // Iterates the inventory size rather than the layout; slots of the skipped symbol keep
        // whatever the caller placed, while every other slot is overwritten, with null where its
        // symbol has no usable item.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            char symbol = layout.symbolAt(slot);
            if (symbol != skipped) inventory.setItem(slot, item(symbol, values));
        }
    }

    private ItemStack item(char symbol, Map<String, String> values) {
        ConfigurationSection section = yaml.getConfigurationSection("items." + symbol);
        Material material = section == null ? null : material(section.getString("material", ""));
        if (material == null) return null;
        // An amount below 1 is raised to 1, so amount 0 gives a single item.
        ItemStack item = new ItemStack(material, Math.max(1, section.getInt("amount", 1)));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (section.contains("name")) {
                // Values are inserted first, PlaceholderAPI then fills the tokens left over, and
                // colour codes are converted last.
                meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(section.getString("name"), values))));
            }
            List<String> lore = new ArrayList<>();
            for (String line : section.getStringList("lore")) lore.add(Text.apply(line, values));
            // Lore is only set when at least one line exists, so an item without lore keeps its
            // default.
            if (!lore.isEmpty()) meta.setLore(Text.lore(Placeholders.imMenue(lore)));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Die Aktion des Items an diesem Feld, oder {@code null}. */
    public String actionAt(int slot) {
        // Returns null when the symbol has no action; a slot beyond the layout looks up the space
        // symbol.
        return yaml.getString("items." + layout.symbolAt(slot) + ".action");
    }
}
