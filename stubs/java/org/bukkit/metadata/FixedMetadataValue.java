// Stand-in for Paper's org.bukkit.metadata.FixedMetadataValue: a metadata value that does not change.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public record FixedMetadataValue(Plugin getOwningPlugin, Object value) implements MetadataValue {
}
