// Stand-in for a Paper server: loads the stand-in plugins (PlaceholderAPI, Vault, SKTeam) and
// plugins/*.jar by their plugin.yml, hands them commands, permissions, events and ticks, and takes
// console lines on standard input. Prints one line for every chat message, title, action bar, boss
// bar change, sound and log line. Tests run it in-process: start(true) loads the plugin whose
// plugin.yml is on the classpath, run(line) takes a console line and tick(n) moves time.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager {
    private static final Map<String, String> STAND_INS = new LinkedHashMap<>();

    static {
        STAND_INS.put("PlaceholderAPI", "name: PlaceholderAPI\nversion: 2.11.6\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin\n");
        STAND_INS.put("Vault", "name: Vault\nversion: 1.7.3\nmain: net.milkbowl.vault.Vault\n");
        STAND_INS.put("SKTeam", "name: SKTeam\nversion: 1.0\nmain: standin.SKTeam\ncommands:\n  team: {}\n");
    }

    private static final Pattern HEX = Pattern.compile("§x((?:§[0-9a-fA-F]){6})");

    private record Listening(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private final File folder;
    private final Set<String> without;
    final Ticks ticks = new Ticks(this);
    private final Logger logger = logger(null);
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            out("[console] " + plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission check passes here, even for nodes whose default is false, which the
            // Bukkit console is refused.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> known = new HashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<Plugin, Map<?, ?>> descriptions = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listening> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Set<StandInBossBar> changedBars = new LinkedHashSet<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private boolean echo = true;

    public StandInServer(File folder, Collection<String> without) {
        this.folder = folder;
        this.without = new LinkedHashSet<>(without);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(".");
        List<String> without = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) {
                without.add(args[++i]);
            } else {
                folder = new File(args[i]);
            }
        }
        StandInServer server = new StandInServer(folder, without);
        server.start(false);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                server.out("Console input failed: " + e);
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long resumeAt = 0;
        long next = System.nanoTime();
        while (true) {
            String line;
            while (System.nanoTime() >= resumeAt && (line = lines.poll()) != null) {
                if (line.isBlank()) continue;
                server.out("> " + line);
                String[] words = line.trim().split("\\s+");
                if (words[0].equalsIgnoreCase("stop")) {
                    server.stop();
                    System.exit(0);
                } else if (words[0].equalsIgnoreCase("wait") && words.length > 1) {
                    resumeAt = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                } else {
                    server.run(line);
                }
            }
            server.tick(1);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
    }

    // ------------------------------------------------------------------ start and stop

    /** Loads and enables the stand-in plugins, plugins/*.jar and, when asked, the plugin on the classpath. */
    public void start(boolean fromClasspath) throws Exception {
        load(fromClasspath);
        enable();
    }

    /** Loads the plugins without enabling them. */
    public void load(boolean fromClasspath) throws Exception {
        Bukkit.setServer(this);
        worlds.put("world", new StandInWorld(this, "world"));
        out("Starting the stand-in server in " + folder.getAbsoluteFile().toPath().normalize());
        for (Map.Entry<String, String> standIn : STAND_INS.entrySet()) {
            if (!without.contains(standIn.getKey())) load(standIn.getValue(), getClass().getClassLoader(), null);
        }
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                URL url = jar.toURI().toURL();
                URLClassLoader loader = new URLClassLoader(new URL[] {url}, getClass().getClassLoader());
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) {
                    logger.severe("Could not load " + jar + ": no plugin.yml");
                    continue;
                }
                load(read(yml), loader, url);
            }
        }
        if (fromClasspath) {
            URL yml = Thread.currentThread().getContextClassLoader().getResource("plugin.yml");
            load(read(yml), Thread.currentThread().getContextClassLoader(), new URL(yml, "."));
        }
    }

    /** Enables the loaded plugins in load order. */
    public void enable() {
        for (JavaPlugin plugin : plugins) {
            out("[INFO] [" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException | LinkageError e) {
                logger.severe("Error occurred while enabling " + plugin.getName() + ": " + e);
                e.printStackTrace();
                disablePlugin(plugin);
            }
        }
        out("Done. Console lines: join, quit, kill, move, gamemode, vanish, perm, as, tab, click, menuclick, inv, "
                + "block, world, wait, balance, team, papi, stop; anything else runs as a console command.");
    }

    private static String read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void load(String yml, ClassLoader loader, URL source) throws Exception {
        Map<?, ?> description = new Yaml().load(yml);
        String name = String.valueOf(description.get("name"));
        String main = String.valueOf(description.get("main"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, String.valueOf(description.get("version")), main),
                new File(folder, "plugins/" + name), source, logger(name));
        plugins.add(plugin);
        descriptions.put(plugin, description);
        if (description.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                String label = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
                List<String> aliases = new ArrayList<>();
                if (entry.getValue() instanceof Map<?, ?> options) {
                    Object raw = options.get("aliases");
                    if (raw instanceof List<?> list) {
                        list.forEach(alias -> aliases.add(String.valueOf(alias).toLowerCase(Locale.ROOT)));
                    } else if (raw != null) {
                        aliases.add(String.valueOf(raw).toLowerCase(Locale.ROOT));
                    }
                }
                PluginCommand command = new PluginCommand(label, aliases, plugin);
                List<String> labels = new ArrayList<>(aliases);
                labels.add(0, label);
                for (String each : labels) {
                    commands.putIfAbsent(each, command);
                    commands.put(name.toLowerCase(Locale.ROOT) + ":" + each, command);
                }
            }
        }
    }

    /** Disables every plugin, last loaded first. */
    public void stop() {
        List<JavaPlugin> order = new ArrayList<>(plugins);
        Collections.reverse(order);
        for (JavaPlugin plugin : order) disablePlugin(plugin);
        out("Stopped.");
    }

    // ------------------------------------------------------------------ output

    private Logger logger(String plugin) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                out("[" + record.getLevel() + "] " + (plugin == null ? "" : "[" + plugin + "] ")
                        + new SimpleFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : " - " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    /** Prints a line and keeps it for tests. */
    public void out(String line) {
        output.add(line);
        if (echo) System.out.println(line);
    }

    /** Everything printed so far. */
    public List<String> output() {
        return output;
    }

    /** Whether lines also go to standard output. */
    public void echo(boolean echo) {
        this.echo = echo;
    }

    /** Colour codes as the & form: §c as &c, a hex colour as &#RRGGBB. */
    public static String readable(String text) {
        if (text == null) return "";
        return HEX.matcher(text).replaceAll(hex -> "&#" + hex.group(1).replace("§", "")).replace('§', '&');
    }

    private static String plain(String text) {
        return text == null ? "" : text.replaceAll("§x(§[0-9a-fA-F]){6}|§[0-9a-fk-orA-FK-OR]", "");
    }

    void changed(StandInBossBar bar) {
        synchronized (changedBars) {
            changedBars.add(bar);
        }
    }

    private void printBars() {
        List<StandInBossBar> bars;
        synchronized (changedBars) {
            bars = new ArrayList<>(changedBars);
            changedBars.clear();
        }
        bars.forEach(StandInBossBar::print);
    }

    // ------------------------------------------------------------------ console lines and time

    /** Runs the server for the given number of ticks, without waiting. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            ticks.tick();
            printBars();
        }
    }

    /** Tasks the plugin still has waiting. */
    public long pendingTasks(Plugin plugin) {
        return ticks.pending(plugin);
    }

    /** One console line (see the README); anything that is no console word runs as a console command. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
                case "quit" -> {
                    StandInPlayer player = player(w[1]);
                    online.remove(player.getName().toLowerCase(Locale.ROOT));
                    player.online = false;
                    out(player.getName() + " left the game");
                    callEvent(new PlayerQuitEvent(player));
                }
                case "kill" -> {
                    StandInPlayer player = player(w[1]);
                    player.dead = true;
                    out(player.getName() + " died");
                    callEvent(new PlayerDeathEvent(player));
                }
                case "move" -> {
                    StandInPlayer player = player(w[1]);
                    player.dead = false;
                    player.move(new Location(world(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                            Double.parseDouble(w[5]), player.getLocation().getYaw(), 0F));
                }
                case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
                case "vanish" -> player(w[1]).vanished = Boolean.parseBoolean(w[2]);
                case "perm" -> player(w[1]).permissions.put(w[2], Boolean.parseBoolean(w[3]));
                case "as" -> dispatchCommand(player(w[1]), rest(line, 2).replaceFirst("^/", ""));
                case "tab" -> tab(w[1].equalsIgnoreCase("console") ? console : player(w[1]), rest(line, 2));
                case "click" -> click(player(w[1]), w[2].equalsIgnoreCase("left"),
                        Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                case "menuclick" -> menuClick(player(w[1]), Integer.parseInt(w[2]));
                case "inv" -> inventory(player(w[1]));
                case "block" -> world(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                        Integer.parseInt(w[4])).setType(Material.valueOf(w[5].toUpperCase(Locale.ROOT)));
                case "world" -> worlds.computeIfAbsent(w[1], name -> new StandInWorld(this, name));
                case "wait" -> tick((int) Math.round(Double.parseDouble(w[1]) * 20));
                case "balance" -> balance(w[1]);
                case "team" -> team(w[1], w[2], rest(line, 3));
                case "papi" -> out("[papi] " + readable(PlaceholderAPI.setPlaceholders(offline(w[1]), rest(line, 2))));
                default -> dispatchCommand(console, line.trim().replaceFirst("^/", ""));
            }
        } catch (RuntimeException e) {
            out("Could not run '" + line.trim() + "': " + e);
        }
        printBars();
    }

    private static String rest(String line, int words) {
        String[] parts = line.replaceFirst("^\\s+", "").split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private void join(String name, boolean op) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalStateException(name + " is online already");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, id, new Location(worlds.get("world"), 0.5, 64, 30.5), op);
        online.put(name.toLowerCase(Locale.ROOT), player);
        known.put(name.toLowerCase(Locale.ROOT), player);
        out(name + " joined the game" + (op ? " (op)" : ""));
        callEvent(new PlayerJoinEvent(player));
    }

    /** An online player by name. */
    public StandInPlayer player(String name) {
        StandInPlayer player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Player offline(String name) {
        StandInPlayer player = known.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " has never joined");
        return player;
    }

    private World world(String name) {
        World world = worlds.get(name);
        if (world == null) throw new IllegalArgumentException("No world " + name);
        return world;
    }

    private void tab(CommandSender sender, String line) {
        // a line ending in a space asks for the next argument, which starts empty
        String[] words = line.split("\\s+", -1);
        List<String> args = new ArrayList<>(Arrays.asList(words).subList(1, words.length));
        if (args.isEmpty()) args.add("");
        PluginCommand command = getPluginCommand(words[0].replaceFirst("^/", ""));
        List<String> found = command == null ? List.of() : command.tabComplete(sender, words[0], args.toArray(new String[0]));
        out("[tab] " + String.join(", ", found));
    }

    private void click(StandInPlayer player, boolean left, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        ItemStack hand = player.getInventory().getItemInMainHand();
        callEvent(new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, block, EquipmentSlot.HAND));
    }

    private void menuClick(StandInPlayer player, int rawSlot) {
        if (!player.hasOpen()) throw new IllegalStateException(player.getName() + " has no inventory open");
        InventoryClickEvent click = new InventoryClickEvent(player.getOpenInventory(), rawSlot);
        callEvent(click);
        Inventory clicked = click.getClickedInventory();
        ItemStack item = click.getCurrentItem();
        // what a click does when nothing cancels it: the item moves into the player's own inventory
        if (!click.isCancelled() && item != null && clicked != player.getInventory()) {
            // A click that nothing cancels moves the item straight into the player's inventory; on
            // a real server a plain click puts it on the cursor.
            clicked.setItem(click.getSlot(), null);
            player.getInventory().addItem(item);
            out("[" + player.getName() + "] (takes " + item + ")");
        }
    }

    private void inventory(StandInPlayer player) {
        ItemStack[] own = player.getInventory().getContents();
        for (int slot = 0; slot < own.length; slot++) {
            if (own[slot] != null) out("[" + player.getName() + " inv] " + slot + ": " + own[slot]);
        }
        if (player.hasOpen()) {
            StandInInventory top = (StandInInventory) player.getOpenInventory().getTopInventory();
            out("[" + player.getName() + " open] \"" + readable(top.title) + "\", " + top.getSize() + " slots");
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (top.getItem(slot) != null) out("[" + player.getName() + " open] " + slot + ": " + top.getItem(slot));
            }
        }
    }

    private void balance(String name) {
        RegisteredServiceProvider<Economy> economy = getRegistration(Economy.class);
        if (economy == null) throw new IllegalStateException("No economy is installed");
        out("[economy] " + name + " has " + String.format(Locale.ROOT, "%.2f", economy.getProvider().getBalance(offline(name))));
    }

    private void team(String name, String id, String teamName) {
        if (!(getPlugin("SKTeam") instanceof SKTeam teams)) throw new IllegalStateException("SKTeam is not loaded");
        teams.join(offline(name).getUniqueId(), id, teamName.isBlank() ? id : teamName);
        out("[SKTeam] " + name + " is in team " + id);
    }

    /** Plugin.yml permission defaults: true, false, op and not op; undeclared nodes only for ops. */
    boolean permissionDefault(String node, boolean op) {
        // Defaults come from the first plugin.yml found in hash-map order that declares the node;
        // Bukkit also applies the children of a permission, which are not read here.
        for (Map<?, ?> description : descriptions.values()) {
            if (description.get("permissions") instanceof Map<?, ?> permissions
                    && permissions.get(node) instanceof Map<?, ?> permission) {
                String value = String.valueOf(permission.get("default")).toLowerCase(Locale.ROOT);
                return switch (value) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "!op", "notop" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    // ------------------------------------------------------------------ Server

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Ticks getScheduler() {
        // The Bukkit scheduler and Paper's global and region schedulers are all this one tick
        // queue, whereas Paper keeps them as separate schedulers.
        return ticks;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return ticks;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return ticks;
    }

    @Override
    public World getWorld(String name) {
        // Exact-case lookup; Bukkit's getWorld ignores case.
        return worlds.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a copy taken now, while Bukkit returns a live unmodifiable view of the online
        // players.
        return List.copyOf(online.values());
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // The flags are ignored, so no bar here darkens the sky, plays boss music or creates fog
        // as Bukkit's flags would.
        return new StandInBossBar(this, title, color, style);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(size, owner, title);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        if (words[0].equalsIgnoreCase("say")) {
            // the one vanilla command the stand-in has: a broadcast
            out("[say] [" + sender.getName() + "] " + readable(rest(commandLine, 1)));
            return true;
        }
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            logger.severe("Unhandled exception executing '" + commandLine + "' in " + command.getPlugin().getName() + ": " + e);
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ------------------------------------------------------------------ PluginManager

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) return plugin;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned; Bukkit also registers
        // non-public handler methods declared on the listener class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            listeners.add(new Listening(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
        }
        List<Listening> sorted = new ArrayList<>(listeners);
        // One list for all events, sorted by priority; the sort is stable, so handlers of equal
        // priority keep their registration order, as in Bukkit.
        sorted.sort(Comparator.comparing(Listening::priority));
        listeners.clear();
        listeners.addAll(sorted);
    }

    @Override
    public void callEvent(Event event) {
        for (Listening each : listeners) {
            if (!each.method().getParameterTypes()[0].isInstance(event) || !each.plugin().isEnabled()) continue;
            if (each.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                each.method().invoke(each.listener(), event);
            } catch (InvocationTargetException e) {
                logger.severe("Could not pass event " + event.getEventName() + " to " + each.plugin().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        out("[INFO] [" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            java.setEnabled(false);
        } catch (RuntimeException | LinkageError e) {
            logger.severe("Error occurred while disabling " + plugin.getName() + ": " + e);
            e.printStackTrace();
        }
        ticks.cancelAll(plugin);
        listeners.removeIf(each -> each.plugin() == plugin);
        services.values().removeIf(each -> each.getPlugin() == plugin);
    }

    // ------------------------------------------------------------------ ServicesManager

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // One provider per service: a new registration replaces the old whatever its priority,
        // whereas Bukkit keeps all providers and getRegistration returns the one with the highest
        // priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
