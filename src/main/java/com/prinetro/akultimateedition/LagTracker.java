/*
 * Counts redstone and piston events per chunk over a sliding window of recent seconds. Each record
 * call turns the wall-clock time into whole epoch seconds, builds a ChunkKey from the world name
 * and coordinates, and bumps that second's bucket in the chunk's ChunkActivity, creating the
 * activity on first use. Read calls sum only buckets still inside the window and return 0 for
 * chunks with no entry. The map is concurrent and each ChunkActivity synchronizes its own methods,
 * so records and reads on one chunk do not interleave inside its buckets.
 */
package com.prinetro.akultimateedition;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;

public class LagTracker {

    private final AkUltimateEdition plugin;
    /**
     * Within this class, entries leave only through cleanup.
     */
    private final Map<ChunkKey, ChunkActivity> activityMap = new ConcurrentHashMap<>();
    private final int windowSize;

    public LagTracker(AkUltimateEdition plugin) {
        this.plugin = plugin;
        // Window length in seconds, 10 when the key is absent; ChunkActivity also turns
        // non-positive values into 10.
        this.windowSize = plugin.getConfig().getInt("tracking-window-seconds", 10);
    }

    public void recordRedstone(World world, int x, int z) {
        long currentSecond = System.currentTimeMillis() / 1000;
        ChunkKey key = new ChunkKey(world.getName(), x, z);
        // computeIfAbsent on a ConcurrentHashMap is atomic, so two first records for the same
        // chunk share one ChunkActivity and neither count is lost.
        activityMap.computeIfAbsent(key, k -> new ChunkActivity(windowSize))
                .recordRedstone(currentSecond);
    }

    public void recordPiston(World world, int x, int z) {
        long currentSecond = System.currentTimeMillis() / 1000;
        ChunkKey key = new ChunkKey(world.getName(), x, z);
        activityMap.computeIfAbsent(key, k -> new ChunkActivity(windowSize))
                .recordPiston(currentSecond);
    }

    public int getRedstoneActivity(World world, int x, int z) {
        long currentSecond = System.currentTimeMillis() / 1000;
        ChunkKey key = new ChunkKey(world.getName(), x, z);
        ChunkActivity activity = activityMap.get(key);
        // A chunk never recorded, or already removed by cleanup, reads as 0.
        return activity == null ? 0 : activity.getRedstoneSum(currentSecond);
    }

    public int getPistonActivity(World world, int x, int z) {
        long currentSecond = System.currentTimeMillis() / 1000;
        ChunkKey key = new ChunkKey(world.getName(), x, z);
        ChunkActivity activity = activityMap.get(key);
        return activity == null ? 0 : activity.getPistonSum(currentSecond);
    }

    /**
     * Returns the live map, not a copy, so callers see and can change the tracker's state.
     */
    public Map<ChunkKey, ChunkActivity> getActivityMap() {
        return activityMap;
    }

    public int getWindowSize() {
        return windowSize;
    }

    /**
     * Removes chunks with no event in the last window; a later record just creates a fresh
     * ChunkActivity for that chunk.
     */
    public void cleanup() {
        long currentSecond = System.currentTimeMillis() / 1000;
        activityMap.entrySet().removeIf(entry -> {
            ChunkActivity act = entry.getValue();
            return act.getRedstoneSum(currentSecond) == 0 && act.getPistonSum(currentSecond) == 0;
        });
    }

    public static class ChunkKey {
        private final String world;
        private final int x;
        private final int z;

        public ChunkKey(String world, int x, int z) {
            this.world = world;
            this.x = x;
            this.z = z;
        }

        public String getWorld() {
            return world;
        }

        public int getX() {
            return x;
        }

        public int getZ() {
            return z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ChunkKey chunkKey = (ChunkKey) o;
            // The world name goes through Objects.equals, so a null name matches only another
            // null.
            return x == chunkKey.x && z == chunkKey.z && Objects.equals(world, chunkKey.world);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares, which map lookups by ChunkKey rely on.
            return Objects.hash(world, x, z);
        }

        @Override
        public String toString() {
            return "[" + world + " at " + x + "," + z + "]";
        }
    }

    // Per-second ring buffer: each bucket counts events for one second and is
    // reset when reused; sums only include buckets within the last `size` seconds.
    public static class ChunkActivity {
        private final int size;
        private final int[] redstoneBuckets;
        private final int[] pistonBuckets;
        private final long[] redstoneLastUpdated;
        private final long[] pistonLastUpdated;

        public ChunkActivity(int size) {
            // Non-positive sizes fall back to 10, which also keeps the modulo in recordRedstone
            // and recordPiston from dividing by zero.
            this.size = size > 0 ? size : 10;
            this.redstoneBuckets = new int[this.size];
            this.pistonBuckets = new int[this.size];
            this.redstoneLastUpdated = new long[this.size];
            this.pistonLastUpdated = new long[this.size];
        }

        public synchronized void recordRedstone(long second) {
            // Example with size 10: second 123 maps to index 3, and second 133 reuses it; the
            // stamp mismatch then zeroes the old count before incrementing.
            int idx = (int) (second % size);
            if (redstoneLastUpdated[idx] != second) {
                redstoneBuckets[idx] = 0;
                redstoneLastUpdated[idx] = second;
            }
            redstoneBuckets[idx]++;
        }

        public synchronized void recordPiston(long second) {
            int idx = (int) (second % size);
            if (pistonLastUpdated[idx] != second) {
                pistonBuckets[idx] = 0;
                pistonLastUpdated[idx] = second;
            }
            pistonBuckets[idx]++;
        }

        public synchronized int getRedstoneSum(long currentSecond) {
            int sum = 0;
            for (int i = 0; i < size; i++) {
                // A bucket counts only if stamped fewer than size seconds ago: at second 133 with
                // size 10, a stamp of 124 (age 9) counts but 123 (age 10) does not. Unused buckets
                // keep stamp 0 and drop out for real epoch times; reads never reset stale buckets.
                if (currentSecond - redstoneLastUpdated[i] < size) {
                    sum += redstoneBuckets[i];
                }
            }
            return sum;
        }

        public synchronized int getPistonSum(long currentSecond) {
            int sum = 0;
            // Same window rule as getRedstoneSum, applied to the piston buckets.
            for (int i = 0; i < size; i++) {
                if (currentSecond - pistonLastUpdated[i] < size) {
                    sum += pistonBuckets[i];
                }
            }
            return sum;
        }
    }
}
