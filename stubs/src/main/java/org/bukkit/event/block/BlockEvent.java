// Stand-in for the Bukkit server API (not the real server): an event that happens at a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * Unlike Bukkit's, this does not extend Event.
 */
public abstract class BlockEvent {

    private final Block block;

    protected BlockEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
