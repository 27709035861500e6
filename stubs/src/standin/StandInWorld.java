// Stand-in for a server world: a name, the blocks set by the console (air elsewhere) and
// dropped items, which are only reported.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Stores block types by coordinates, air elsewhere, and only logs item drops.
 */
final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        String key = x + " " + y + " " + z;
        return new Block() {
            @Override
            public Material getType() {
                return blocks.getOrDefault(key, Material.AIR);
            }

            @Override
            public void setType(Material type) {
                blocks.put(key, type);
            }

            @Override
            public Location getLocation() {
                return new Location(StandInWorld.this, x, y, z);
            }
        };
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        server.out("[" + name + "] dropped " + item + " at " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
        // Spawns nothing and gives null, unlike Bukkit, which returns the dropped Item.
        return null;
    }
}
