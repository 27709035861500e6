/*
 * Registers a PlaceholderAPI expansion under the identifier "skkoth" that hands every request to
 * the plugin and reports the plugin's own version.
 */
package net.beltaza.koth;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI: {@code %skkoth_*%}. All requests are forwarded to
 * {@link KothPlugin#placeholder(OfflinePlayer, String)}.
 */
final class KothPlaceholders extends PlaceholderExpansion {

    private final KothPlugin plugin;

    private KothPlaceholders(KothPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(KothPlugin plugin) {
        // With the constructor private, this is the only way to create the expansion; it returns
        // PlaceholderAPI's registration result.
        return new KothPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skkoth";
    }

    @Override
    public String getAuthor() {
        return "Example Studio";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Stay registered across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // params is the part of the placeholder after the identifier and its underscore.
        return plugin.placeholder(player, params);
    }
}
