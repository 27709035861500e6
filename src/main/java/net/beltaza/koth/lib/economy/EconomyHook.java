package net.beltaza.koth.lib.economy;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Geld ueber Vault. Ohne Vault oder ohne Wirtschaft bleibt der Haken leer.
 */
public final class EconomyHook {

    /**
     * Das Ergebnis einer Gutschrift. Ohne Wirtschaft ist sie weder erledigt noch abgelehnt.
     */
    public record Booking(boolean done, boolean refused, String reason) {
    }

    private final Plugin plugin;
    private volatile Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Sucht die Wirtschaft, die Vault anbietet - nur aufrufen, wenn Vault geladen ist. */
    public void hook() {
        RegisteredServiceProvider<Economy> provider =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        economy = provider == null ? null : provider.getProvider();
    }

    public boolean available() {
        return economy != null;
    }

    public Booking credit(Player player, double amount) {
        Economy current = economy;
        if (current == null) return new Booking(false, false, null);
        EconomyResponse response = current.depositPlayer(player, amount);
        return response.transactionSuccess()
                ? new Booking(true, false, null)
                : new Booking(false, true, response.errorMessage);
    }

    /** Ein Betrag mit zwei Nachkommastellen. */
    public static String format(double amount) {
        return String.format(Locale.ROOT, "%,.2f", amount);
    }
}
