// Stand-in for Paper's org.bukkit.entity.Entity, with Folia's per-entity scheduler.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isDead();

    CompletableFuture<Boolean> teleportAsync(Location location);

    EntityScheduler getScheduler();

    boolean hasMetadata(String key);

    List<MetadataValue> getMetadata(String key);
}
