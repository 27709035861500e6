package net.beltaza.koth;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.beltaza.koth.lib.item.Items;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * What one hill pays out to its winner.
 *
 * @param money       money paid out - {@code 0} means none
 * @param items       the item stacks handed out
 * @param commands    command lines, without the leading slash
 * @param teamPoints  team points awarded ({@code 0} means none)
 * @param description descriptive lines for the reward
 */
record Rewards(double money, List<ItemStack> items, List<String> commands,
               long teamPoints, List<String> description)
{
    /** What a hill without rewards pays out. */
    static final Rewards NONE = new Rewards(0D, List.of(), List.of(), 0L, List.of());

    /** Whether there is nothing to pay out. */
    boolean empty()
    {
        // !(money > 0) also treats NaN as nothing. The description alone never makes a reward
        // non-empty.
        return !(money > 0D) && items.isEmpty() && commands.isEmpty() && teamPoints <= 0L;
    }

    /**
     * Parses a {@code rewards} section.
     *
     * @param origin where the section stands - for the warnings in the console
     */
    static Rewards read(ConfigurationSection section, String origin, Logger log)
    {
        if (section == null) return NONE;

        double money = section.getDouble("money", 0D);
        // The negated test also catches NaN. The amount is then floored to cents; the 1e-6 keeps
        // 0.29 (28.999… after *100) at 0.29, while 1.239 becomes 1.23.
        if (!(money >= 0D) || !Double.isFinite(money))
        {
            log.warning(origin + ".money " + section.get("money") + " is not an amount - no money is paid.");
            money = 0D;
        }
        // Round down to whole cents.
        money = Math.floor(money * 100D + 1.0e-6) / 100D;

        List<ItemStack> items = new ArrayList<>();
        for (ItemStack item : Items.readList(section, "items", log))
        {
            // Null and air entries are dropped, so items holds only real stacks.
            if (item != null && !item.getType().isAir()) items.add(item);
        }

        List<String> commands = new ArrayList<>();
        for (String raw : section.getStringList("commands"))
        {
            // A leading slash is natural to write, so it is dropped.
            String command = raw.trim();
            // Only one slash is removed, so "//say" becomes "/say".
            if (command.startsWith("/")) command = command.substring(1);
            if (!command.isEmpty()) commands.add(command);
        }

        // Negative values clamp to 0, which means no points.
        long teamPoints = Math.max(0L, section.getLong("team-points", 0L));

        List<String> description = List.copyOf(section.getStringList("description"));

        return new Rewards(money, List.copyOf(items), List.copyOf(commands),
                teamPoints, description);
    }
}
