// Stand-in for Paper's org.bukkit.metadata.MetadataValue: a value another plugin hung on an entity.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();

    default boolean asBoolean() { return value() instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(value())); }

    default int asInt() { return value() instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(value())); }
}
