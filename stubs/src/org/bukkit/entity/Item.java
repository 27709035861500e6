// Stand-in for Paper's org.bukkit.entity.Item: a dropped item.
package org.bukkit.entity;

public interface Item extends Entity {
}
