package net.beltaza.koth.lib.platform;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Etwas fuer jeden Spieler, der online ist.
 */
public final class Players {

    private Players() {
    }

    /** Auf Folia auf dem Thread jedes Spielers, sonst (und solange das Plugin nicht aktiv ist) sofort. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (Scheduler.folia() && plugin.isEnabled()) {
                // A player who left in the meantime takes no task and is skipped.
                player.getScheduler().run(plugin, ignored -> action.accept(player), null);
            } else {
                action.accept(player);
            }
        }
    }
}
