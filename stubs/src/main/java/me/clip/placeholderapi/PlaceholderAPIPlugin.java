// Stand-in for PlaceholderAPI: the plug-in itself, present on the stand-in server so that expansions register.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onDisable() { PlaceholderAPI.unregisterAll(); }
}
