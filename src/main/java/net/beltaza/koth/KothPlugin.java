/*
 * Runs a king-of-the-hill game on a Bukkit server: it reads settings and hill definitions, drives
 * running sessions through two repeating tasks, and hands out announcements, titles, rewards and
 * placeholder values. start() builds the store, state, session manager (Koths) and Timetable, then
 * applySettings fills the volatile setting fields, and only then do the tasks start, since they
 * read all of these. A one-second ticker advances sessions and the timetable and redraws displays,
 * while a faster sampler feeds each online player to koths.observe whenever a session runs. The
 * /koth setup commands change koths.yml through editKoths under fileLock, then reread the hills
 * and reset the timetable; hills that are running keep going. Placeholder maps from sessionValues,
 * kothValues and menuValues feed chat messages, titles, the menu and PlaceholderAPI alike.
 */
package net.beltaza.koth;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.beltaza.koth.lib.config.ConfigFile;
import net.beltaza.koth.lib.economy.EconomyHook;
import net.beltaza.koth.lib.gui.Menu;
import net.beltaza.koth.lib.gui.MenuListener;
import net.beltaza.koth.lib.gui.Menus;
import net.beltaza.koth.lib.platform.Players;
import net.beltaza.koth.lib.platform.Scheduler;
import net.beltaza.koth.lib.platform.Teleports;
import net.beltaza.koth.lib.sound.Sounds;
import net.beltaza.koth.lib.storage.StorageFactory;
import net.beltaza.koth.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;

/**
 * SKKoth - king of the hill: settings, announcements, rewards, placeholders, events and the
 * {@code /koth} command.
 */
public final class KothPlugin extends KothBase implements CommandExecutor, TabCompleter, Listener {

  /**
   * Session manager; null until start() runs, which is why stop() checks it before shutting it
   * down.
   */
  private Koths koths;
  private Timetable timetable;
  /**
   * Per-hill last winner and next-start bookkeeping, read through lastWinner, won, nextIntervals
   * and setNext.
   */
  private KothState state;
  /**
   * Win counts per player UUID; joined and quit are called from the join and quit events and from
   * start() for players already online.
   */
  private WinStore store;
  private final TeamBridge teams = new TeamBridge();
  /**
   * Replaced as a whole on every (re)load and never changed in place, so a reader that takes defs
   * once keeps a consistent snapshot; def() looks entries up by the lower-cased id.
   */
  private volatile Map<String, KothDef> defs = Map.of();
  private volatile MenuFile menu;
  private volatile TimeText timeText;
  private volatile Sounds sounds;
  /** Millis source; exchangeable, so time can be set without a scheduler running. */
  volatile LongSupplier clock = System::currentTimeMillis;
  /**
   * Handles kept so cancelTasks can stop both timers before startTasks creates new ones.
   */
  private Scheduler.Task ticker;
  private Scheduler.Task sampler;
  /**
   * Clamped to 2..40 in applySettings; it sets the sampler period and, through staleMillis, how
   * long a sample stays valid.
   */
  private volatile int checkTicks = 10;
  private volatile Set<GameMode> ignoredModes = Set.of(GameMode.SPECTATOR, GameMode.CREATIVE);
  private volatile boolean ignoreVanished = true;
  /**
   * Raw, lower-cased teams.enabled value; teamsActive treats only false, off and no as switched
   * off.
   */
  private volatile String teamMode = "auto";
  /**
   * Template filled in reward() with %team%, %points% and %player%, then run as a console command.
   */
  private volatile String pointsCommand = "skteam:team admin score %team% add %points%";
  private volatile boolean barsEnabled = true;
  /**
   * After validation always one of server, world or nearby; barVisible switches on it.
   */
  private volatile String barScope = "server";
  private volatile double barRadius = 100.0;
  private volatile Map<String, BarColor> barColors = Map.of();
  private volatile BarStyle barStyle = BarStyle.SOLID;
  private volatile boolean actionBarEnabled = true;
  private volatile double actionBarRadius = 0.0;
  /**
   * True only when announce.scope is exactly world; any other value behaves like server.
   */
  private volatile boolean worldScope;
  private volatile boolean consoleAnnounce = true;
  /**
   * Milliseconds between capture announcements; a negative configured value is kept as -1.
   */
  private volatile long captureCooldown = 10_000L;
  private volatile boolean titles = true;
  private volatile int titleIn = 10;
  private volatile int titleStay = 60;
  private volatile int titleOut = 20;
  /**
   * True only when capture.on-timeout reads leader.
   */
  private volatile boolean timeoutLeader;
  /**
   * Milliseconds handed to timetable.reset; applySettings never lets it drop below 5000.
   */
  private volatile long catchUp = 60_000L;
  /**
   * Never reset, so the missing-economy warning is logged at most once per plugin lifetime, even
   * across reloads.
   */
  private volatile boolean warnedNoEconomy;
  /**
   * Two corners per player: index 0 holds corner 1, index 1 corner 2. Cleared on quit.
   */
  private final Map<UUID, Location[]> selections = new ConcurrentHashMap<>();
  /**
   * Marker key written into the wand's persistent data; wand() and isWand() both need it, so it is
   * set first in start().
   */
  private NamespacedKey wandKey;
  /**
   * Serialises editKoths, so two setup commands cannot read and rewrite koths.yml at the same
   * time.
   */
  private final Object fileLock = new Object();

  @Override
  protected void start() {
    // Must exist before the listener is registered, because onInteract calls isWand with it.
    wandKey = new NamespacedKey(this, "koth-wand");
    store = new WinStore(this,
        StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
    state = new KothState(this);
    koths = new Koths(this);
    timetable = new Timetable(this);
    // Fills defs, catchUp, sounds, timeText and menu; the timetable.reset below and the tasks
    // depend on these values.
    applySettings();
    getServer().getPluginManager().registerEvents(new MenuListener(this), this);
    getServer().getPluginManager().registerEvents(this, this);
    PluginCommand koth = getCommand("koth");
    if (koth == null) {
      getLogger().warning("Command /koth is missing from plugin.yml.");
    } else {
      koth.setExecutor(this);
      koth.setTabCompleter(this);
      PluginCommand owner = getServer().getPluginCommand("koth");
      // getPluginCommand resolves the plain label; if it returns a command that does not belong
      // here, another plugin won the name.
      if (owner != null && !owns(owner)) {
        // Another plugin registered /koth and loaded first; the fallback names still reach us.
        getLogger().warning("/koth belongs to " + owner.getPlugin().getName()
            + " on this server - it registered the same command and loaded first. "
            + "Use /skkoth or /skkoth:koth, which always reach this plugin.");
      }
    }
    // The expansion is only registered when PlaceholderAPI is loaded; register returns false when
    // it refuses.
    if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
      if (KothPlaceholders.register(this)) {
        getLogger().info("PlaceholderAPI hooked: %skkoth_...% is available.");
      } else {
        getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
      }
    }
    // Players already online count as joined.
    for (Player online : List.copyOf(Bukkit.getOnlinePlayers())) {
      store.joined(online.getUniqueId());
    }
    // Nothing runs yet at startup, so the set of running ids passed is empty; reload passes
    // koths.runningIds() instead.
    timetable.reset(defs.values(), now(), state.nextIntervals(),
        catchUp, Set.of());
    // Started last, because both tasks use koths, timetable and defs.
    startTasks();
    getLogger().info("SKKoth ready - " + defs.size() + " hill(s), "
        + scheduledCount() + " on a timer"
        + (teamsActive() ? ", SKTeam teams count as one side" : "")
        + (Scheduler.folia() ? ", running on Folia." : "."));
  }

  @Override
  protected void stop() {
    // Close this plugin's open menus.
    Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
    cancelTasks();
    if (koths != null) {
      koths.shutdown();
    }
    if (state != null) {
      state.shutdown();
    }
    if (store != null) {
      store.shutdown();
    }
  }

  /**
   * Any old timers are cancelled first, so calling this again on reload never leaves two tickers
   * running.
   */
  private void startTasks() {
    cancelTasks();
    // Runs every 20 ticks after a 20-tick delay; sessions advance before the timetable, and
    // displays are pushed last, so they show that second's result.
    ticker = Scheduler.timer(this, () -> {
      long now = now();
      koths.tick(now);
      timetable.tick(now, defs.values(), Bukkit.getOnlinePlayers().size());
      koths.pushDisplays();
    }, 20L, 20L);
    // The period is read once here, so a changed check-ticks value only takes effect when
    // startTasks runs again, as reload() does.
    int every = checkTicks;
    sampler = Scheduler.timer(this, () -> {
      // Skips the per-player pass when no hill is running.
      if (koths.sessions().isEmpty()) {
        return;
      }
      // The time is read per player, so a pass spread over many players passes each one the
      // current time.
      Players.each(this, player -> koths.observe(player, now()));
    }, every, every);
  }

  private void cancelTasks() {
    if (ticker != null) {
      ticker.cancel();
      ticker = null;
    }
    if (sampler != null) {
      sampler.cancel();
      sampler = null;
    }
  }

  /**
   * Counts hills whose schedule is active, which means they start on a timer rather than only by
   * command.
   */
  private int scheduledCount() {
    int count = 0;
    for (KothDef def : defs.values()) {
      if (def.schedule.active()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Each setting is built in a local first and then assigned in one step to its volatile field, so
   * a task on another thread never sees a half-built set, list or map.
   */
  private void applySettings() {
    YamlConfiguration config = config().yaml();
    Sounds newSounds = new Sounds(config.getConfigurationSection("sounds"));
    sounds = newSounds;
    MenuListener.useSounds(this, newSounds);
    timeText = new TimeText(config.getConfigurationSection("time-format"));
    // Out-of-range values are clamped: 1 becomes 2, 100 becomes 40, and an unset key gives 10.
    checkTicks = Math.max(2, Math.min(40, config.getInt("capture.check-ticks", 10)));
    Set<GameMode> ignored = EnumSet.noneOf(GameMode.class);
    // Unknown entries are logged and skipped; an empty list leaves no game mode ignored.
    for (String raw : config.getStringList("capture.ignore-gamemodes")) {
      try {
        ignored.add(GameMode.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
      } catch (IllegalArgumentException badEntry) {
        getLogger().warning("capture.ignore-gamemodes: '" + raw + "' is not a game mode - skipped.");
      }
    }
    ignoredModes = Set.copyOf(ignored);
    ignoreVanished = config.getBoolean("capture.ignore-vanished", true);
    String timeout = config.getString("capture.on-timeout", "nobody")
        .trim().toLowerCase(Locale.ROOT);
    // Only a warning: timeoutLeader below ends up false for anything except leader, so bad values
    // act like nobody.
    if (!timeout.equals("nobody") && !timeout.equals("leader")) {
      getLogger().warning("capture.on-timeout '" + timeout
          + "' is neither nobody nor leader - using nobody.");
    }
    timeoutLeader = timeout.equals("leader");
    teamMode = config.getString("teams.enabled", "auto").trim().toLowerCase(Locale.ROOT);
    pointsCommand = config.getString("teams.points-command",
        "skteam:team admin score %team% add %points%");
    // Only a warning; teamsActive still returns teams.present(), which is false here, so players
    // count singly.
    if (teamMode.equals("true") && !teams.present()) {
      getLogger().warning(
          "teams.enabled is true, but SKTeam is not running - every player is his own side.");
    }
    // Boss bar and action bar.
    barsEnabled = config.getBoolean("bossbar.enabled", true);
    barScope = config.getString("bossbar.show-to", "server").trim().toLowerCase(Locale.ROOT);
    // An unknown scope is rewritten to server, so barVisible never sees other values.
    if (!barScope.equals("server") && !barScope.equals("world") && !barScope.equals("nearby")) {
      getLogger().warning("bossbar.show-to '" + barScope
          + "' is not server, world or nearby - using server.");
      barScope = "server";
    }
    // Negative radii become 0, so nearby then only shows the bar at distance 0.
    barRadius = Math.max(0.0, config.getDouble("bossbar.radius", 100.0));
    // Keys capturing, contested and empty match the bar states; barColor answers WHITE for any
    // other key.
    Map<String, BarColor> colors = new HashMap<>();
    colors.put("capturing", color(config.getString("bossbar.color-capturing", "YELLOW"),
        BarColor.YELLOW));
    colors.put("contested", color(config.getString("bossbar.color-contested", "RED"),
        BarColor.RED));
    colors.put("empty", color(config.getString("bossbar.color-empty", "WHITE"), BarColor.WHITE));
    barColors = Map.copyOf(colors);
    // valueOf throws for unknown names, and the catch falls back to SOLID.
    try {
      barStyle = BarStyle.valueOf(
          config.getString("bossbar.style", "SOLID").trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException badStyle) {
      getLogger().warning("bossbar.style is not SOLID or SEGMENTED_6/10/12/20 - using SOLID.");
      barStyle = BarStyle.SOLID;
    }
    actionBarEnabled = config.getBoolean("actionbar.enabled", true);
    actionBarRadius = Math.max(0.0, config.getDouble("actionbar.radius", 0.0));
    // Broadcasts.
    String scope = config.getString("announce.scope", "server").trim().toLowerCase(Locale.ROOT);
    // Unlike barScope the string is not stored; worldScope simply stays false for anything but
    // world.
    if (!scope.equals("server") && !scope.equals("world")) {
      getLogger().warning("announce.scope '" + scope + "' is neither server nor world - using server.");
    }
    worldScope = scope.equals("world");
    consoleAnnounce = config.getBoolean("announce.console", true);
    double cooldownSeconds = config.getDouble("announce.capture-cooldown-seconds", 10.0);
    // Seconds to milliseconds, rounded: 10 gives 10000, 2.5 gives 2500, any negative gives -1.
    captureCooldown = cooldownSeconds < 0 ? -1L : Math.round(cooldownSeconds * 1000.0);
    titles = config.getBoolean("announce.title.enabled", true);
    // Fades may be 0 ticks, but stay is kept at least 1 tick so the title shows at all.
    titleIn = Math.max(0, config.getInt("announce.title.fade-in", 10));
    titleStay = Math.max(1, config.getInt("announce.title.stay", 60));
    titleOut = Math.max(0, config.getInt("announce.title.fade-out", 20));
    // Scheduler.
    catchUp = Math.round(Math.max(5.0, config.getDouble("catch-up-seconds", 60.0)) * 1000.0);
    // The hills.
    defs = KothDef.readAll(ConfigFile.shared(this, "koths.yml").load(false).yaml(), getLogger());
    for (KothDef def : defs.values()) {
      // A hill in an unloaded world stays in defs; start() and teleport() refuse it later.
      if (Bukkit.getWorld(def.zone.world()) == null) {
        // A hill whose world is not loaded stays defined, but cannot start.
        getLogger().warning("koths.yml koths." + def.id + ".world '" + def.zone.world()
            + "' is not loaded - this hill cannot start until it is.");
      }
      // Checked per hill, but warnedNoEconomy limits the log to the first paying hill.
      if (def.rewards.money() > 0 && !economy().available() && !warnedNoEconomy) {
        warnedNoEconomy = true;
        getLogger().warning("koths.yml pays money, but no Vault economy is installed - "
            + "items, commands and team points are still given.");
      }
    }
    menu = new MenuFile(this, "menu-koths.yml");
  }

  /**
   * Any runtime failure while parsing, not just an unknown name, falls back to the given colour
   * with a warning.
   */
  private BarColor color(String raw, BarColor fallback) {
    try {
      return BarColor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
    } catch (RuntimeException badColor) {
      getLogger().warning("bossbar colour '" + raw + "' is unknown (PINK BLUE RED GREEN YELLOW "
          + "PURPLE WHITE) - using " + fallback + ".");
      return fallback;
    }
  }

  /**
   * Every time value in this class comes through here, so replacing clock moves all timing
   * together.
   */
  long now() {
    return clock.getAsLong();
  }

  Koths koths() {
    return koths;
  }

  Timetable timetable() {
    return timetable;
  }

  KothState state() {
    return state;
  }

  WinStore store() {
    return store;
  }

  TeamBridge teams() {
    return teams;
  }

  Collection<KothDef> defs() {
    return defs.values();
  }

  /** Looks up a hill by id, case-insensitively. */
  KothDef def(String id) {
    // A null id answers null instead of throwing.
    return id == null ? null : defs.get(id.toLowerCase(Locale.ROOT));
  }

  MenuFile menu() {
    return menu;
  }

  /** True when teams count as one side: unless switched off, whenever SKTeam is present. */
  boolean teamsActive() {
    // auto, true and any other value follow whether SKTeam is present.
    return switch (teamMode) {
      case "false", "off", "no" -> false;
      default -> teams.present();
    };
  }

  /**
   * Three sample periods at 50 ms per tick, but never under 2 seconds: 10 check ticks give 1500,
   * raised to 2000; 40 give 6000.
   */
  long staleMillis() {
    return Math.max(2_000L, checkTicks * 50L * 3L);
  }

  long captureAnnounceCooldown() {
    return captureCooldown;
  }

  boolean timeoutGoesToLeader() {
    return timeoutLeader;
  }

  boolean barsEnabled() {
    return barsEnabled;
  }

  BarStyle barStyle() {
    return barStyle;
  }

  BarColor barColor(String key) {
    // Any key other than the three stored states answers WHITE.
    return barColors.getOrDefault(key, BarColor.WHITE);
  }

  /**
   * The <b>bossbar.show-to</b> decision, given whether the player is in the bar's world and
   * how far away he is.
   */
  boolean barVisible(boolean inWorld, double distance) {
    // Distance only matters for nearby. With a radius of 100, a player in the same world 80 blocks
    // away sees the bar, one 120 away does not; server shows it to everyone.
    return switch (barScope) {
      case "world" -> inWorld;
      case "nearby" -> inWorld && distance <= barRadius;
      default -> true;
    };
  }

  boolean actionBarEnabled() {
    return actionBarEnabled;
  }

  double actionBarRadius() {
    return actionBarRadius;
  }

  String time(long seconds) {
    // timeText is replaced on each applySettings, so the format follows the current config.
    return timeText.format(seconds);
  }

  void sound(Player player, String key) {
    // Read into a local once; it is null until applySettings has run.
    Sounds current = sounds;
    if (current != null) {
      current.play(player, key);
    }
  }

  /** Is this player allowed to take part in the race at all? */
  boolean eligible(Player player) {
    // Dead players and players without skkoth.capture never count toward a hill.
    if (player.isDead() || !player.hasPermission("skkoth.capture")) {
      return false;
    }
    if (ignoredModes.contains(player.getGameMode())) {
      return false;
    }
    // A player counts as vanished when any vanished metadata value reads true; with
    // ignore-vanished off the check is skipped entirely.
    if (ignoreVanished && player.hasMetadata("vanished")) {
      for (MetadataValue value : player.getMetadata("vanished")) {
        if (value.asBoolean()) {
          return false;
        }
      }
    }
    return true;
  }

  /** Placeholder table of a running session. */
  Map<String, String> sessionValues(Session.View view, Session.Holder holder, long now) {
    Map<String, String> values = new HashMap<>();
    // Null when the hill is no longer defined; the zone keys are then left out.
    KothDef def = def(view.id());
    values.put("koth", view.name());
    values.put("id", view.id());
    values.put("plain", Text.strip(view.name()));
    String nobody = text("nobody", Map.of());
    values.put("holder", view.holder() == null ? nobody : view.holder());
    values.put("team", view.team() == null ? text("no-team", Map.of()) : view.team());
    values.put("time_left", time(view.secondsLeftToCapture()));
    values.put("time_left_seconds", String.valueOf(view.secondsLeftToCapture()));
    values.put("progress", String.valueOf(view.percent()));
    values.put("ends_in", time(view.secondsToEnd(now)));
    // Capture time in whole seconds, truncated: 90500 ms shows as 90 seconds.
    values.put("capture", time(view.capture() / 1000));
    values.put("occupants", String.valueOf(view.occupants()));
    // The state text is built from the map as filled so far, so it can use koth, holder, time and
    // progress but not zone or player.
    values.put("state", text(stateKey(view), values));
    if (def != null) {
      putZone(values, def);
    }
    if (holder != null) {
      values.put("player", holder.name());
      values.put("team", holder.team() == null ? text("no-team", Map.of()) : holder.team());
    } else {
      values.put("player", values.get("holder"));
    }
    return values;
  }

  private static String stateKey(Session.View view) {
    // Every state other than CAPTURING or CONTESTED reads as empty.
    return switch (view.state()) {
      case CAPTURING -> "state-capturing";
      case CONTESTED -> "state-contested";
      default -> "state-empty";
    };
  }

  /**
   * x and z are the zone centre while y is its lowest block, not its middle.
   */
  private void putZone(Map<String, String> values, KothDef def) {
    values.put("world", def.zone.world());
    values.put("x", String.valueOf(def.zone.centreX()));
    values.put("y", String.valueOf(def.zone.minY()));
    values.put("z", String.valueOf(def.zone.centreZ()));
    values.put("pos1", def.zone.corner1());
    values.put("pos2", def.zone.corner2());
    values.put("size", def.zone.size());
  }

  /** Placeholder table of one hill - with or without its session. */
  Map<String, String> kothValues(KothDef def, Session.View view, long now) {
    // A running hill starts from its session values, which the definition values below then
    // overwrite; capture is thus always the configured time, not the session's.
    Map<String, String> values = view == null ? new HashMap<>() : sessionValues(view, null, now);
    values.put("koth", def.name);
    values.put("id", def.id);
    values.put("plain", Text.strip(def.name));
    putZone(values, def);
    values.put("capture", time(def.captureMillis / 1000));
    values.put("max", time(def.maxMillis / 1000));
    values.put("schedule", scheduleText(def.schedule));
    long nextStart = timetable.next(def.id);
    String next;
    if (view != null) {
      next = text("running", Map.of());
    } else if (nextStart == Long.MAX_VALUE) {
      next = text("never", Map.of());
    } else {
      // Rounds up to whole seconds and never goes below 0: 1500 ms left gives 2, 1000 gives 1, and
      // -5000 gives 0.
      next = time(Math.max(0, (nextStart - now + 999) / 1000));
    }
    values.put("next", next);
    // A running hill keeps the state text from sessionValues; only idle hills get state-idle.
    if (view == null) {
      values.put("state", text("state-idle", Map.of()));
    }
    // An empty last winner means none yet and is shown with the none text.
    values.put("last_winner", state.lastWinner(def.id).isEmpty()
        ? text("none", Map.of()) : state.lastWinner(def.id));
    return values;
  }

  /** Placeholder table of the menu's info item. */
  Map<String, String> menuValues() {
    Map<String, String> values = new HashMap<>();
    long now = now();
    values.put("active", String.valueOf(koths.sessions().size()));
    values.put("koths", String.valueOf(defs.size()));
    KothDef soonest = timetable.soonest(defs.values());
    values.put("next_koth", soonest == null ? text("none", Map.of()) : soonest.name);
    values.put("next", soonest == null ? text("never", Map.of())
        : time(Math.max(0, (timetable.next(soonest.id) - now + 999) / 1000)));
    // next_full reuses the already formatted next value inside the next-in text.
    values.put("next_full", soonest == null ? text("never", Map.of())
        : text("next-in", Map.of("koth", soonest.name, "time", values.get("next"))));
    values.put("last_winner", state.lastWinner().isEmpty()
        ? text("none", Map.of()) : state.lastWinner());
    return values;
  }

  /** A readable excerpt from the schedule. */
  String scheduleText(Schedule schedule) {
    if (!schedule.active()) {
      return text("schedule-manual", Map.of());
    }
    List<String> parts = new ArrayList<>();
    if (!schedule.times().isEmpty()) {
      List<String> times = new ArrayList<>();
      for (LocalTime time : schedule.times()) {
        // LocalTime prints 18:00 for whole minutes and adds seconds only when they are non-zero.
        times.add(time.toString());
      }
      String part = text("schedule-times", Map.of("times", String.join(", ", times)));
      if (!schedule.days().isEmpty()) {
        List<String> days = new ArrayList<>();
        // Days are listed Monday to Sunday whatever the order in the config, shortened to three
        // letters, so MONDAY shows as MON.
        for (DayOfWeek day : DayOfWeek.values()) {
          if (schedule.days().contains(day)) {
            days.add(day.name().substring(0, 3));
          }
        }
        part += " " + text("schedule-days", Map.of("days", String.join(", ", days)));
      }
      parts.add(part);
    }
    if (schedule.everyMinutes() > 0) {
      // The interval is shown in the configured time format, from milliseconds turned into whole
      // seconds.
      parts.add(text("schedule-every", Map.of("every", time(schedule.everyMillis() / 1000))));
    }
    return String.join(" - ", parts);
  }

  // ---------------------------------------------------------------------------
  // Output
  // ---------------------------------------------------------------------------

  /**
   * Chat announcement towards {@code skkoth.notify}, console optionally in parallel. The
   * {@code world} scope filters by the name of the hill's world.
   */
  void announce(String key, Map<String, String> values, String world) {
    // An empty message text suppresses the announcement completely, both in chat and on the
    // console.
    String raw = text(key, values);
    if (raw.isEmpty()) {
      return;
    }
    // Formatted once and shared by every recipient; the console copy has no prefix and no colour
    // codes.
    String coloured = Text.chat(prefix() + raw);
    if (consoleAnnounce) {
      getLogger().info(Text.strip(raw));
    }
    // A null world turns off the world filter, so such announcements reach all notify players even
    // in world scope.
    final boolean scoped = worldScope && world != null;
    Players.each(this, player -> {
      if (!player.hasPermission("skkoth.notify")) {
        return;
      }
      if (scoped && !player.getWorld().getName().equals(world)) {
        return;
      }
      player.sendMessage(coloured);
    });
  }

  /** Announces that a hill starts in the given number of seconds. */
  void announceWarning(KothDef def, long secondsLeft) {
    // No session view is passed, so the values describe the idle hill; null world means the
    // warning is never filtered by world.
    Map<String, String> values = kothValues(def, null, now());
    values.put("time", time(secondsLeft));
    announce("warning", values, null);
  }

  /**
   * Title towards notify players - filtered by world in the {@code world} scope. Each title
   * plays the win sound for a win, the start sound otherwise.
   */
  void title(String key, Map<String, String> values, String world) {
    // Key x uses the texts title-x and subtitle-x; when both come out empty nothing is sent and no
    // sound plays.
    if (!titles) {
      return;
    }
    String head = Text.chat(text("title-" + key, values));
    String tail = Text.chat(text("subtitle-" + key, values));
    if (head.isEmpty() && tail.isEmpty()) {
      return;
    }
    final boolean scoped = worldScope && world != null;
    // Timings are copied once, so a reload during the loop cannot give players different timings.
    int in = titleIn;
    int stay = titleStay;
    int out = titleOut;
    Players.each(this, player -> {
      if (!player.hasPermission("skkoth.notify")) {
        return;
      }
      if (scoped && !player.getWorld().getName().equals(world)) {
        return;
      }
      player.sendTitle(head, tail, in, stay, out);
      sound(player, key.equals("win") ? "win" : "start");
    });
  }

  // ---------------------------------------------------------------------------
  // Rewards
  // ---------------------------------------------------------------------------

  /**
   * The win is recorded at once, the payout follows on the winner's own thread: money, items,
   * reward lines, then reward commands and team points. Team points are only handed out when
   * teams are active and a points command is set.
   */
  void reward(KothDef def, Session.Holder holder, Map<String, String> values) {
    store.add(holder.id(), holder.name());
    state.won(def.id, holder.name());
    Rewards rewards = def.rewards;
    Player winner = holder.player();
    // The team is resolved now, while the win is fresh; the points command itself is read later
    // inside the task.
    String teamId = teamsActive() ? teams.teamId(holder.id()) : null;
    // A private copy, so later changes to the caller's map do not affect the texts used in the
    // delayed task.
    Map<String, String> placeholders = new HashMap<>(values);
    try {
      Scheduler.atEntity(this, winner, () -> {
        // The winner may log out between the win and this task running; then nothing at all is
        // paid.
        if (!winner.isOnline()) {
          getLogger().warning(holder.name() + " left before the reward of '" + def.id
              + "' - nothing was given.");
          return;
        }
        if (rewards.money() > 0) {
          // Three outcomes: paid, refused by the economy with a reason, or no economy present,
          // which is only logged.
          EconomyHook.Booking booking = economy().credit(winner, rewards.money());
          if (booking.done()) {
            message(winner, "reward-money",
                Map.of("money", EconomyHook.format(rewards.money())));
          } else if (booking.refused()) {
            message(winner, "economy-refused",
                Map.of("reason", booking.reason() == null ? "" : booking.reason()));
          } else {
            getLogger().warning("Hill '" + def.id + "' pays $"
                + EconomyHook.format(rewards.money())
                + " but no Vault economy is installed - nothing was paid to " + holder.name() + ".");
          }
        }
        if (!rewards.items().isEmpty()) {
          // The message lists the configured items, even when some of them had to be dropped on
          // the ground.
          int dropped = give(winner, rewards.items());
          message(winner, "reward-items", Map.of("items", itemList(rewards.items())));
          if (dropped > 0) {
            message(winner, "items-dropped", Map.of("amount", String.valueOf(dropped)));
          }
        }
        // Description lines go to the winner with the same placeholders the announcements use.
        for (String line : rewards.description()) {
          message(winner, "reward-line", Map.of("line", Text.apply(line, placeholders)));
        }
        sound(winner, "win");
        // Console commands run on the global thread.
        List<String> commands = new ArrayList<>();
        for (String command : rewards.commands()) {
          commands.add(Text.apply(command, placeholders));
        }
        long points = rewards.teamPoints();
        // pointsCommand is read when the task runs, so a reload between the win and the payout
        // uses the new template.
        if (teamId != null && points > 0 && pointsCommand != null && !pointsCommand.isBlank()) {
          commands.add(Text.apply(pointsCommand.trim(), Map.of(
              "team", teamId,
              "points", String.valueOf(points),
              "player", holder.name())));
          message(winner, "reward-team",
              Map.of("points", String.valueOf(points),
                  "team", holder.team() == null ? teamId : holder.team()));
        }
        if (!commands.isEmpty()) {
          // Reward commands run first and the team points command last, all in one global-thread
          // batch.
          Scheduler.global(this, () -> runCommands(def, commands));
        }
      });
    } catch (RuntimeException alreadyGone) {
      // The winner could not be scheduled; the win stays recorded, only the payout is lost.
      getLogger().warning(holder.name() + " could not be reached for the reward of '"
          + def.id + "': " + alreadyGone);
    }
  }

  /** Runs reward commands as console; a failing command does not stop the others. */
  private void runCommands(KothDef def, List<String> commands) {
    for (String command : commands) {
      String line = command.startsWith("/") ? command.substring(1) : command;
      try {
        if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line)) {
          getLogger().warning("Reward command of '" + def.id + "' was not understood: /"
              + line);
        }
      } catch (RuntimeException broken) {
        getLogger().warning("Reward command of '" + def.id + "' failed: /" + line
            + " - " + broken);
      }
    }
  }

  /**
   * Gives the items in stacks of at most their max stack size and drops what does not fit.
   * Returns the dropped amount.
   */
  private int give(Player player, List<ItemStack> wanted) {
    // Splits each entry into stacks no larger than the item allows: 100 pearls with a max of 16 go
    // in as six 16s and one 4.
    int dropped = 0;
    for (ItemStack item : wanted) {
      int remaining = item.getAmount();
      // Guards against a max stack size of 0, which would otherwise leave the loop without
      // progress.
      int stackSize = Math.max(1, item.getMaxStackSize());
      while (remaining > 0) {
        ItemStack piece = item.clone();
        piece.setAmount(Math.min(remaining, stackSize));
        remaining -= piece.getAmount();
        // addItem returns what did not fit; that part is dropped at the player's feet and counted
        // in the total returned.
        for (ItemStack left : player.getInventory().addItem(piece).values()) {
          dropped += left.getAmount();
          player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
      }
    }
    return dropped;
  }

  /** Readable item list; amounts of items with the same name are summed. */
  private static String itemList(List<ItemStack> items) {
    // Insertion order keeps the first-seen order; two DIAMOND entries of 5 and 3 merge into one 8x
    // Diamond.
    Map<String, Integer> counted = new LinkedHashMap<>();
    for (ItemStack item : items) {
      ItemMeta meta = item.getItemMeta();
      String name = meta != null && meta.hasDisplayName()
          ? Text.strip(meta.getDisplayName()) : pretty(item.getType());
      counted.merge(name, item.getAmount(), Integer::sum);
    }
    List<String> lines = new ArrayList<>();
    counted.forEach((name, amount) -> lines.add(amount + "x " + name));
    return String.join(", ", lines);
  }

  private static String pretty(Material material) {
    // Enum name to words: DIAMOND_SWORD becomes Diamond Sword, and empty pieces from double
    // underscores are skipped.
    String[] words = material.name().toLowerCase(Locale.ROOT).split("_");
    StringBuilder out = new StringBuilder();
    for (String word : words) {
      if (word.isEmpty()) {
        continue;
      }
      if (out.length() > 0) {
        out.append(' ');
      }
      out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
    }
    return out.toString();
  }

  // ---------------------------------------------------------------------------
  // PlaceholderAPI
  // ---------------------------------------------------------------------------

  private static final List<String> FIELDS = List.of("time_left_seconds", "ends_in_seconds",
      "next_seconds", "last_winner",
      "holder_team", "time_left", "progress", "ends_in", "holder", "state", "next", "name");

  /**
   * Resolves a PlaceholderAPI parameter; unknown ones answer {@code null}. A field alone refers
   * to the first running hill, a field followed by {@code _<id>} to that hill.
   */
  String placeholder(OfflinePlayer player, String name) {
    // Lookup is case-insensitive, and time is read once so every value of one request uses the
    // same instant.
    String key = name.toLowerCase(Locale.ROOT);
    long now = now();
    switch (key) {
      case "active":
        return String.valueOf(koths.sessions().size());
      case "active_name": {
        List<Session> live = koths.sessions();
        return live.isEmpty() ? Text.chat(text("none", Map.of())) : Text.chat(live.get(0).def.name);
      }
      case "wins": {
        // Only a cached count is used; no player or no cached entry gives an empty string.
        Integer wins = player == null ? null : store.cached(player.getUniqueId());
        return wins == null ? "" : String.valueOf(wins);
      }
      case "last_winner":
        return state.lastWinner().isEmpty()
            ? Text.chat(text("none", Map.of())) : state.lastWinner();
      case "next":
      case "next_seconds":
      case "next_name": {
        KothDef soonest = timetable.soonest(defs.values());
        if (soonest == null) {
          // With nothing scheduled, next_seconds answers -1, next answers the never text, and
          // next_name the none text.
          return key.equals("next_seconds") ? "-1"
              : Text.chat(text(key.equals("next") ? "never" : "none", Map.of()));
        }
        // Rounds up to whole seconds and never below 0, as in kothValues.
        long seconds = Math.max(0, (timetable.next(soonest.id) - now + 999) / 1000);
        return switch (key) {
          case "next" -> Text.chat(time(seconds));
          case "next_seconds" -> String.valueOf(seconds);
          default -> Text.chat(soonest.name);
        };
      }
    }
    // A bare field refers to the first running session; with none running, field gets a null hill
    // and answers its idle value.
    if (FIELDS.contains(key)) {
      List<Session> live = koths.sessions();
      if (key.equals("name")) {
        return live.isEmpty() ? Text.chat(text("none", Map.of())) : Text.chat(live.get(0).def.name);
      }
      return field(key, live.isEmpty() ? null : live.get(0).def, now);
    }
    for (String field : FIELDS) {
      // progress_castle asks field for progress of hill castle; a remainder that names no hill
      // lets the loop try the next field.
      if (key.startsWith(field + "_")) {
        KothDef def = def(key.substring(field.length() + 1));
        if (def != null) {
          return field(field, def, now);
        }
      }
    }
    // Null tells PlaceholderAPI the parameter is unknown.
    return null;
  }

  private String field(String field, KothDef def, long now) {
    // A view only exists while the hill is running.
    Session.View view = def == null ? null : koths.view(def.id);
    switch (field) {
      case "name":
        return def == null ? Text.chat(text("none", Map.of())) : Text.chat(def.name);
      case "next":
      case "next_seconds": {
        long start = def == null ? Long.MAX_VALUE : timetable.next(def.id);
        if (view != null) {
          // A running hill answers the running text or 0, whatever the timetable holds.
          return field.equals("next") ? Text.chat(text("running", Map.of())) : "0";
        }
        if (start == Long.MAX_VALUE) {
          return field.equals("next") ? Text.chat(text("never", Map.of())) : "-1";
        }
        long seconds = Math.max(0, (start - now + 999) / 1000);
        return field.equals("next") ? Text.chat(time(seconds)) : String.valueOf(seconds);
      }
      case "last_winner": {
        String winner = def == null ? "" : state.lastWinner(def.id);
        return winner.isEmpty() ? Text.chat(text("none", Map.of())) : winner;
      }
    }
    // For an idle or missing hill the number fields give an empty string, state gives the idle
    // text, and everything else the none text.
    if (view == null) {
      return switch (field) {
        case "progress", "time_left_seconds", "ends_in_seconds" -> "";
        case "state" -> Text.chat(text("state-idle", Map.of()));
        default -> Text.chat(text("none", Map.of()));
      };
    }
    return switch (field) {
      case "holder" -> view.holder() == null ? Text.chat(text("nobody", Map.of())) : view.holder();
      case "holder_team" -> view.team() == null
          ? Text.chat(text("no-team", Map.of())) : view.team();
      case "time_left" -> Text.chat(time(view.secondsLeftToCapture()));
      case "time_left_seconds" -> String.valueOf(view.secondsLeftToCapture());
      case "progress" -> String.valueOf(view.percent());
      case "ends_in" -> Text.chat(time(view.secondsToEnd(now)));
      case "ends_in_seconds" -> String.valueOf(view.secondsToEnd(now));
      // The state text gets the full session map so it can use the same placeholders as
      // announcements.
      case "state" -> Text.chat(text(stateKey(view), sessionValues(view, null, now)));
      default -> null;
    };
  }

  // ---------------------------------------------------------------------------
  // Events
  // ---------------------------------------------------------------------------

  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    store.joined(event.getPlayer().getUniqueId());
  }

  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    // The player is removed from sessions, boss bars, the win store and setup selections, so
    // nothing keyed by this UUID outlives the session.
    UUID uuid = event.getPlayer().getUniqueId();
    koths.forget(uuid);
    koths.bars().forget(uuid);
    store.quit(uuid);
    selections.remove(uuid);
  }

  /** Death removes the player from every hill. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onDeath(PlayerDeathEvent event) {
    koths.forget(event.getEntity().getUniqueId());
  }

  @EventHandler(ignoreCancelled = true)
  public void onInteract(PlayerInteractEvent event) {
    // Only the main hand counts, so the off-hand event of the same click cannot set a corner a
    // second time.
    if (event.getHand() != EquipmentSlot.HAND) {
      return;
    }
    Block block = event.getClickedBlock();
    if (block == null || !isWand(event.getItem())) {
      return;
    }
    Player player = event.getPlayer();
    // Without setup permission the event is left alone, and the wand then acts as a normal item.
    if (!player.hasPermission("skkoth.setup")) {
      return;
    }
    int corner;
    if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
      corner = 0;
    } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
      corner = 1;
    } else {
      return;
    }
    // Cancelled so that a left click does not break the block and a right click does not use it.
    event.setCancelled(true);
    select(player, corner, block.getLocation());
  }

  /** Puts a corner in place (0 = corner 1) and reports the box so far. */
  void select(Player player, int corner, Location location) {
    // The array is created on the first corner; the other slot stays null until it is set.
    Location[] points = selections.computeIfAbsent(
        player.getUniqueId(), ignored -> new Location[2]);
    // Cloned so that later changes to the caller's Location cannot move the stored corner.
    points[corner] = location.clone();
    sound(player, "click");
    Cuboid current = selection(player.getUniqueId());
    // Size shows - until both corners exist in the same world.
    message(player, corner == 0 ? "corner-1" : "corner-2", Map.of(
        "world", location.getWorld() == null ? "?" : location.getWorld().getName(),
        "x", String.valueOf(location.getBlockX()),
        "y", String.valueOf(location.getBlockY()),
        "z", String.valueOf(location.getBlockZ()),
        "size", current == null ? "-" : current.size()));
  }

  /** Current selection as a block cuboid, if both corners sit in one world. */
  Cuboid selection(UUID uuid) {
    Location[] points = selections.get(uuid);
    if (points == null || points[0] == null || points[1] == null
        || points[0].getWorld() == null
        || !points[0].getWorld().equals(points[1].getWorld())) {
      return null;
    }
    // Corners are passed in any order; Cuboid.of receives them exactly as clicked.
    return Cuboid.of(points[0].getWorld().getName(),
        points[0].getBlockX(), points[0].getBlockY(), points[0].getBlockZ(),
        points[1].getBlockX(), points[1].getBlockY(), points[1].getBlockZ());
  }

  /**
   * Tells boxFor whether selection() failed because the corners lie in different worlds rather
   * than because one is missing.
   */
  private boolean selectionInTwoWorlds(UUID uuid) {
    Location[] points = selections.get(uuid);
    return points != null && points[0] != null && points[1] != null
        && points[0].getWorld() != null
        && !points[0].getWorld().equals(points[1].getWorld());
  }

  // ---------------------------------------------------------------------------
  // Wand
  // ---------------------------------------------------------------------------

  ItemStack wand() {
    YamlConfiguration config = config().yaml();
    // An unknown material, a non-item or air falls back to BLAZE_ROD.
    Material material = Material.matchMaterial(
        config.getString("wand.material", "BLAZE_ROD").trim().toUpperCase(Locale.ROOT));
    ItemStack wand = new ItemStack(material == null || !material.isItem() || material.isAir()
        ? Material.BLAZE_ROD : material);
    ItemMeta meta = wand.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(Text.item(config.getString("wand.name", "&#FFD900KOTH Wand")));
      meta.setLore(Text.lore(config.getStringList("wand.lore")));
      // This marker byte is all isWand checks, so renaming the item or changing its lore keeps it
      // a wand.
      meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
      wand.setItemMeta(meta);
    }
    return wand;
  }

  /** Whether the item is our setup wand - name changes do not matter. */
  boolean isWand(ItemStack item) {
    if (item == null || !item.hasItemMeta()) {
      return false;
    }
    ItemMeta meta = item.getItemMeta();
    // Only the key's presence is checked, not its value.
    return meta != null && meta.getPersistentDataContainer()
        .has(wandKey, PersistentDataType.BYTE);
  }

  // ---------------------------------------------------------------------------
  // koths.yml writing
  // ---------------------------------------------------------------------------

  /** Changes koths.yml under a lock and reloads the hills when the file was written. */
  private boolean editKoths(CommandSender sender, Consumer<YamlConfiguration> change) {
    // Everything from reading to writing the file happens under the lock; the reload after it does
    // not.
    synchronized (fileLock) {
      File file = new File(getDataFolder(), "koths.yml");
      // Load the shared file first, so a default koths.yml is in place before editing.
      ConfigFile.shared(this, "koths.yml").load(false);
      // A fresh document is read from disk rather than using the cached shared copy, so the edit
      // applies to what the file holds now.
      YamlConfiguration yaml = new YamlConfiguration();
      try {
        if (file.isFile()) {
          yaml.load(file);
        }
      } catch (IOException | InvalidConfigurationException broken) {
        getLogger().severe("koths.yml has a YAML error and was NOT changed: " + broken.getMessage());
        message(sender, "file-broken");
        return false;
      }
      // The change may decide to do nothing, as create does for a taken id; the file is still
      // saved.
      change.accept(yaml);
      try {
        yaml.save(file);
      } catch (IOException ioError) {
        getLogger().warning("Could not write koths.yml: " + ioError);
        message(sender, "file-broken");
        return false;
      }
    }
    // Runs only after a successful write, so defs and the timetable follow the new file.
    reloadKoths();
    return true;
  }

  /** Rereads koths.yml and resets the timetable, keeping running hills. */
  private void reloadKoths() {
    // Running ids are handed to reset, so hills in progress keep going across the reread.
    defs = KothDef.readAll(ConfigFile.shared(this, "koths.yml").load(false).yaml(), getLogger());
    timetable.reset(defs.values(), now(), state.nextIntervals(),
        catchUp, koths.runningIds());
  }

  // ---------------------------------------------------------------------------
  // Commands
  // ---------------------------------------------------------------------------

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // Every branch returns true, so Bukkit never prints the plugin.yml usage; usage() sends its
    // own.
    String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
    switch (sub) {
      case "":
        // Without a subcommand, players open the menu and the console gets the usage text.
        if (sender instanceof Player player) {
          if (!player.hasPermission("skkoth.menu")) {
            message(player, "no-permission");
            return true;
          }
          sound(player, "menu-open");
          new KothMenu(player, this).open();
          break;
        }
        usage(sender);
        return true;
      case "list":
        if (allowed(sender, "skkoth.list")) {
          list(sender);
        }
        break;
      case "info":
        if (allowed(sender, "skkoth.list")) {
          KothDef def = need(sender, args, 1);
          if (def != null) {
            info(sender, def);
          }
        }
        break;
      case "start":
        if (allowed(sender, "skkoth.start")) {
          start(sender, args);
        }
        break;
      case "stop":
        if (allowed(sender, "skkoth.stop")) {
          stopCommand(sender, args);
        }
        break;
      case "wand":
        // A player lacking permission only gets no-permission; a console sender also gets
        // players-only.
        if (allowed(sender, "skkoth.setup") && sender instanceof Player player) {
          // firstEmpty is -1 when no slot is free, so the wand is never dropped or lost.
          if (player.getInventory().firstEmpty() < 0) {
            message(player, "inventory-full");
            break;
          }
          player.getInventory().addItem(wand());
          message(player, "wand-given");
          break;
        }
        if (!(sender instanceof Player)) {
          message(sender, "players-only");
        }
        break;
      case "pos1", "pos2":
        if (allowed(sender, "skkoth.setup") && sender instanceof Player player) {
          // The corner is the block the player stands in, taken as a block location.
          select(player, sub.equals("pos1") ? 0 : 1,
              player.getLocation().getBlock().getLocation());
          break;
        }
        if (!(sender instanceof Player)) {
          message(sender, "players-only");
        }
        break;
      case "create":
        if (allowed(sender, "skkoth.setup")) {
          create(sender, args);
        }
        break;
      case "setzone":
        if (allowed(sender, "skkoth.setup")) {
          setZone(sender, args);
        }
        break;
      case "delete":
        if (allowed(sender, "skkoth.setup")) {
          delete(sender, args);
        }
        break;
      case "tp":
        if (allowed(sender, "skkoth.setup")) {
          teleport(sender, args);
        }
        break;
      case "reload":
        if (allowed(sender, "skkoth.reload")) {
          // defs.size() and scheduledCount() are read after reload, so the reply shows the new
          // counts.
          reload();
          message(sender, "reloaded", Map.of(
              "koths", String.valueOf(defs.size()),
              "scheduled", String.valueOf(scheduledCount())));
        }
        break;
      default:
        usage(sender);
    }
    return true;
  }

  /** Reloads config and hills; running hills keep going. */
  void reload() {
    // Order matters: the file first, then the fields built from it, then the timetable, which
    // needs the new defs and catchUp.
    reloadConfigFile();
    applySettings();
    timetable.reset(defs.values(), now(), state.nextIntervals(),
        catchUp, koths.runningIds());
    // Restart the tasks so a changed check interval applies.
    startTasks();
    // Open menus of this plugin are closed, so none keeps showing values from before the reload.
    Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
  }

  private boolean allowed(CommandSender sender, String permission) {
    if (sender.hasPermission(permission)) {
      return true;
    }
    message(sender, "no-permission");
    return false;
  }

  /** A hill from args ({@code args[index]}) or the error reply. */
  private KothDef need(CommandSender sender, String[] args, int index) {
    // Three replies: no hills defined, argument missing (usage), or unknown name with the list of
    // known ids.
    if (defs.isEmpty()) {
      message(sender, "no-koths");
      return null;
    }
    if (args.length <= index) {
      usage(sender);
      return null;
    }
    KothDef def = def(args[index]);
    if (def == null) {
      message(sender, "unknown-koth", Map.of("name", args[index],
          "koths", String.join(", ", defs.keySet())));
    }
    return def;
  }

  private void usage(CommandSender sender) {
    message(sender, sender instanceof Player ? "usage" : "usage-console");
    // Admin and setup lines are only shown to senders holding at least one admin permission.
    if (sender.hasPermission("skkoth.start") || sender.hasPermission("skkoth.setup")
        || sender.hasPermission("skkoth.reload")) {
      message(sender, "usage-admin");
      message(sender, "usage-setup");
    }
  }

  private void list(CommandSender sender) {
    long now = now();
    if (defs.isEmpty()) {
      message(sender, "no-koths");
      return;
    }
    // The header counts all hills and running sessions; each hill then uses the running or idle
    // entry.
    message(sender, "list-header", Map.of(
        "count", String.valueOf(defs.size()),
        "active", String.valueOf(koths.sessions().size())));
    for (KothDef def : defs.values()) {
      Session.View view = koths.view(def.id);
      message(sender, view == null ? "list-entry" : "list-entry-running",
          kothValues(def, view, now));
    }
    KothDef next = timetable.soonest(defs.values());
    if (next == null) {
      message(sender, "list-next-none");
    } else {
      message(sender, "list-next", Map.of(
          "koth", next.name,
          "time", time(Math.max(0, (timetable.next(next.id) - now + 999) / 1000))));
    }
  }

  /** Complete overview of one hill; reward lines only if the hill describes them. */
  void info(CommandSender sender, KothDef def) {
    long now = now();
    Session.View view = koths.view(def.id);
    Map<String, String> values = kothValues(def, view, now);
    message(sender, "info-header", values);
    message(sender, "info-zone", values);
    message(sender, "info-capture", values);
    message(sender, view == null ? "info-idle" : "info-running", values);
    message(sender, "info-schedule", values);
    // Without description lines, rewards are only hinted at, and only when the hill gives any.
    if (def.rewards.description().isEmpty()) {
      if (!def.rewards.empty()) {
        message(sender, "info-rewards-hidden", values);
      }
      return;
    }
    message(sender, "info-rewards", values);
    for (String line : def.rewards.description()) {
      message(sender, "info-reward-line", Map.of("line", line));
    }
  }

  private void start(CommandSender sender, String[] args) {
    KothDef def = need(sender, args, 1);
    if (def == null) {
      return;
    }
    if (Bukkit.getWorld(def.zone.world()) == null) {
      message(sender, "unknown-world", Map.of("world", def.zone.world()));
      return;
    }
    KothDef run = def;
    // An optional third argument overrides the running time in minutes for this start only.
    if (args.length >= 3) {
      try {
        // Comma decimals are accepted: 1,5 becomes 1.5 minutes, or 90000 ms.
        double minutes = Double.parseDouble(args[2].replace(',', '.'));
        // NaN fails the !(minutes > 0) test; 0, negatives, infinities and more than 1440 minutes
        // are all rejected.
        if (!(minutes > 0) || !Double.isFinite(minutes) || minutes > 1440) {
          throw new NumberFormatException();
        }
        run = def.withMaxMillis(Math.round(minutes * 60_000.0));
      } catch (NumberFormatException badNumber) {
        message(sender, "bad-number", Map.of("value", args[2]));
        return;
      }
    }
    // A null result is taken to mean the hill is already running.
    if (koths.start(run, now(), sender) == null) {
      message(sender, "already-running", Map.of("koth", def.name));
    } else {
      message(sender, "start-ok", Map.of("koth", def.name, "time", time(run.maxMillis / 1000)));
    }
  }

  private void stopCommand(CommandSender sender, String[] args) {
    // No argument or all stops every session and reports how many.
    if (args.length < 2 || args[1].equalsIgnoreCase("all")) {
      int stopped = koths.stopAll(sender, now());
      message(sender, stopped == 0 ? "stopped-none" : "stopped",
          Map.of("count", String.valueOf(stopped)));
      return;
    }
    KothDef def = def(args[1]);
    // A name with no definition is still passed, lower-cased, to koths.stop.
    String id = def == null ? args[1].toLowerCase(Locale.ROOT) : def.id;
    if (koths.stop(id, sender, now())) {
      message(sender, "stopped", Map.of("count", "1"));
    } else {
      message(sender, "not-running",
          Map.of("koth", def == null ? args[1] : def.name));
    }
  }

  // ---------------------------------------------------------------------------
  // Setup
  // ---------------------------------------------------------------------------

  private void create(CommandSender sender, String[] args) {
    if (!(sender instanceof Player player)) {
      message(sender, "players-only");
      return;
    }
    if (args.length < 2) {
      usage(sender);
      return;
    }
    String name = args[1];
    // The name must pass KothDef.validId; the id stored in koths.yml is its lower-cased form.
    if (!KothDef.validId(name)) {
      message(player, "bad-name");
      return;
    }
    String id = name.toLowerCase(Locale.ROOT);
    Cuboid box = boxFor(player);
    if (box == null) {
      return;
    }
    double seconds = config().yaml().getDouble("create.capture-seconds", 60);
    if (args.length >= 3) {
      try {
        seconds = Double.parseDouble(args[2].replace(',', '.'));
        // At least 5 seconds and finite; NaN fails the >= test.
        if (!(seconds >= 5) || !Double.isFinite(seconds)) {
          throw new NumberFormatException();
        }
      } catch (NumberFormatException badNumber) {
        message(player, "bad-number", Map.of("value", args[2]));
        return;
      }
    }
    double captureSeconds = seconds;
    // A one-element array, because the lambda cannot assign a local variable.
    boolean[] taken = {false};
    // Display name: the typed name with its first letter upper-cased, behind the fixed prefix.
    String displayName = "&#FFD900" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    if (!editKoths(player, yaml -> {
      // An existing section is left untouched; the taken flag reports it after the save.
      if (yaml.isConfigurationSection("koths." + id)) {
        taken[0] = true;
        return;
      }
      String path = "koths." + id + ".";
      yaml.set(path + "name", displayName);
      yaml.set(path + "icon", "BEACON");
      yaml.set(path + "world", box.world());
      yaml.set(path + "pos1", box.corner1());
      yaml.set(path + "pos2", box.corner2());
      // Whole numbers are written as integers: 60.0 is saved as 60, while 7.5 stays 7.5.
      yaml.set(path + "capture-seconds",
          captureSeconds == Math.rint(captureSeconds)
              ? (Object) (int) captureSeconds : (Object) captureSeconds);
      yaml.set(path + "max-minutes", config().yaml().getInt("create.max-minutes", 15));
      yaml.set(path + "reset-on-loss", true);
      yaml.set(path + "contested", "pause");
      yaml.set(path + "schedule.times", List.of());
      yaml.set(path + "schedule.days", List.of());
      yaml.set(path + "schedule.every-minutes", 0);
      yaml.set(path + "schedule.timezone", "");
      yaml.set(path + "schedule.min-players", 2);
      yaml.set(path + "schedule.warn-minutes", List.of(5, 1));
      yaml.set(path + "rewards.money", 0);
      yaml.set(path + "rewards.items", List.of(Map.of("material", "DIAMOND", "amount", 5)));
      yaml.set(path + "rewards.commands", List.of());
      yaml.set(path + "rewards.team-points", 10);
      yaml.set(path + "rewards.description", List.of(text("default-reward", Map.of())));
    })) {
      return;
    }
    if (taken[0]) {
      // After the reload the existing hill's display name is shown when it is still defined,
      // otherwise the id.
      message(player, "exists", Map.of("koth", def(id) == null ? id : def(id).name, "id", id));
      return;
    }
    Map<String, String> values = boxValues(box);
    values.put("koth", Text.chat(displayName));
    values.put("id", id);
    message(player, "created", values);
    sound(player, "success");
    getLogger().info(player.getName() + " created hill '" + id + "' in "
        + box.world() + " at " + box.corner1() + " - " + box.corner2() + ".");
  }

  private void setZone(CommandSender sender, String[] args) {
    if (!(sender instanceof Player player)) {
      message(sender, "players-only");
      return;
    }
    KothDef def = need(sender, args, 1);
    if (def == null) {
      return;
    }
    Cuboid box = boxFor(player);
    if (box == null) {
      return;
    }
    if (editKoths(player, yaml -> {
      // findKey keeps the original casing of the key, so the write hits the existing section
      // instead of adding a lower-case duplicate.
      String path = "koths." + findKey(yaml, def.id) + ".";
      yaml.set(path + "world", box.world());
      yaml.set(path + "pos1", box.corner1());
      yaml.set(path + "pos2", box.corner2());
    })) {
      Map<String, String> values = boxValues(box);
      values.put("koth", def.name);
      message(player, "zone-set", values);
      sound(player, "success");
      getLogger().info(player.getName() + " moved hill '" + def.id + "' to "
          + box.world() + " " + box.corner1() + " - " + box.corner2() + ".");
    }
  }

  private void delete(CommandSender sender, String[] args) {
    KothDef def = need(sender, args, 1);
    if (def == null) {
      return;
    }
    // Without confirm as the third argument only the confirmation prompt is sent.
    if (args.length < 3 || !args[2].equalsIgnoreCase("confirm")) {
      message(sender, "delete-confirm", Map.of("koth", def.name, "id", def.id));
      return;
    }
    // Any running session is stopped before the section is removed; the result is not checked.
    koths.stop(def.id, sender, now());
    // Setting the section to null removes it from the file.
    if (editKoths(sender, yaml -> yaml.set("koths." + findKey(yaml, def.id), null))) {
      // Long.MAX_VALUE is the value the timetable readers treat as no next start.
      state.setNext(def.id, Long.MAX_VALUE);
      message(sender, "deleted", Map.of("koth", def.name));
      getLogger().info(sender.getName() + " removed hill '" + def.id + "' from koths.yml.");
    }
  }

  /** Actual koths.yml key for an id (case-insensitive). */
  private static String findKey(YamlConfiguration yaml, String id) {
    ConfigurationSection koths = yaml.getConfigurationSection("koths");
    if (koths != null) {
      for (String key : koths.getKeys(false)) {
        if (key.equalsIgnoreCase(id)) {
          return key;
        }
      }
    }
    // With no match the id itself is returned, so a set then writes a new section under that name.
    return id;
  }

  /**
   * The player's selection as a cuboid, raised to the minimum height if it is lower; null with
   * a message when the selection is missing, spans two worlds or is too big.
   */
  private Cuboid boxFor(Player player) {
    Cuboid box = selection(player.getUniqueId());
    if (box == null) {
      message(player, selectionInTwoWorlds(player.getUniqueId())
          ? "selection-worlds" : "selection-missing");
      return null;
    }
    // Height is raised, never lowered: with a minimum of 4, a selection spanning only y 64 reaches
    // up to 67.
    int wanted = Math.max(1, config().yaml().getInt("create.min-height", 4));
    boolean raised = box.maxY() - box.minY() + 1 < wanted;
    if (raised) {
      box = new Cuboid(box.world(), box.minX(), box.minY(), box.minZ(),
          box.maxX(), box.minY() + wanted - 1, box.maxZ());
      message(player, "created-raised", Map.of("height", String.valueOf(wanted)));
    }
    // Volume is checked after the raise, so raising a flat selection can push it over the limit.
    long limit = Math.max(1, config().yaml().getLong("create.max-blocks", 250_000));
    if (box.volume() > limit) {
      message(player, "selection-too-big", Map.of(
          "blocks", String.valueOf(box.volume()), "max", String.valueOf(limit)));
      return null;
    }
    return box;
  }

  private static Map<String, String> boxValues(Cuboid box) {
    Map<String, String> values = new HashMap<>();
    values.put("world", box.world());
    values.put("pos1", box.corner1());
    values.put("pos2", box.corner2());
    values.put("size", box.size());
    return values;
  }

  /** Teleports to a standing spot at the zone's centre, keeping the player's yaw. */
  private void teleport(CommandSender sender, String[] args) {
    if (!(sender instanceof Player player)) {
      message(sender, "players-only");
      return;
    }
    KothDef def = need(sender, args, 1);
    if (def == null) {
      return;
    }
    World world = Bukkit.getWorld(def.zone.world());
    if (world == null) {
      message(player, "unknown-world", Map.of("world", def.zone.world()));
      return;
    }
    int x = def.zone.centreX();
    int z = def.zone.centreZ();
    // Only yaw is kept; pitch is set to 0 at the target.
    float yaw = player.getLocation().getYaw();
    // The ground is searched on the thread owning the zone centre, the teleport runs on the
    // player's thread.
    Scheduler.atLocation(this, new Location(world, x + 0.5, def.zone.minY(), z + 0.5), () -> {
      // Highest solid block inside the zone with two free blocks above; else above the zone.
      int y = def.zone.maxY() + 1;
      for (int top = def.zone.maxY(); top >= def.zone.minY(); top--) {
        // Scans down from the top: with the zone spanning y 60 to 70 and ground at 64 with air at
        // 65 and 66, the target y is 65. The two blocks above may lie outside the zone.
        if (world.getBlockAt(x, top, z).getType().isSolid()
            && !world.getBlockAt(x, top + 1, z).getType().isSolid()
            && !world.getBlockAt(x, top + 2, z).getType().isSolid()) {
          y = top + 1;
          break;
        }
      }
      Location target = new Location(world, x + 0.5, y, z + 0.5, yaw, 0);
      // The search result is handed to the player's own thread, which teleports and then reports
      // success or failure.
      Scheduler.atEntity(this, player, () -> Teleports.nach(this, player, target,
          ok -> message(player, ok ? "teleported" : "teleport-failed",
              Map.of("koth", def.name))));
    });
  }

  // ---------------------------------------------------------------------------
  // Tab
  // ---------------------------------------------------------------------------

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String label,
      String[] args) {
    // Subcommands are offered only when the sender holds the permission that command checks.
    if (args.length == 1) {
      List<String> subs = new ArrayList<>();
      if (sender.hasPermission("skkoth.list")) {
        subs.add("list");
        subs.add("info");
      }
      if (sender.hasPermission("skkoth.start")) {
        subs.add("start");
      }
      if (sender.hasPermission("skkoth.stop")) {
        subs.add("stop");
      }
      if (sender.hasPermission("skkoth.setup")) {
        subs.addAll(List.of("wand", "pos1", "pos2", "create", "setzone", "delete", "tp"));
      }
      if (sender.hasPermission("skkoth.reload")) {
        subs.add("reload");
      }
      return startingWith(subs, args[0]);
    }
    String sub = args[0].toLowerCase(Locale.ROOT);
    if (args.length == 2) {
      boolean hill = switch (sub) {
        case "info" -> sender.hasPermission("skkoth.list");
        case "start" -> sender.hasPermission("skkoth.start");
        case "setzone", "delete", "tp" -> sender.hasPermission("skkoth.setup");
        default -> false;
      };
      // info, start, setzone, delete and tp suggest the ids of defined hills.
      if (hill) {
        return startingWith(new ArrayList<>(defs.keySet()), args[1]);
      }
      // stop suggests all plus the ids of the hills running right now.
      if (sub.equals("stop") && sender.hasPermission("skkoth.stop")) {
        List<String> suggestions = new ArrayList<>();
        suggestions.add("all");
        suggestions.addAll(koths.runningIds());
        return startingWith(suggestions, args[1]);
      }
    }
    if (args.length == 3 && sub.equals("delete") && sender.hasPermission("skkoth.setup")) {
      return startingWith(List.of("confirm"), args[2]);
    }
    return List.of();
  }

  /**
   * Case-insensitive prefix match that keeps each option's own casing; an empty prefix matches
   * everything.
   */
  private static List<String> startingWith(List<String> options, String prefix) {
    String lower = prefix.toLowerCase(Locale.ROOT);
    List<String> hits = new ArrayList<>();
    for (String option : options) {
      if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
        hits.add(option);
      }
    }
    return hits;
  }
}
