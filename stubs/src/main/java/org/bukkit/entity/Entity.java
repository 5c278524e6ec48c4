// Stand-in for the Bukkit server API (not the real server): anything that lives in a chunk.
package org.bukkit.entity;

public interface Entity {

    void remove();
}
