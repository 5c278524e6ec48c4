// Stand-in for the Bukkit server API (not the real server): a world of chunks, loaded once touched.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.block.Block;

public class World {

    private final String name;
    private final int minHeight;
    private final int maxHeight;
    private final Map<String, Chunk> loadedChunks = new LinkedHashMap<>();

    public World(String name, int minHeight, int maxHeight) {
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public Chunk[] getLoadedChunks() {
        return loadedChunks.values().toArray(new Chunk[0]);
    }

    /** Returns the chunk at chunk coordinates x, z, loading it first if it is not loaded. */
    public Chunk getChunkAt(int x, int z) {
        // Chunks stay loaded for good here, unlike a running Bukkit server, which unloads idle
        // chunks.
        return loadedChunks.computeIfAbsent(x + "," + z, key -> new Chunk(this, x, z));
    }

    public Block getBlockAt(int x, int y, int z) {
        return getChunkAt(x >> 4, z >> 4).getBlock(x & 15, y, z & 15);
    }

    /** The y of the highest block that is not air in the column, or the minimum height if all is air. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = maxHeight - 1; y > minHeight; y--) {
            if (getBlockAt(x, y, z).getType() != Material.AIR) {
                return y;
            }
        }
        return minHeight;
    }
}
