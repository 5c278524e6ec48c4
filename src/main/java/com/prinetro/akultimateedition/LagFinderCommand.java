/*
 * Runs /lagfinder. It checks the admin permission, then sends the first argument, lower-cased, to
 * one handler per subcommand. The scan, chunks and entities handlers are read-only reports built
 * from loaded chunks and from LagTracker activity counts. The tp, purge and freeze handlers take
 * chunk coordinates plus an optional world name. Of these, purge removes non-player entities and
 * freeze turns configured materials into air, both in the target chunk. onCommand returns true on
 * every path, and each message is passed through colorize so & codes become colours.
 */
package com.prinetro.akultimateedition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class LagFinderCommand implements CommandExecutor {

    private final AkUltimateEdition plugin;

    public LagFinderCommand(AkUltimateEdition plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check comes before everything else, so even help is hidden from players
        // without aklagfinder.admin.
        if (!sender.hasPermission("aklagfinder.admin")) {
            sender.sendMessage(colorize(plugin.getConfig().getString("messages.prefix") + plugin.getConfig().getString("messages.no-permission")));
            return true;
        }

        // Both a bare /lagfinder and /lagfinder help show the help text.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing lets subcommands match in any case, e.g. "SCAN" reaches handleScan.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "scan":
                handleScan(sender);
                break;
            case "chunks":
                handleChunks(sender);
                break;
            case "entities":
                handleEntities(sender);
                break;
            case "tp":
                handleTeleport(sender, args);
                break;
            case "purge":
                handlePurge(sender, args);
                break;
            case "freeze":
                handleFreeze(sender, args);
                break;
            default:
                sender.sendMessage(colorize(plugin.getConfig().getString("messages.prefix") + "&cUnknown subcommand. Type &e/lagfinder help &cfor usage."));
                break;
        }

        // Returning true even for unknown subcommands means Bukkit never adds the usage text from
        // the command definition; this class sends its own error instead.
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(colorize("&c&l=== Ak Ultimate Edition - Lag Finder Commands ==="));
        sender.sendMessage(colorize("&e/lagfinder scan &7- Immediate summary scan of loaded chunks."));
        sender.sendMessage(colorize("&e/lagfinder chunks &7- List top 10 chunks with active redstone/pistons."));
        sender.sendMessage(colorize("&e/lagfinder entities &7- List top 10 chunks with highest entity counts."));
        sender.sendMessage(colorize("&e/lagfinder tp <x> <z> [world] &7- Teleport to chunk coordinates."));
        sender.sendMessage(colorize("&e/lagfinder purge <x> <z> [world] &7- Kill all entities (non-players) in chunk."));
        sender.sendMessage(colorize("&e/lagfinder freeze <x> <z> [world] &7- Replace redstone/piston components with air."));
        sender.sendMessage(colorize("&c=================================================="));
    }

    /**
     * Makes one pass over every loaded chunk in every world. It sums chunks and entities and
     * tracks the single highest chunk for entities, redstone and pistons.
     */
    private void handleScan(CommandSender sender) {
        sender.sendMessage(colorize(plugin.getConfig().getString("messages.prefix") + "&aScanning loaded chunks..."));
        int loadedChunks = 0;
        int totalEntities = 0;
        
        // Track top chunks
        LagTracker.ChunkKey topRedstoneChunk = null;
        // The maxima start at 0 and are replaced only on a strictly greater count. A chunk with
        // zero activity therefore never becomes the top one, and on a tie the first chunk reached
        // in world and chunk order wins.
        int maxRedstone = 0;
        LagTracker.ChunkKey topPistonChunk = null;
        int maxPiston = 0;
        // The top entity chunk is kept as a world and coordinates rather than a ChunkKey, so it is
        // printed with the same "[world at x,z]" format as the alerts.
        World topEntityWorld = null;
        int topEntityX = 0;
        int topEntityZ = 0;
        int maxEntities = 0;

        for (World world : Bukkit.getWorlds()) {
            Chunk[] loaded = world.getLoadedChunks();
            loadedChunks += loaded.length;
            for (Chunk c : loaded) {
                int entitiesCount = c.getEntities().length;
                totalEntities += entitiesCount;
                if (entitiesCount > maxEntities) {
                    maxEntities = entitiesCount;
                    topEntityWorld = world;
                    topEntityX = c.getX();
                    topEntityZ = c.getZ();
                }

                int redstone = plugin.getLagTracker().getRedstoneActivity(world, c.getX(), c.getZ());
                if (redstone > maxRedstone) {
                    maxRedstone = redstone;
                    topRedstoneChunk = new LagTracker.ChunkKey(world.getName(), c.getX(), c.getZ());
                }

                int piston = plugin.getLagTracker().getPistonActivity(world, c.getX(), c.getZ());
                if (piston > maxPiston) {
                    maxPiston = piston;
                    topPistonChunk = new LagTracker.ChunkKey(world.getName(), c.getX(), c.getZ());
                }
            }
        }

        sender.sendMessage(colorize("&c&l=== Scan Summary ==="));
        sender.sendMessage(colorize("&7Total Loaded Chunks: &a" + loadedChunks));
        sender.sendMessage(colorize("&7Total Entities: &a" + totalEntities));
        
        int rThreshold = plugin.getConfig().getInt("thresholds.redstone-updates", 1000);
        int pThreshold = plugin.getConfig().getInt("thresholds.piston-extensions", 150);
        int eThreshold = plugin.getConfig().getInt("thresholds.entities", 150);

        // The >0 test matches the null test, since a key is only set after a count above 0.
        if (topRedstoneChunk != null && maxRedstone > 0) {
            // A count is shown red when it is at or above the same configured threshold the
            // periodic alert uses, and green otherwise. For example, 200 pistons against the
            // default 150 prints red.
            String color = maxRedstone >= rThreshold ? "&c" : "&a";
            sender.sendMessage(colorize("&7Top Redstone Chunk: " + color + topRedstoneChunk + " &7Count: " + color + maxRedstone + " &7(10s)"));
        } else {
            sender.sendMessage(colorize("&7Top Redstone Chunk: &aNone"));
        }

        if (topPistonChunk != null && maxPiston > 0) {
            String color = maxPiston >= pThreshold ? "&c" : "&a";
            sender.sendMessage(colorize("&7Top Piston Chunk: " + color + topPistonChunk + " &7Count: " + color + maxPiston + " &7(10s)"));
        } else {
            sender.sendMessage(colorize("&7Top Piston Chunk: &aNone"));
        }

        if (topEntityWorld != null && maxEntities > 0) {
            String color = maxEntities >= eThreshold ? "&c" : "&a";
            sender.sendMessage(colorize("&7Top Entity Chunk: " + color + "[" + topEntityWorld.getName() + " at " + topEntityX + "," + topEntityZ + "] &7Count: " + color + maxEntities));
        } else {
            sender.sendMessage(colorize("&7Top Entity Chunk: &aNone"));
        }
        sender.sendMessage(colorize("&c======================"));
    }

    private void handleChunks(CommandSender sender) {
        // Seconds since the epoch are computed once and passed to every sum call, so sorting and
        // printing read the same window.
        long currentSecond = System.currentTimeMillis() / 1000;

        // Convert map to a sorted list in descending order based on redstone + piston sum over 10 seconds
        List<Map.Entry<LagTracker.ChunkKey, LagTracker.ChunkActivity>> entries = new ArrayList<>(plugin.getLagTracker().getActivityMap().entrySet());
        // Sorts by redstone plus piston sum, highest first, through Integer.compare(b, a). For
        // example, A = 30+5 = 35 and B = 10+0 = 10 gives compare(10, 35) < 0, so A comes first.
        // Sums are recomputed on each comparison.
        entries.sort((a, b) -> {
            int activityA = a.getValue().getRedstoneSum(currentSecond) + a.getValue().getPistonSum(currentSecond);
            int activityB = b.getValue().getRedstoneSum(currentSecond) + b.getValue().getPistonSum(currentSecond);
            return Integer.compare(activityB, activityA);
        });

        sender.sendMessage(colorize("&c&l=== Top Active Chunks (10s sliding window) ==="));
        // Emptiness is judged on the tracked map, not on the sums. While the map has entries,
        // chunks whose window sums are 0 can still appear in the list.
        if (entries.isEmpty()) {
            sender.sendMessage(colorize("&7No redstone or piston activity recorded recently."));
            return;
        }

        // At most ten lines are printed; with fewer entries all of them are listed.
        int limit = Math.min(10, entries.size());
        for (int i = 0; i < limit; i++) {
            Map.Entry<LagTracker.ChunkKey, LagTracker.ChunkActivity> entry = entries.get(i);
            LagTracker.ChunkKey key = entry.getKey();
            int redstone = entry.getValue().getRedstoneSum(currentSecond);
            int piston = entry.getValue().getPistonSum(currentSecond);

            sender.sendMessage(colorize(String.format("&e%d. &7Chunk &f[%s at %d,%d] &7- Redstone: &c%d&7, Pistons: &c%d",
                    i + 1,
                    key.getWorld(),
                    key.getX(),
                    key.getZ(),
                    redstone,
                    piston)));
        }
    }

    /**
     * Reads live entity counts for all loaded chunks rather than tracker data. Only chunks holding
     * at least one entity are kept, and the ten largest are listed.
     */
    private void handleEntities(CommandSender sender) {
        // Compile list of all loaded chunks with entities
        class EntityChunkInfo {
            final String world;
            final int x;
            final int z;
            final int count;

            EntityChunkInfo(String w, int cx, int cz, int c) {
                this.world = w;
                this.x = cx;
                this.z = cz;
                this.count = c;
            }
        }

        List<EntityChunkInfo> chunkInfos = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk c : world.getLoadedChunks()) {
                int count = c.getEntities().length;
                // Empty chunks are skipped, so the "no entities" message appears only when every
                // loaded chunk is empty.
                if (count > 0) {
                    chunkInfos.add(new EntityChunkInfo(world.getName(), c.getX(), c.getZ(), count));
                }
            }
        }

        // Sort by entity count in descending order
        chunkInfos.sort((a, b) -> Integer.compare(b.count, a.count));

        // List.sort is stable, so chunks with equal counts keep the world and chunk order in which
        // they were collected.
        sender.sendMessage(colorize("&c&l=== Top Loaded Chunks by Entity Count ==="));
        if (chunkInfos.isEmpty()) {
            sender.sendMessage(colorize("&7No loaded chunks contain entities."));
            return;
        }

        int limit = Math.min(10, chunkInfos.size());
        for (int i = 0; i < limit; i++) {
            EntityChunkInfo info = chunkInfos.get(i);
            sender.sendMessage(colorize(String.format("&e%d. &7Chunk &f[%s at %d,%d] &7- Entities: &c%d",
                    i + 1,
                    info.world,
                    info.x,
                    info.z,
                    info.count)));
        }
    }

    private void handleTeleport(CommandSender sender, String[] args) {
        // Teleport needs a player to move, so console senders are refused before arguments are
        // checked.
        if (!(sender instanceof Player)) {
            sender.sendMessage(colorize("&cOnly players can teleport!"));
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(colorize("&cUsage: /lagfinder tp <x> <z> [world]"));
            return;
        }

        Player player = (Player) sender;
        int cx, cz;
        try {
            // The arguments are chunk coordinates, not block coordinates, matching the numbers
            // shown by scan, chunks and entities.
            cx = Integer.parseInt(args[1]);
            cz = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(colorize("&cCoordinates must be integers!"));
            return;
        }

        // The sender's current world is used unless a fourth argument names another; an unknown
        // name stops the command.
        World world = player.getWorld();
        if (args.length >= 4) {
            world = Bukkit.getWorld(args[3]);
            if (world == null) {
                sender.sendMessage(colorize("&cWorld not found: " + args[3]));
                return;
            }
        }

        // Find a safe teleport position (chunk center + high y). Convert chunk to block
        int blockX = (cx << 4) + 8;
        // Shifting left by 4 multiplies by 16 and stays correct for negative chunks. Adding 8
        // picks the chunk's middle block: cx = -3 gives -48 + 8 = -40, inside the chunk's -48 to
        // -33 range.
        int blockZ = (cz << 4) + 8;
        // One above the highest block puts the player on top of the column rather than inside it.
        int blockY = world.getHighestBlockYAt(blockX, blockZ) + 1;

        // Adding 0.5 places the player in the centre of the block instead of on its corner.
        Location loc = new Location(world, blockX + 0.5, blockY, blockZ + 0.5);
        player.teleport(loc);
        player.sendMessage(colorize(plugin.getConfig().getString("messages.prefix") + "&aTeleported to chunk &e[" + world.getName() + " at " + cx + "," + cz + "]&a."));
    }

    /**
     * Takes the same arguments as tp, but the console may also run it as long as it names a world.
     */
    private void handlePurge(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(colorize("&cUsage: /lagfinder purge <x> <z> [world]"));
            return;
        }

        int cx, cz;
        try {
            cx = Integer.parseInt(args[1]);
            cz = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(colorize("&cCoordinates must be integers!"));
            return;
        }

        // The world comes from the fourth argument, or else from the sender when the sender is a
        // player. A console sender without a world name, or an unknown world, ends at the check
        // below.
        World world = null;
        if (args.length >= 4) {
            world = Bukkit.getWorld(args[3]);
        } else if (sender instanceof Player) {
            world = ((Player) sender).getWorld();
        }

        if (world == null) {
            sender.sendMessage(colorize("&cPlease specify a valid world!"));
            return;
        }

        // getChunkAt loads the chunk if it is not already loaded, so any chunk can be purged, not
        // only ones seen in reports.
        Chunk chunk = world.getChunkAt(cx, cz);
        Entity[] entities = chunk.getEntities();
        int count = 0;
        for (Entity entity : entities) {
            // Skip players
            if (!(entity instanceof Player)) {
                entity.remove();
                // Only removed entities are counted; players in the chunk are left in place and
                // excluded from the total.
                count++;
            }
        }

        sender.sendMessage(colorize(plugin.getConfig().getString("messages.prefix") + "&aSuccessfully purged &e" + count + " &aentities from chunk &e[" + world.getName() + " at " + cx + "," + cz + "]&a."));
    }

    /**
     * Resolves the world the same way as purge, then sets every block in the chunk whose type is
     * listed in freeze-blocks to air.
     */
    private void handleFreeze(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(colorize("&cUsage: /lagfinder freeze <x> <z> [world]"));
            return;
        }

        int cx, cz;
        try {
            cx = Integer.parseInt(args[1]);
            cz = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(colorize("&cCoordinates must be integers!"));
            return;
        }

        World world = null;
        if (args.length >= 4) {
            world = Bukkit.getWorld(args[3]);
        } else if (sender instanceof Player) {
            world = ((Player) sender).getWorld();
        }

        if (world == null) {
            sender.sendMessage(colorize("&cPlease specify a valid world!"));
            return;
        }

        List<String> matNames = plugin.getConfig().getStringList("freeze-blocks");
        Set<Material> freezeMats = matNames.stream()
                .map(name -> {
                    try {
                        // Material.valueOf needs the exact enum constant name, case included.
                        // Names that do not match become null and are filtered out without any
                        // message.
                        return Material.valueOf(name);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // If no configured name resolves, nothing in the world is changed.
        if (freezeMats.isEmpty()) {
            sender.sendMessage(colorize("&cNo valid blocks to remove are configured in config.yml (freeze-blocks)."));
            return;
        }

        Chunk chunk = world.getChunkAt(cx, cz);
        // The range spans minHeight (inclusive) to maxHeight (exclusive) of the world, so the
        // whole vertical extent is checked. For example, heights -64 to 320 give 384 × 16 × 16 =
        // 98,304 block checks per call.
        int minH = world.getMinHeight();
        int maxH = world.getMaxHeight();
        int removed = 0;

        // The x and z loops use 0–15 chunk-relative offsets, which Chunk.getBlock expects, not
        // world block coordinates.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minH; y < maxH; y++) {
                    Block b = chunk.getBlock(x, y, z);
                    if (freezeMats.contains(b.getType())) {
                        b.setType(Material.AIR);
                        removed++;
                    }
                }
            }
        }

        sender.sendMessage(colorize(plugin.getConfig().getString("messages.prefix") + "&aSuccessfully froze chunk by removing &e" + removed + " &aredstone/piston components."));
    }

    /**
     * A null message, such as a missing config entry passed alone, becomes an empty string instead
     * of failing in the colour conversion.
     */
    private String colorize(String msg) {
        if (msg == null) return "";
        return ChatColor.translateAlternateColorCodes('&', msg);
    }
}
