/*
 * Starts and stops the plug-in. onEnable builds the config and message readers and opens the
 * database first. If that fails, the plug-in disables itself and returns, leaving economy and gui
 * null. Otherwise it builds the economy, the shop catalogue and the GUI on top of the database,
 * registers three listeners and the /shop executor, and schedules a repeating save. It adds the
 * PlaceholderAPI hook only when that is enabled in the config and the plug-in is present.
 * onDisable works in reverse: it closes open shop views, waits for a last save, then shuts the
 * database.
 */
package com.bridalia;

import com.bridalia.commands.ShopCommand;
import com.bridalia.config.ConfigManager;
import com.bridalia.config.MessageManager;
import com.bridalia.database.DatabaseManager;
import com.bridalia.economy.EconomyService;
import com.bridalia.economy.EconomyServiceImpl;
import com.bridalia.gui.GuiManager;
import com.bridalia.hooks.PlaceholderHook;
import com.bridalia.listeners.ChatInputListener;
import com.bridalia.listeners.GuiListener;
import com.bridalia.listeners.PlayerJoinQuitListener;
import com.bridalia.shops.ShopManager;
import com.bridalia.util.MoneyFormatter;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in's main class: starts the economy and the shop, and stops them. */
public final class Emporium extends JavaPlugin {
    /**
     * These three fields stay null when onEnable returns early after a failed database open, which
     * is why onDisable checks each of them.
     */
    private DatabaseManager database;
    private EconomyServiceImpl economy;
    private GuiManager gui;

    @Override
    public void onEnable() {
        ConfigManager config = new ConfigManager(this);
        MessageManager messages = new MessageManager(this);
        database = new DatabaseManager(new File(getDataFolder(), config.databaseFile()), getLogger());
        try {
            database.init();
        } catch (Exception e) {
            getLogger().severe("Could not open the database: " + e.getMessage());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        economy = new EconomyServiceImpl(database, getLogger(), config.startingBalance(), config.maxBalance(),
                config.minimumTransfer(), config.currencyDecimals());
        MoneyFormatter money = new MoneyFormatter(config);
        ShopManager shops = new ShopManager(this);
        shops.load();
        gui = new GuiManager(this, config, messages, shops, economy, money);

        PluginManager plugins = Bukkit.getPluginManager();
        plugins.registerEvents(new PlayerJoinQuitListener(economy), this);
        plugins.registerEvents(new GuiListener(gui, shops, config, messages, economy, money), this);
        plugins.registerEvents(new ChatInputListener(this, gui, shops, config, messages), this);
        getCommand("shop").setExecutor(new ShopCommand(config, messages, economy, shops, gui));
        if (config.placeholderEnabled() && plugins.isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderHook(this, economy, money).register();
        }
        // Minutes are converted to server ticks at 20 per second: 5 minutes gives 5 × 60 × 20 =
        // 6000 ticks, used both as the first delay and as the period.
        long autosaveTicks = config.autosaveMinutes() * 60L * 20L;
        Bukkit.getScheduler().runTaskTimer(this, economy::saveAll, autosaveTicks, autosaveTicks);
    }

    @Override
    public void onDisable() {
        if (gui != null) gui.closeAllShopInventories();
        // join blocks until the save future completes, so database.shutdown is reached only after
        // that save's work has finished.
        if (economy != null) economy.saveAll().join();
        if (database != null) database.shutdown();
    }

    /** The public economy API, for other plug-ins. */
    public EconomyService economy() {
        return economy;
    }
}
