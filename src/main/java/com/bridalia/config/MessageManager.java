/*
 * Loads messages.yml from the data folder, first writing out the bundled copy when the file is
 * absent, and sends a keyed text as a MiniMessage component. send looks up the text, replaces each
 * %key% with its value after escaping tags in that value, then parses the result. reload swaps in
 * a freshly read file for later sends.
 */
package com.bridalia.config;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The MiniMessage texts of {@code messages.yml}, sent with their
 * {@code %name%} placeholders filled in.
 */
public final class MessageManager {
    private final JavaPlugin plugin;
    private final MiniMessage mini = MiniMessage.miniMessage();
    private YamlConfiguration messages;

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        this.messages = YamlConfiguration.loadConfiguration(file);
    }

    public String raw(String key) {
        // A key absent from the file sends a red notice naming that key instead of failing.
        return messages.getString(key, "<red>Missing message: " + key);
    }

    public Component deserialize(String miniMessage) {
        return mini.deserialize(miniMessage);
    }

    public void send(CommandSender target, String key) {
        send(target, key, Map.of());
    }

    public void send(CommandSender target, String key, Map<String, String> placeholders) {
        String text = raw(key);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Escaping shows a value such as a typed name containing <red> literally, instead of
            // letting it restyle the message.
            text = text.replace("%" + e.getKey() + "%", mini.escapeTags(e.getValue()));
        }
        target.sendMessage(deserialize(text));
    }

    /** Placeholders from pairs: {@code placeholders("amount", "3", "item", "Diamond")}. */
    public static Map<String, String> placeholders(String... keysAndValues) {
        Map<String, String> out = new LinkedHashMap<>();
        // The loop stops at the last full pair, so an odd count drops the final key:
        // placeholders("a") gives an empty map.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            out.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return out;
    }
}
