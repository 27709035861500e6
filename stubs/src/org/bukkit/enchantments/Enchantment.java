// Stand-in for Paper's org.bukkit.enchantments.Enchantment: the one enchantment SKKoth uses for a glow.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking") {
    };

    private final String key;

    protected Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
