// Stand-in for the server's item meta: display name, lore, enchantments, flags and the
// persistent data of one item.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class Meta implements ItemMeta, PersistentDataContainer {
    private String name;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final Map<NamespacedKey, Object> data = new LinkedHashMap<>();

    public Meta copy() {
        Meta copy = new Meta();
        copy.name = name;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        copy.data.putAll(data);
        return copy;
    }

    public boolean isEmpty() {
        return name == null && lore == null && enchants.isEmpty() && flags.isEmpty() && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return name != null;
    }

    @Override
    public String getDisplayName() {
        return name == null ? "" : name;
    }

    @Override
    public void setDisplayName(String name) {
        this.name = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored and only a new enchantment gives true; Bukkit refuses
        // out-of-range levels unless told to ignore them, and also gives true when an existing
        // level changes.
        return enchants.put(enchantment, level) == null;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return this;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is stored and nothing is converted to the primitive type, whereas Bukkit
        // rejects null.
        data.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(data.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = data.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Meta meta && Objects.equals(name, meta.name) && Objects.equals(lore, meta.lore)
                && enchants.equals(meta.enchants) && flags.equals(meta.flags) && data.equals(meta.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, lore, enchants, flags, data);
    }

    @Override
    public String toString() {
        return (name == null ? "" : "\"" + StandInServer.readable(name) + "\"")
                + (lore == null ? "" : " lore " + StandInServer.readable(String.valueOf(lore)))
                + (enchants.isEmpty() ? "" : " glowing")
                + (data.isEmpty() ? "" : " data " + data.keySet());
    }
}
