// Stand-in for the Bukkit server API (not the real server): an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements Entity, CommandSender {

    private final Server server;
    private final String name;
    private final boolean op;
    private Location location;

    /** A player who stands at location; an operator has every permission, others none. */
    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.location = location;
        location.getChunk().addEntity(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Bukkit instead grants by each permission's default, so ops can lack some and non-ops
        // hold some.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    public World getWorld() {
        return location.getWorld();
    }

    public void teleport(Location to) {
        location.getChunk().removeEntity(this);
        location = to;
        to.getChunk().addEntity(this);
        server.print("[teleport " + name + "] " + to);
    }

    /** Disconnects the player with the message as the reason shown on their screen. */
    public void kickPlayer(String message) {
        server.print("[kick " + name + "] " + message);
        remove();
        server.removePlayer(this);
    }

    @Override
    public void remove() {
        location.getChunk().removeEntity(this);
    }
}
