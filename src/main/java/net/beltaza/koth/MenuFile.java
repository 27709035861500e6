package net.beltaza.koth;

import java.util.List;

import net.beltaza.koth.lib.config.ConfigFile;
import net.beltaza.koth.lib.gui.MenuConfig;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A menu file: a {@link MenuConfig} plus one extra - the <em>content
 * symbol</em> whose slots in the layout hold the menu's list.
 */
public final class MenuFile
{
    private final MenuConfig config;
    private final YamlConfiguration yaml;
    private final char contentSymbol;
    private final List<Integer> contentSlots;

    /** Loads the menu file and resolves the content slots from its layout. */
    public MenuFile(Plugin plugin, String fileName)
    {
        this.yaml = new ConfigFile(plugin, fileName).load(true, "items").yaml();
        this.config = MenuConfig.load(yaml, "menu.layout", plugin.getLogger());

        // The symbol is the admin's choice, but it has to exist as a character.
        String symbol = yaml.getString("menu.content-symbol", "o");
        // Only the first character counts, so "ab" uses 'a' and an empty value falls back to 'o'.
        this.contentSymbol = symbol != null && !symbol.isEmpty() ? symbol.charAt(0) : 'o';
        // An immutable copy, so the layout's list cannot change the slots later.
        this.contentSlots = List.copyOf(config.layout().slotsOf(contentSymbol));

        if (contentSlots.isEmpty())
        {
            plugin.getLogger().warning(fileName + ": the layout has no '"
                    + contentSymbol + "' slots, so the list stays empty. Put the content symbol in the layout.");
        }
        // Only a warning; the menu still loads with the overlap.
        if (contentSymbol == config.fillerSymbol())
        {
            plugin.getLogger().warning(fileName + ": menu.content-symbol is the same character as "
                    + "menu.filler-symbol, so the whole background is list space.");
        }
    }

    /** The parsed menu configuration. */
    public MenuConfig config()
    {
        return config;
    }

    /** The slots the list entries fill. */
    public List<Integer> contentSlots()
    {
        return contentSlots;
    }

    String title()
    {
        return config.title();
    }

    int rows()
    {
        return config.rows();
    }

    /** The symbol whose slots the list takes. */
    char contentSymbol()
    {
        return contentSymbol;
    }

    /** The raw file - for properties beyond title/rows. */
    YamlConfiguration yaml()
    {
        return yaml;
    }
}
