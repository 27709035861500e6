// Stand-in for Paper's org.bukkit.metadata.MetadataValue.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();

    boolean asBoolean();
}
