// Stand-in for the Bukkit server API (not the real server): the block types this plug-in names.
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    REDSTONE_WIRE,
    REDSTONE_TORCH,
    REDSTONE_WALL_TORCH,
    REDSTONE_BLOCK,
    REPEATER,
    COMPARATOR,
    OBSERVER,
    LEVER,
    PISTON,
    STICKY_PISTON,
    PISTON_HEAD
}
