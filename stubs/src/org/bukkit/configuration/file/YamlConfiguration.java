// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: YAML read and written
// by SnakeYAML, the comments above each key kept on load and save.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends MemorySection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** Builds Java values (scalars, lists, maps) from parsed nodes. */
    private static final class Values extends SafeConstructor {
        /**
         * Only SafeConstructor builds values here, so serialized objects stay plain maps; Bukkit's
         * YAML constructor turns them back into their classes.
         */
        Values() {
            super(new LoaderOptions());
        }

        Object of(Node node) {
            return constructObject(node);
        }
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // A missing file is logged as severe here; Bukkit logs nothing when the file is not
            // found and just returns the empty configuration.
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        loadFromString(text.toString());
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(true);
        Node root;
        try {
            root = new Yaml(loader).compose(new StringReader(text));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        clear();
        // The file's leading comments never become options().getHeader() here, unlike Bukkit,
        // which reads the header back on load.
        if (root == null) return;
        if (!(root instanceof MappingNode mapping)) {
            throw new InvalidConfigurationException("The top level is not a map of keys.", null);
        }
        try {
            read("", mapping, new Values());
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private void read(String prefix, MappingNode mapping, Values values) {
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            String key = prefix + (keyNode instanceof ScalarNode scalar ? scalar.getValue() : values.of(keyNode));
            if (tuple.getValueNode() instanceof MappingNode child) {
                createSection(key);
                read(key + ".", child, values);
            } else {
                set(key, values.of(tuple.getValueNode()));
            }
            // Only block comments above a key are kept; inline comments after a value, which
            // Bukkit also keeps, are dropped.
            List<String> lines = new ArrayList<>();
            for (CommentLine line : keyNode.getBlockComments() == null ? List.<CommentLine>of() : keyNode.getBlockComments()) {
                String value = line.getValue();
                lines.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                        : value.startsWith(" ") ? value.substring(1) : value);
            }
            setComments(key, lines);
        }
    }

    public String saveToString() {
        DumperOptions dumper = new DumperOptions();
        dumper.setProcessComments(true);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setIndicatorIndent(2);
        dumper.setIndentWithIndicator(true);
        // Long strings stay on one line here; Bukkit wraps them at the width set in its options.
        dumper.setSplitLines(false);
        Representer representer = new Representer(dumper);
        StringWriter out = new StringWriter();
        for (String line : options.getHeader()) out.write("# " + line + "\n");
        if (!options.getHeader().isEmpty()) out.write("\n");
        MappingNode root = node(this, representer);
        if (!root.getValue().isEmpty()) new Yaml(dumper).serialize(root, out);
        return out.toString();
    }

    private static MappingNode node(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node keyNode = representer.represent(key);
            List<CommentLine> lines = new ArrayList<>();
            for (String line : section.getComments(key)) {
                lines.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
            }
            if (!lines.isEmpty()) keyNode.setBlockComments(lines);
            tuples.add(new NodeTuple(keyNode, value instanceof ConfigurationSection child
                    ? node(child, representer) : representer.represent(value)));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
