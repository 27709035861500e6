package net.beltaza.koth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.beltaza.koth.lib.config.ConfigFile;

import org.bukkit.Bukkit;
import standin.StandInServer;

/**
 * SKKoth on the stand-in server, in-process: loaded from the classpath as the server loads it, its clock moved by
 * hand, a second of clock for every 20 ticks.
 */
final class Harness {

    /** Two hills: alpha pays everything and pauses when contested; beta keeps its holder and progress. */
    static final String HILLS = """
            koths:
              alpha:
                name: "&aAlpha"
                world: world
                pos1: "0 64 0"
                pos2: "4 67 4"
                capture-seconds: 10
                max-minutes: 1
                rewards:
                  money: 12.5
                  items: [{material: ENDER_PEARL, amount: 20}, {material: NETHER_STAR, name: "&6Trophy"}]
                  commands: ["say %player% took %plain%"]
                  team-points: 10
                  description: ["&b20 pearls"]
              beta:
                name: Beta
                world: world
                pos1: "100 64 100"
                pos2: "104 67 104"
                capture-seconds: 10
                max-minutes: 1
                contested: holder
                reset-on-loss: false
            """;

    final File dir;
    /** Monday 5 January 2026, 12:00 UTC. */
    final AtomicLong now = new AtomicLong(Instant.parse("2026-01-05T12:00:00Z").toEpochMilli());
    StandInServer server;
    KothPlugin plugin;

    Harness(File dir) {
        this.dir = dir;
    }

    /** Writes a file into plugins/SKKoth/. */
    Harness file(String path, String text) throws IOException {
        File file = new File(dir, "plugins/SKKoth/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return this;
    }

    String read(String path) throws IOException {
        return Files.readString(new File(dir, "plugins/SKKoth/" + path).toPath());
    }

    /** Starts the server, leaving out the named stand-in plug-ins. */
    Harness start(String... without) throws Exception {
        // ConfigFile remembers per plugin name what it did in this JVM; every server here is a new start.
        for (Field field : ConfigFile.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                if (field.get(null) instanceof Map<?, ?> map) map.clear();
                if (field.get(null) instanceof Set<?> set) set.clear();
            }
        }
        server = new StandInServer(dir, List.of(without));
        server.echo(false);
        server.load(true);
        plugin = (KothPlugin) Bukkit.getPluginManager().getPlugin("SKKoth");
        plugin.clock = now::get;
        server.enable();
        return this;
    }

    void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs console lines; returns what they printed. */
    List<String> run(String... lines) {
        int from = server.output().size();
        for (String line : lines) server.run(line);
        return server.output().subList(from, server.output().size());
    }

    /** Moves the clock on by whole seconds, ticking the server along; returns what was printed. */
    List<String> pass(int seconds) {
        int from = server.output().size();
        for (int i = 0; i < seconds; i++) {
            now.addAndGet(1000);
            server.tick(20);
        }
        return server.output().subList(from, server.output().size());
    }

    /** Everything printed since the start. */
    List<String> all() {
        return server.output();
    }

    /** Waits up to three seconds for a background write. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    static void has(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(lines.stream().anyMatch(line -> line.contains(fragment)),
                    () -> "'" + fragment + "' not in:\n" + String.join("\n", lines));
        }
    }

    static void lacks(List<String> lines, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(lines.stream().noneMatch(line -> line.contains(fragment)),
                    () -> "'" + fragment + "' in:\n" + String.join("\n", lines));
        }
    }
}
