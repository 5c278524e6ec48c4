/*
 * Starts the plugin. It loads the default config, builds the ban and lag-tracking helpers, and
 * registers the brand channel listener, the lag event listener and two commands. It then starts a
 * repeating job that calls lagTracker.cleanup() off the main thread. That job then hands a scan
 * back to the main thread, which compares each loaded chunk's redstone, piston and entity counts
 * against configured thresholds. Chunks over a threshold trigger an alert to permitted players and
 * the console. The lastAlertTime map is read and written only inside that main-thread scan, which
 * both throttles alerts and prunes the map.
 */
package com.prinetro.akultimateedition;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AkUltimateEdition extends JavaPlugin {

    /**
     * Assigned in onEnable and read through getBanManager; it is null until onEnable runs.
     */
    private BanManager banManager;
    private LagTracker lagTracker;
    
    // Track last alert times per chunk to prevent spamming reports (throttle per chunk alerts)
    private final Map<LagTracker.ChunkKey, Long> lastAlertTime = new HashMap<>();

    @Override
    public void onEnable() {
        // Save default config file
        saveDefaultConfig();

        // Initialize Managers and Trackers
        this.banManager = new BanManager(this);
        // Both helpers are built before any listener, command or task is registered, so the
        // getters already return them when those objects first run.
        this.lagTracker = new LagTracker(this);

        // 1. Register Plugin Messaging Listener for Client Brand Detection
        getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", new BrandDetectorListener(this));

        // 2. Register Event Listener for Lag Trackers
        getServer().getPluginManager().registerEvents(new LagListener(this), this);

        // 3. Register Commands
        getCommand("lagfinder").setExecutor(new LagFinderCommand(this));
        getCommand("aktempban").setExecutor(new TempBanCommand(this));

        // 4. Schedule sliding window cleanup and threshold alert check (every cleanup-interval seconds)
        int cleanupInterval = getConfig().getInt("cleanup-interval-seconds", 5);
        // The first run is delayed 100 ticks (5 seconds at 20 ticks per second), and the period is
        // cleanupInterval * 20 ticks. For example, the default 5 seconds gives 100 ticks; the 20L
        // keeps the product a long.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Clear old updates
            lagTracker.cleanup();
            
            // Main thread task to scan loaded chunks for alerts
            getServer().getScheduler().runTask(this, () -> {
                // One timestamp is taken per scan so the throttle check, the stored alert time and
                // the final purge all compare against the same instant.
                long now = System.currentTimeMillis();
                // Thresholds are read from the config on every run rather than cached at startup,
                // so changed values apply to the next scan.
                int rThreshold = getConfig().getInt("thresholds.redstone-updates", 1000);
                int pThreshold = getConfig().getInt("thresholds.piston-extensions", 150);
                int eThreshold = getConfig().getInt("thresholds.entities", 150);
                
                // Iterate over loaded chunks
                for (World world : Bukkit.getWorlds()) {
                    // Chunk and entity access happens inside the runTask callback because Bukkit
                    // world state must be touched on the main server thread, not in the async
                    // timer.
                    for (Chunk chunk : world.getLoadedChunks()) {
                        int redstone = lagTracker.getRedstoneActivity(world, chunk.getX(), chunk.getZ());
                        int piston = lagTracker.getPistonActivity(world, chunk.getX(), chunk.getZ());
                        int entities = chunk.getEntities().length;
                        
                        boolean alert = false;
                        // The header is built for every chunk; it is only sent if at least one
                        // threshold below is reached.
                        StringBuilder alertMsg = new StringBuilder("&8[&cLAG ALERT&8] &7Chunk &f[" + world.getName() + " at " + chunk.getX() + "," + chunk.getZ() + "] ");
                        
                        // The comparisons use >=, so a count exactly at the threshold alerts. For
                        // example, 1000 redstone updates against the default 1000 triggers. Each
                        // exceeded metric appends its own segment, so one message can carry all
                        // three.
                        if (redstone >= rThreshold) {
                            alert = true;
                            alertMsg.append("&7Redstone: &c").append(redstone).append(" ");
                        }
                        if (piston >= pThreshold) {
                            alert = true;
                            alertMsg.append("&7Pistons: &c").append(piston).append(" ");
                        }
                        if (entities >= eThreshold) {
                            alert = true;
                            alertMsg.append("&7Entities: &c").append(entities).append(" ");
                        }
                        
                        if (alert) {
                            // Keys are built from the world name and chunk coordinates, so the
                            // same chunk is throttled across scans.
                            LagTracker.ChunkKey key = new LagTracker.ChunkKey(world.getName(), chunk.getX(), chunk.getZ());
                            Long lastAlert = lastAlertTime.get(key);
                            
                            // Alert throttle: don't send the exact same chunk alert more than once per 60 seconds
                            if (lastAlert == null || (now - lastAlert) > 60000) {
                                // The window test uses strict >, so a chunk that alerted at t is
                                // silent until more than 60000 ms later. The next alert comes from
                                // the first scan after that point. Entries older than 120000 ms
                                // are dropped at the end of the scan, so a chunk quiet for two
                                // minutes starts fresh.
                                lastAlertTime.put(key, now);
                                
                                // trim removes the trailing space left by the last appended
                                // segment before the & codes are turned into colours.
                                String msg = ChatColor.translateAlternateColorCodes('&', alertMsg.toString().trim());
                                
                                // Send to online admins
                                for (Player player : Bukkit.getOnlinePlayers()) {
                                    // Only holders of the same permission that guards /lagfinder
                                    // receive the alert; everyone gets it in the log with colours
                                    // stripped.
                                    if (player.hasPermission("aklagfinder.admin")) {
                                        player.sendMessage(msg);
                                    }
                                }
                                
                                // Log to console
                                getLogger().warning(ChatColor.stripColor(msg));
                            }
                        }
                    }
                }
                
                // Purge stale alerts from tracker to keep map size small
                lastAlertTime.entrySet().removeIf(entry -> (now - entry.getValue()) > 120000);
            });
        }, 100L, (cleanupInterval * 20L));

        getLogger().info("==========================================");
        getLogger().info(" Ak Ultimate Edition v" + getDescription().getVersion() + " Enabled!");
        getLogger().info(" Created by Jordan Sample");
        getLogger().info("==========================================");
    }

    /**
     * Removes the brand channel registration made in onEnable.
     */
    @Override
    public void onDisable() {
        // Unregister Plugin Messaging
        getServer().getMessenger().unregisterIncomingPluginChannel(this, "minecraft:brand");
        getLogger().info("==========================================");
        getLogger().info(" Ak Ultimate Edition Disabled!");
        getLogger().info("==========================================");
    }

    public BanManager getBanManager() {
        return banManager;
    }

    public LagTracker getLagTracker() {
        return lagTracker;
    }
}
