// Stand-in for the Bukkit server API (not the real server): a block's redstone current changes.
package org.bukkit.event.block;

import org.bukkit.block.Block;

/**
 * Unlike Bukkit's, it carries no old or new current.
 */
public class BlockRedstoneEvent extends BlockEvent {

    public BlockRedstoneEvent(Block block) {
        super(block);
    }
}
