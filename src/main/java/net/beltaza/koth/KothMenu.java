/*
 * Builds a chest menu that lists one icon per hill definition. draw first renders the configured
 * layout from the menu file, then fills the file's content slots in order with hill icons and
 * records which hill sits in which slot. onClick resolves clicks through that slot map, so it must
 * follow a draw. Each icon's name and lore come from the "koth" section of the menu file, with
 * placeholder lines expanded from the hill's current values.
 */
package net.beltaza.koth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.koth.lib.gui.Menu;
import net.beltaza.koth.lib.text.Placeholders;
import net.beltaza.koth.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The hill overview: one icon per hill, click = details. */
final class KothMenu extends Menu {

    private final MenuFile file;
    private final KothPlugin plugin;
    /**
     * Slot-to-hill mapping from the last draw; cleared and refilled on every draw so clicks match
     * what is shown.
     */
    private final Map<Integer, KothDef> kothAt = new HashMap<>();

    KothMenu(Player viewer, KothPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.file = plugin.menu();
    }

    @Override
    protected String title() {
        return Text.apply(file.title(), plugin.menuValues());
    }

    @Override
    protected int rows() {
        return file.rows();
    }

    @Override
    protected void draw() {
        Map<String, String> values = plugin.menuValues();
        file.config().render(getInventory(), values, file.contentSymbol());

        kothAt.clear();
        List<Integer> slots = file.contentSlots();
        List<KothDef> koths = new ArrayList<>(plugin.defs());
        // Content slots and hills are paired by index: with 5 content slots and 3 hills, slots 4
        // and 5 are emptied. A slot outside the inventory is skipped, and the hill paired with it
        // is not shown.
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            if (slot < 0 || slot >= getInventory().getSize()) continue;
            if (i >= koths.size()) { getInventory().setItem(slot, null); continue; }
            KothDef koth = koths.get(i);
            getInventory().setItem(slot, icon(koth));
            kothAt.put(slot, koth);
        }
    }

    private ItemStack icon(KothDef koth) {
        ConfigurationSection section = file.yaml().getConfigurationSection("koth");
        long now = plugin.now();
        // A null view marks a hill with no running round; it selects status-idle over
        // status-running and suppresses the glow.
        Session.View view = plugin.koths().view(koth.id);
        Map<String, String> values = plugin.kothValues(koth, view, now);

        ItemStack item = new ItemStack(koth.icon);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(
            section == null ? "%koth%" : section.getString("name", "%koth%"), values))));

        List<String> lore = new ArrayList<>();
        for (String line : section == null ? List.of("%status%")
            : section.getStringList("lore")) {
            String key = line.trim();
            // Lore lines are matched on their trimmed text, so only a line that is exactly
            // %status% or %rewards% is expanded into several lines.
            if (key.equals("%status%")) {
                for (String status : (section == null ? List.<String>of()
                    : section.getStringList(view == null ? "status-idle" : "status-running"))) {
                    lore.add(Text.apply(status, values));
                }
            } else if (key.equals("%rewards%")) {
                if (koth.rewards.description().isEmpty()) {
                    lore.add(Text.apply(
                        section == null ? "" : section.getString("reward-none", ""), values));
                } else {
                    String template = section == null ? "%line%"
                        : section.getString("reward-line", "%line%");
                    for (String reward : koth.rewards.description()) {
                        // Reward lines receive only the line placeholder, not the hill's other
                        // values.
                        lore.add(Text.apply(template, Map.of("line", reward)));
                    }
                }
            } else {
                lore.add(Text.apply(line, values));
            }
        }
        meta.setLore(Text.lore(Placeholders.imMenue(lore)));
        // A running hill glows.
        if (view != null && (section == null || section.getBoolean("glow-when-running", true))) {
            // The enchantment only produces the glow; HIDE_ENCHANTS keeps it out of the tooltip.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS,
            ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return displayOnly(item);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;
        // Hill slots are checked before any configured slot action.
        KothDef koth = kothAt.get(event.getSlot());
        if (koth != null) {
            plugin.info(viewer, koth);
            spaeter(viewer::closeInventory);
            return;
        }
        String action = file.config().actionAt(event.getSlot());
        if ("close".equals(action)) spaeter(viewer::closeInventory);
    }
}
