// Stand-in for the Bukkit server API (not the real server): a position in a world.
package org.bukkit;

public class Location {

    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    /** The loaded chunk that holds this position. */
    public Chunk getChunk() {
        return world.getChunkAt((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + ", " + y + ", " + z;
    }
}
