// Stand-in for the Paper API: loads and enables plug-ins, holds their commands and permission defaults,
// and hands each event to the @EventHandler methods of the registered listeners, in priority order.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) { }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    /** Creates the main class that plugin.yml names, gives it its data folder, and registers its commands and permissions. */
    public JavaPlugin load(ClassLoader loader, ConfigurationSection yaml) {
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Cannot create " + description.getMain(), ex);
        }
        plugin.init(description, new File(server.pluginsFolder(), description.getName()));
        description.map("commands").forEach((name, declared) -> {
            PluginCommand command = new PluginCommand(String.valueOf(name), plugin);
            commands.put(command.getName().toLowerCase(Locale.ROOT), command);
            if (declared instanceof Map<?, ?> map && map.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), command));
            }
        });
        description.map("permissions").forEach((name, declared) -> permissionDefaults.put(String.valueOf(name),
                declared instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op"));
        plugins.put(description.getName(), plugin);
        return plugin;
    }

    public void enableAll() {
        for (JavaPlugin plugin : List.copyOf(plugins.values())) {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), ex);
                disablePlugin(plugin);
            }
        }
    }

    public void disableAll() {
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) disablePlugin(loaded.get(i));
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** plugin.yml's default for the permission: true, false, op or not op; an undeclared one is for operators. */
    public boolean permissionDefault(String permission, boolean op) {
        // Recognises fewer spellings than Paper: a value such as notop or isop falls to the
        // operator case here, while Paper treats notop as not-op.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Only the public methods from getMethods are found, so a handler declared private or
            // package-private is skipped here, while Paper also collects the listener class's own
            // non-public methods.
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
    }

    /**
     * Ignores the annotation's ignoreCancelled: every matching handler runs even after the event
     * is cancelled, while Paper skips a handler marked ignoreCancelled for a cancelled event.
     */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Throwable cause = ex instanceof InvocationTargetException ite ? ite.getCause() : ex;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), cause);
            }
        }
    }
}
