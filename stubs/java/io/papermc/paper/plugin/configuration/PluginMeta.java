// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta: what a plugin.yml says of its plugin.
package io.papermc.paper.plugin.configuration;

import java.util.List;
import java.util.Map;

/**
 * A record with the extra reader da here, while Paper's PluginMeta is an interface.
 */
public record PluginMeta(String getName, String getMainClass, String getVersion, List<String> getPluginDependencies,
                         List<String> getPluginSoftDependencies, Map<String, Map<String, Object>> comandi,
                         Map<String, Map<String, Object>> permessi) {

    /** Reads a plugin.yml already parsed into a map. */
    @SuppressWarnings("unchecked")
    public static PluginMeta da(Map<String, Object> yml) {
        return new PluginMeta((String) yml.get("name"), (String) yml.get("main"), String.valueOf(yml.get("version")),
                (List<String>) yml.getOrDefault("depend", List.of()), (List<String>) yml.getOrDefault("softdepend", List.of()),
                (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of()),
                (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()));
    }
}
