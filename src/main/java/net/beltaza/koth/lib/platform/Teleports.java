package net.beltaza.koth.lib.platform;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Teleports, die auf Paper und Folia gleich laufen.
 */
public final class Teleports {

    private Teleports() {
    }

    /** Teleportiert und meldet danach, ob es geklappt hat. */
    public static void nach(Plugin plugin, Player player, Location target, Consumer<Boolean> done) {
        player.teleportAsync(target).whenComplete((ok, error) -> done.accept(error == null && Boolean.TRUE.equals(ok)));
    }
}
