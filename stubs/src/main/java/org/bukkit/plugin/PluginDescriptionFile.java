// Stand-in for the Paper API: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public final class PluginDescriptionFile {
    private final ConfigurationSection yaml;

    public PluginDescriptionFile(ConfigurationSection yaml) { this.yaml = yaml; }

    /**
     * Paper rejects plugin.yml lacking these; defaults here.
     */
    public String getName() { return yaml.getString("name", null); }
    public String getMain() { return yaml.getString("main", null); }
    public String getVersion() { return yaml.getString("version", ""); }

    /** A top-level map such as commands or permissions, by its own keys, which may hold dots. */
    public Map<?, ?> map(String key) { return yaml.get(key) instanceof Map<?, ?> map ? map : Map.of(); }
}
