// Stand-in for a connected player: location, game mode, permissions, metadata, inventory and an
// open menu; what the server shows him (chat, titles, action bar, sounds) is printed.
package standin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public final class StandInPlayer implements Player, EntityScheduler {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInInventory inventory = new StandInInventory(36, this, "Inventory");
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final boolean op;
    private volatile Location location;
    private volatile GameMode mode = GameMode.SURVIVAL;
    volatile boolean dead;
    volatile boolean online = true;
    volatile boolean vanished;
    private volatile Inventory open;

    StandInPlayer(StandInServer server, String name, UUID id, Location location, boolean op) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
        this.op = op;
    }

    private void show(String kind, String text) {
        server.out("[" + name + kind + "] " + StandInServer.readable(text));
    }

    @Override
    public void sendMessage(String message) {
        show("", message);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, op);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    void move(Location to) {
        location = to;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        // Completes at once with true and fires no teleport event, unlike Paper, which can finish
        // later and fires PlayerTeleportEvent.
        location = to.clone();
        show("", "(teleported to " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ() + ")");
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public EntityScheduler getScheduler() {
        return this;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        // The retired callback never runs; a player who has left gives null, as Paper does for a
        // retired entity.
        return online ? server.ticks.schedule(plugin, task, 1, 0) : null;
    }

    @Override
    public boolean hasMetadata(String key) {
        // Only the key vanished is ever present, always with the value true.
        return key.equals("vanished") && vanished;
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        if (!hasMetadata(key)) return List.of();
        return List.of(new MetadataValue() {
            @Override
            public Object value() {
                return true;
            }

            @Override
            public boolean asBoolean() {
                return true;
            }
        });
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, and closeInventory fires no InventoryCloseEvent, unlike
        // Bukkit.
        open = inventory;
        show("", "(opens \"" + ((StandInInventory) inventory).title + "\")");
        return getOpenInventory();
    }

    @Override
    public InventoryView getOpenInventory() {
        Inventory top = open;
        // With nothing open, Bukkit's top inventory is the crafting grid; here the player's own
        // inventory is the top as well.
        return new StandInInventory.View(top == null ? inventory : top, inventory, this);
    }

    boolean hasOpen() {
        return open != null;
    }

    @Override
    public void closeInventory() {
        Inventory top = open;
        if (top == null) return;
        open = null;
        show("", "(closes \"" + ((StandInInventory) top).title + "\")");
    }

    @Override
    public GameMode getGameMode() {
        return mode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.mode = mode;
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show(" title", title + " | " + subtitle);
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        show(" sound", sound + " " + volume + " " + pitch);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                show(position == ChatMessageType.ACTION_BAR ? " actionbar" : "", BaseComponent.toLegacyText(components));
            }
        };
    }
}
