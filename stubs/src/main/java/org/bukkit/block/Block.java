// Stand-in for the Bukkit server API (not the real server): one block of a chunk.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final Chunk chunk;
    private final int x;
    private final int y;
    private final int z;

    /** The block at block coordinates x, y, z, which lie in chunk. */
    public Block(Chunk chunk, int x, int y, int z) {
        this.chunk = chunk;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return chunk.getWorld();
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return chunk.getBlockTypes().getOrDefault(key(), Material.AIR);
    }

    public void setType(Material type) {
        if (type == Material.AIR) {
            chunk.getBlockTypes().remove(key());
        } else {
            chunk.getBlockTypes().put(key(), type);
        }
    }

    private String key() {
        return x + "," + y + "," + z;
    }
}
