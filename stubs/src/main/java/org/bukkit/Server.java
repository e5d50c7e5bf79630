// Stand-in for the Paper server: the players, the scheduler and the plug-ins, and what players see printed.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File root;
    private final PrintStream out;
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager plugins = new PluginManager(this);
    private final long started = System.currentTimeMillis();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(Component message) { print("console", message); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "console"; }
    };

    /** A server whose plug-ins keep their data under {@code root/plugins}; what players see goes to {@code out}. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        YamlConfiguration placeholderApi = new YamlConfiguration();
        placeholderApi.set("name", "PlaceholderAPI");
        placeholderApi.set("main", PlaceholderAPIPlugin.class.getName());
        placeholderApi.set("version", "stand-in");
        // Every stub server loads a PlaceholderAPI plug-in, so Emporium's hook can register here
        // without that plug-in being installed.
        plugins.load(getClass().getClassLoader(), placeholderApi);
    }

    public File pluginsFolder() { return new File(root, "plugins"); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return plugins; }
    public CommandSender console() { return console; }
    /**
     * This stub returns a copy taken now, whereas the server's getOnlinePlayers gives a live view.
     */
    public List<Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    /**
     * This stub finds only an exact name, in any case, whereas the server's getPlayer also matches
     * a player whose name starts with the given text.
     */
    public Player getPlayer(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }
    public boolean isOnline(Player player) { return online.containsValue(player); }
    public boolean isOp(String name) { return operators.contains(name.toLowerCase(Locale.ROOT)); }
    public void setOp(String name) { operators.add(name.toLowerCase(Locale.ROOT)); }

    /** Loads a plug-in jar as a server does: its plugin.yml, then its main class. */
    public void loadJar(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        URL description = loader.findResource("plugin.yml");
        if (description == null) throw new IOException(jar + " holds no plugin.yml");
        plugins.load(loader, read(description));
    }

    /** Loads the plug-in whose plugin.yml is on this class path, as tests do. */
    public void loadClasspath(ClassLoader loader) throws IOException {
        plugins.load(loader, read(loader.getResource("plugin.yml")));
    }

    private static YamlConfiguration read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        }
    }

    public void enable() { plugins.enableAll(); }

    public void stop() {
        for (Player player : getOnlinePlayers()) quit(player.getName());
        plugins.disableAll();
    }

    public Player join(String name) {
        Player player = getPlayer(name);
        if (player != null) return player;
        player = new Player(this, name);
        online.put(name.toLowerCase(Locale.ROOT), player);
        plugins.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = getPlayer(name);
        if (player == null) return;
        player.closeInventory();
        plugins.callEvent(new PlayerQuitEvent(player));
        online.remove(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line such as {@code shop reload} for the sender. */
    public void dispatch(CommandSender sender, String line) {
        List<String> words = new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
        String label = words.remove(0).toLowerCase(Locale.ROOT);
        PluginCommand command = plugins.getCommand(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        command.execute(sender, label, words.toArray(String[]::new));
    }

    public void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        plugins.callEvent(event);
        if (event.isCancelled()) return;
        for (Player each : getOnlinePlayers()) each.sendMessage(Component.text("<" + player.getName() + "> " + text));
    }

    public void click(Player player, int rawSlot, ClickType click) {
        plugins.callEvent(new InventoryClickEvent(player.getOpenInventory(), rawSlot, click, player));
    }

    /** Lets at least one tick (50 ms) pass, then runs the tasks that are due. */
    public void tick() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        scheduler.advance((System.currentTimeMillis() - started) / 50);
    }

    public void print(String name, Component message) {
        out.println("[" + name + "] " + plain(message));
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
