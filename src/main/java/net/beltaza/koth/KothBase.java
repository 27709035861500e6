package net.beltaza.koth;

import java.util.Map;

import net.beltaza.koth.lib.SKModule;
import net.beltaza.koth.lib.config.ConfigFile;
import net.beltaza.koth.lib.economy.EconomyHook;
import net.beltaza.koth.lib.platform.Startup;
import net.beltaza.koth.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * The plugin shell. Holds the shared things: config (settings.yml),
 * messages, Vault and the startup message. A feature (SKKoth) is implemented
 * by subclassing KothBase.
 * <p>
 * {@link #start()} is called after the config is loaded. Throw an
 * exception to signal a startup problem - the plugin then disables itself.
 * {@link #stop()} is called on disable.
 */
public abstract class KothBase extends SKModule {

    /**
     * The config can be swapped out via {@link #reloadConfigFile()}.
     * Volatile lets {@link #config()} see the new one from all threads.
     */
    private volatile ConfigFile config;

    private EconomyHook economy;

    /** Feature start; may throw to signal a startup problem. */
    protected abstract void start() throws Exception;

    /** Feature stop; optional. */
    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // The config is loaded before start(), so the feature can read it from the beginning.
        config = new ConfigFile(this, "settings.yml").load(true);
        economy = new EconomyHook(this);
        // The hook is always created, but it only hooks into Vault when Vault is installed.
        if (getServer().getPluginManager().getPlugin("Vault") != null) {
            economy.hook();
        }
        try {
            start();
            Startup.melde(this);
        } catch (Exception e) {
            // Any exception from start() is logged with the config path, and the plugin disables
            // itself. In that case the startup message is not sent.
            getLogger().severe("Startup failed - check plugins/"
                + getName() + "/" + config.realPath());
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    /** Feature configuration (plugins/&lt;Plugin&gt;/settings.yml), live. */
    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    /** Replaces the plugin configuration with a fresh one from disk. */
    protected void reloadConfigFile() {
        // The new config is assigned in a single volatile write. Readers see either the old config
        // or the new one, never a partial one.
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    /** The global prefix - empty when missing. */
    protected String prefix() {
        String prefix = config.yaml().getString("prefix", "");
        // The null check keeps prefix() from ever returning null.
        return prefix == null ? "" : prefix;
    }

    /**
     * Sends a message (Text legacy codes &amp;), always with the global
     * prefix. {@code placeholders} fill the placeholder tokens. Empty or
     * missing messages are not sent.
     */
    public void message(CommandSender target, String key, Map<String, String> placeholders) {
        String template = config.yaml().getString("messages." + key, "");
        // Missing or empty templates send nothing, so the prefix is never sent on its own.
        if (template == null || template.isEmpty()) return;
        target.sendMessage(Text.chat(Text.apply(prefix() + template, placeholders)));
    }

    public void message(CommandSender target, String key) {
        message(target, key, Map.of());
    }

    /** A message as text (scoreboard, menu) - without the prefix. */
    String text(String key, Map<String, String> placeholders) {
        String template = config.yaml().getString("messages." + key, "");
        // No prefix here. A missing key gives "".
        return template == null ? "" : Text.apply(template, placeholders);
    }
}
