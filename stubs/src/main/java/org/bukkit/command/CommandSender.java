// Stand-in for the Bukkit server API (not the real server): who runs a command.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
