package com.prinetro.akultimateedition;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockRedstoneEvent;

/**
 * Records redstone updates and piston extensions in the lag tracker, against the chunk of the
 * event's block.
 */
public class LagListener implements Listener {

    private final AkUltimateEdition plugin;

    public LagListener(AkUltimateEdition plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockRedstone(BlockRedstoneEvent event) {
        // The shift floors rather than truncating, so block -1 lies in chunk -1 and block 20 in
        // chunk 1.
        Block block = event.getBlock();
        // Chunk coordinates are block coordinates divided by 16.
        plugin.getLagTracker().recordRedstone(block.getWorld(), block.getX() >> 4, block.getZ() >> 4);
    }

    @EventHandler
    public void onBlockPistonExtend(BlockPistonExtendEvent event) {
        Block block = event.getBlock();
        // Each extension counts once, against the piston's own block only.
        plugin.getLagTracker().recordPiston(block.getWorld(), block.getX() >> 4, block.getZ() >> 4);
    }
}
