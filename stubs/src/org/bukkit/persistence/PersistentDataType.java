// Stand-in for Paper's org.bukkit.persistence.PersistentDataType: the BYTE type SKKoth marks its wand with.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;

    Class<C> getComplexType();
}
