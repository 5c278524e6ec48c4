/*
 * Checks permission, then argument count, then the day count, and stops at the first failure with
 * one coloured message. Only when all three pass does it give the ban manager the target name,
 * days, reason and sender name. Every path returns true, so the server never adds its own usage
 * text.
 */
package com.prinetro.akultimateedition;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles /aktempban, the staff temporary ban, gated on the aklagfinder.admin permission. The
 * ban, kick and broadcast are the ban manager's.
 */
public class TempBanCommand implements CommandExecutor {

    private final AkUltimateEdition plugin;

    public TempBanCommand(AkUltimateEdition plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("aklagfinder.admin")) {
            sender.sendMessage(colorize(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.no-permission")));
            return true;
        }

        // Needs a player, a day count and at least one reason word, so "aktempban Steve 2" stops
        // here.
        if (args.length < 3) {
            sender.sendMessage(colorize("&cUsage: /aktempban <player> <days> <reason>"));
            return true;
        }

        // Days may be fractional, e.g. 1.5 is a day and a half.
        double days;
        try {
            days = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage(colorize("&cDays must be a number!"));
            return true;
        }

        // Rebuilds the reason from every word after the days, so "griefing at spawn" arrives as
        // args 2 to 4.
        String reason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        plugin.getBanManager().tempBan(args[0], days, reason, sender.getName(), null);
        return true;
    }

    private String colorize(String msg) {
        if (msg == null) return "";
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
