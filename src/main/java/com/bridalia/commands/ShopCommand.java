package com.bridalia.commands;

import com.bridalia.config.MessageManager;
import com.bridalia.gui.GuiManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /shop}: opens the shop's main menu. */
public final class ShopCommand implements CommandExecutor {
    private final GuiManager gui;
    private final MessageManager messages;

    public ShopCommand(GuiManager gui, MessageManager messages) {
        this.gui = gui;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "players-only");
            return true;
        }
        if (!player.hasPermission("emporium.shop")) {
            messages.send(player, "no-permission");
            return true;
        }
        gui.openMainMenu(player);
        return true;
    }
}
