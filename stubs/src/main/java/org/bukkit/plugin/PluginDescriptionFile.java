// Stand-in for the Paper API: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import org.bukkit.configuration.ConfigurationSection;

public final class PluginDescriptionFile {
    private final ConfigurationSection yaml;

    public PluginDescriptionFile(ConfigurationSection yaml) { this.yaml = yaml; }

    public String getName() { return yaml.getString("name", null); }
    public String getMain() { return yaml.getString("main", null); }
    public String getVersion() { return yaml.getString("version", ""); }
    public ConfigurationSection section(String key) { return yaml.getConfigurationSection(key); }
}
