// Stand-in for the Bukkit server API (not the real server): the server's worlds, players and services.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BanList banList = new BanList();
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }
    };

    /** A server whose console prints to out, with the worlds "world" and "world_nether". */
    public Server(PrintStream out) {
        this.out = out;
        for (String name : List.of("world", "world_nether")) {
            // Gives world_nether the overworld's -64 to 320 height, unlike vanilla, whose nether
            // spans 0 to 256.
            worlds.put(name, new World(name, -64, 320));
        }
    }

    /** Prints a line on the console, without colour codes. */
    public void print(String line) {
        out.println(ChatColor.stripColor(line));
    }

    public CommandSender getConsole() {
        return console;
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    public void addPlayer(Player player) {
        players.put(player.getName().toLowerCase(), player);
    }

    public void removePlayer(Player player) {
        players.remove(player.getName().toLowerCase());
    }

    public BanList getBanList(BanList.Type type) {
        return banList;
    }

    /**
     * Reaches every online player and returns nothing, unlike Bukkit, which checks a broadcast
     * permission and returns the number of recipients.
     */
    public void broadcastMessage(String message) {
        console.sendMessage(message);
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
