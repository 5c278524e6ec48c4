// Stand-in for the Bukkit server API (not the real server): a piston extends.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * Unlike Bukkit's, it carries no moved blocks or direction and cannot be cancelled.
 */
public class BlockPistonExtendEvent extends BlockEvent {

    public BlockPistonExtendEvent(Block block) {
        super(block);
    }
}
