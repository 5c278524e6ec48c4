// Stand-in for the Bukkit server API (not the real server): plug-in message channels from clients.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {

    private final Map<String, PluginMessageListener> incoming = new ConcurrentHashMap<>();

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        // Only one listener per channel is kept here, while Bukkit keeps every registration.
        incoming.put(channel, listener);
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin, String channel) {
        incoming.remove(channel);
    }

    /** Hands a message that a player's client sent on channel to the listener registered for it. */
    public void dispatch(String channel, Player player, byte[] message) {
        PluginMessageListener listener = incoming.get(channel);
        if (listener != null) {
            listener.onPluginMessageReceived(channel, player, message);
        }
    }
}
