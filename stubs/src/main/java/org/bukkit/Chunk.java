// Stand-in for the Bukkit server API (not the real server): a 16x16 column of blocks and its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;
    private final List<Entity> entities = new ArrayList<>();
    /** Block types by "x,y,z" block coordinates; a block that is not here is air. */
    private final Map<String, Material> blockTypes = new HashMap<>();

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Entity[] getEntities() {
        return entities.toArray(new Entity[0]);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The block at x, z inside this chunk (0 to 15) and height y. */
    public Block getBlock(int x, int y, int z) {
        return new Block(this, (this.x << 4) + x, y, (this.z << 4) + z);
    }

    public Map<String, Material> getBlockTypes() {
        return blockTypes;
    }
}
