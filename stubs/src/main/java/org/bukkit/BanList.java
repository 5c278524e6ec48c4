// Stand-in for the Bukkit server API (not the real server): the server's ban list, by player name.
package org.bukkit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {

    public enum Type {
        NAME
    }

    public record Entry(String reason, Date expires, String source) {
    }

    private final Map<String, Entry> bans = new ConcurrentHashMap<>();

    /** Bans a name (any case) until expires, or for ever when expires is null. */
    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(target.toLowerCase(), new Entry(reason, expires, source));
    }

    /** The ban in force on the name now, or null when there is none or it has expired. */
    public Entry getBanEntry(String target) {
        Entry entry = bans.get(target.toLowerCase());
        if (entry == null || (entry.expires() != null && !entry.expires().after(new Date()))) {
            return null;
        }
        return entry;
    }
}
