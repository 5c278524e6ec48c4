package com.prinetro.akultimateedition;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Applies name-based temporary bans through Bukkit's ban list, kicks the target if online and
 * broadcasts a chat notice.
 */
public class BanManager {

    private final AkUltimateEdition plugin;

    public BanManager(AkUltimateEdition plugin) {
        this.plugin = plugin;
    }

    /**
     * Executes a temporary ban on a player and kicks them with the custom kick screen.
     *
     * @param playerName Target player name.
     * @param days Ban duration in days.
     * @param reason Ban reason text.
     * @param source Executor source name.
     * @param clientName Detected client name, or null for a manual ban.
     */
    public void tempBan(String playerName, double days, String reason, String source, String clientName) {
        // Calculate expiry
        Calendar cal = Calendar.getInstance();
        // Fractions of a minute are truncated, e.g. 1.5 days gives 2160 minutes, and 0.0005 days
        // gives 0, so the ban expires immediately.
        int minutesToAdd = (int) (days * 24 * 60);
        cal.add(Calendar.MINUTE, minutesToAdd);
        Date expires = cal.getTime();

        // Add ban using Bukkit BanList (NAME type)
        BanList banList = Bukkit.getBanList(BanList.Type.NAME);
        // The ban is recorded by name whether or not the player is online.
        banList.addBan(playerName, reason, expires, source);

        // Format Expiry String for Message
        String expiresStr = formatDuration(days);

        // Load ban screen message from config and replace placeholders
        String banScreenTemplate = plugin.getConfig().getString("messages.ban-screen", "");
        // A missing ban screen template becomes an empty kick message, since the default is an
        // empty string.
        String appealLink = plugin.getConfig().getString("appeal-link", "discord.gg/yourserver");

        String kickMessage = colorize(banScreenTemplate
                .replace("%reason%", reason)
                .replace("%expires%", expiresStr)
                .replace("%appeal%", appealLink));

        // Kick the player if currently online
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            // The kick is scheduled on the main thread because this method can be reached from
            // plugin message handling.
            Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer(kickMessage));
        }

        // Broadcast a message to server chat
        if (clientName != null) {
            // Cheat Client Ban
            String broadcastTemplate = plugin.getConfig().getString("messages.ban-broadcast", "");
            String broadcastMsg = colorize(broadcastTemplate
                    .replace("%player%", playerName)
                    .replace("%days%", BigDecimal.valueOf(days).stripTrailingZeros().toPlainString())
                    .replace("%client%", clientName));
            Bukkit.broadcastMessage(broadcastMsg);
        } else {
            // Staff Manual Ban
            String broadcastTemplate = plugin.getConfig().getString("messages.manual-ban-broadcast", "");
            String broadcastMsg = colorize(broadcastTemplate
                    .replace("%player%", playerName)
                    .replace("%days%", BigDecimal.valueOf(days).stripTrailingZeros().toPlainString())
                    .replace("%reason%", reason));
            Bukkit.broadcastMessage(broadcastMsg);
        }
    }

    /**
     * Formats a duration for the kick screen, e.g. 2.25 days gives "2 day(s) 6 hour(s)", and 0.1
     * days gives "2 hour(s) 24 minute(s)". Parts below an hour are dropped for durations of a day
     * or more.
     */
    private String formatDuration(double days) {
        if (days >= 1) {
            int d = (int) days;
            double remainingDays = days - d;
            int h = (int) (remainingDays * 24);
            if (h > 0) {
                return d + " day(s) " + h + " hour(s)";
            }
            return d + " day(s)";
        } else {
            int h = (int) (days * 24);
            int m = (int) ((days * 24 - h) * 60);
            if (m > 0) {
                return h + " hour(s) " + m + " minute(s)";
            }
            return h + " hour(s)";
        }
    }

    private String colorize(String msg) {
        if (msg == null) return "";
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
