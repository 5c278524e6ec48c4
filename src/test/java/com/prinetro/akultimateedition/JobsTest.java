/*
 * Drives the plug-in end to end: each test passes console lines to run and searches the printed
 * text it returns, and "as <name>" lines act for a joined player. No state carries between tests,
 * because the base class starts a new server in a new temporary plugins folder before each one.
 */
package com.prinetro.akultimateedition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

import org.bukkit.BanList;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** One test a job, each through the console, players and events of the stand-in server. */
class JobsTest extends ServerTestBase {

    @Test
    void enableWritesConfigAndWiresEverythingAndDisableClosesTheBrandChannel() throws Exception {
        assertTrue(run().contains("Ak Ultimate Edition v1.0.0 Enabled!"));
        File config = new File(plugins, "AkUltimateEdition/config.yml");
        assertTrue(config.isFile());
        // Enabling schedules exactly one timer, and runAlertCheck depends on that by treating
        // timer 0 as the lag alert check.
        assertEquals(1, host.getServer().getScheduler().getTimers().size());
        assertTrue(run("lagfinder").contains("Lag Finder Commands"));
        assertTrue(run("aktempban").contains("Usage: /aktempban"));

        // The brand sent after stop must not be logged, which shows that disabling stopped the
        // plug-in from receiving brand messages.
        String stopped = run("join Steve", "stop", "brand Steve wurst");
        assertTrue(stopped.contains("Ak Ultimate Edition Disabled!"));
        assertFalse(stopped.contains("brand: wurst"), stopped);

        // start builds a new server over the same plugins folder, so the edited config.yml is read
        // rather than rewritten and the reply carries the "[Edited] " prefix.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("&8[&cAkLagFinder&8] ", "[Edited] "));
        start();
        assertTrue(run("lagfinder bogus").contains("[Edited] Unknown subcommand"));
    }

    @Test
    void blacklistedBrandInAnyCaseTempBansKicksAndBroadcasts() {
        run("join Steve", "join Alex");
        String clean = run("brand Alex vanilla");
        assertTrue(clean.contains("Player Alex connected with brand: vanilla"));
        assertFalse(clean.contains("[kick"));

        // A blacklisted brand bans for 3 days with Anti-Cheat as the source, and the broadcast
        // reaches Alex, who is still online.
        String banned = run("brand Steve fabric/MeteorClient");
        assertTrue(banned.contains("DETECTED CHEAT CLIENT: Steve is using fabric/MeteorClient"));
        assertTrue(banned.contains("[kick Steve] You are temporarily banned!"));
        assertTrue(banned.contains("Reason: Using forbidden client/launcher: fabric/MeteorClient"));
        assertTrue(banned.contains("[to Alex] Steve was banned for 3 day(s) for using fabric/MeteorClient."));
        assertEquals("Anti-Cheat", ban("Steve").source());
        // Three days is 4320 minutes, and the delta of 1 absorbs the time that passes between the
        // ban and this check.
        assertEquals(Duration.ofDays(3).toMinutes(), Duration.between(Instant.now(), ban("Steve").expires().toInstant()).toMinutes(), 1);
        assertTrue(run("join Steve").contains("[refused Steve]"));
    }

    @Test
    void redstoneAndPistonEventsAreCountedPerChunk() {
        // Block 20, 40 is chunk 1, 2 (20 >> 4, 40 >> 4), and block -1 is chunk -1 because the
        // shift rounds down; the busier chunk is listed first.
        String chunks = run("redstone world 20 64 40 5", "piston world 20 64 40 3", "redstone world -1 64 0 1", "lagfinder chunks");
        assertTrue(chunks.contains("1. Chunk [world at 1,2] - Redstone: 5, Pistons: 3"), chunks);
        assertTrue(chunks.contains("2. Chunk [world at -1,0] - Redstone: 1, Pistons: 0"), chunks);
    }

    @Test
    void chunkAtAThresholdAlertsAdminsAndTheLogOnceAMinute() {
        // Block 100, 100 lies in chunk 6, 6, which gets 150 pistons and 150 entities and is
        // reported; block 200, 200 puts 149 entities in chunk 12, 12, which is not.
        run("join Admin op", "join Bob", "spawn world 100 100 150", "piston world 100 64 100 150", "spawn world 200 200 149");
        String alert = runAlertCheck();
        assertTrue(alert.contains("[to Admin] [LAG ALERT] Chunk [world at 6,6] Pistons: 150 Entities: 150"), alert);
        assertTrue(alert.contains("WARNING: [LAG ALERT] Chunk [world at 6,6]"));
        assertFalse(alert.contains("[to Bob]"));
        assertFalse(alert.contains("12,12"));
        assertFalse(runAlertCheck().contains("LAG ALERT"));
    }

    private String runAlertCheck() {
        // Runs the scheduled check directly instead of waiting for it, then collects what it
        // printed.
        host.getServer().getScheduler().getTimers().get(0).run();
        return run("");
    }

    @Test
    void lagfinderHelpNeedsThePermissionAndNamesUnknownSubcommands() {
        assertTrue(run("lagfinder help").contains("/lagfinder freeze <x> <z> [world]"));
        run("join Bob");
        String refused = run("as Bob lagfinder help");
        assertTrue(refused.contains("[to Bob] [AkLagFinder] You do not have permission to use this command."));
        assertFalse(refused.contains("Lag Finder Commands"));
        assertTrue(run("lagfinder bogus").contains("[AkLagFinder] Unknown subcommand."));
    }

    @Test
    void scanSummarisesLoadedChunksAndTheTopChunks() {
        assertTrue(run("lagfinder scan").contains("Top Redstone Chunk: None"));
        // Each command touches one chunk, so three are loaded: 1, 2 for redstone, 18, 18 for
        // pistons (300 >> 4) and nether 0, 0 for entities.
        String scan = run("redstone world 20 64 40 2", "piston world 300 64 300 4", "spawn world_nether 0 0 3", "lagfinder scan");
        assertTrue(scan.contains("Total Loaded Chunks: 3"), scan);
        assertTrue(scan.contains("Total Entities: 3"));
        assertTrue(scan.contains("Top Redstone Chunk: [world at 1,2] Count: 2"));
        assertTrue(scan.contains("Top Piston Chunk: [world at 18,18] Count: 4"));
        assertTrue(scan.contains("Top Entity Chunk: [world_nether at 0,0] Count: 3"));
    }

    @Test
    void chunksListsTheTenMostActiveChunks() {
        assertTrue(run("lagfinder chunks").contains("No redstone or piston activity recorded recently."));
        // Block x 16 * i is chunk i with i redstone updates, so only chunks 12 down to 3 fit in
        // the top ten and chunks 2 and 1 are cut.
        for (int i = 1; i <= 12; i++) {
            run("redstone world " + 16 * i + " 64 0 " + i);
        }
        String chunks = run("lagfinder chunks");
        assertTrue(chunks.contains("1. Chunk [world at 12,0] - Redstone: 12"), chunks);
        assertTrue(chunks.contains("10. Chunk [world at 3,0] - Redstone: 3"));
        assertFalse(chunks.contains("[world at 2,0]"));
    }

    @Test
    void entitiesListsChunksByEntityCount() {
        assertTrue(run("lagfinder entities").contains("No loaded chunks contain entities."));
        String entities = run("spawn world 0 0 2", "spawn world 16 0 5", "spawn world_nether 0 0 3", "lagfinder entities");
        assertTrue(entities.contains("1. Chunk [world at 1,0] - Entities: 5"), entities);
        assertTrue(entities.contains("2. Chunk [world_nether at 0,0] - Entities: 3"));
        assertTrue(entities.contains("3. Chunk [world at 0,0] - Entities: 2"));
    }

    @Test
    void tpPutsThePlayerOnTopOfTheChunkCentre() {
        // The centre column of chunk 1, 2 is block 24, 40 (16 + 8, 32 + 8); with stone at y 70 the
        // player lands at 24.5, 71.0, 40.5, and the console, not being a player, is refused.
        run("join Steve op", "setblock world 24 70 40 STONE");
        String tp = run("as Steve lagfinder tp 1 2");
        assertTrue(tp.contains("[teleport Steve] world 24.5, 71.0, 40.5"), tp);
        assertTrue(tp.contains("Teleported to chunk [world at 1,2]."));
        assertTrue(run("lagfinder tp 1 2").contains("Only players can teleport!"));
    }

    @Test
    void purgeRemovesTheChunksEntitiesButNotPlayers() {
        // Chunk 0, 0 gets 3 spawned entities and chunk 1, 0 (block 20) gets 2; the one entity left
        // in 0, 0 after purging is Steve, and Steve's purge without a world uses his own world.
        run("join Steve op", "spawn world 5 5 3", "spawn world 20 0 2");
        assertTrue(run("lagfinder purge 0 0 world").contains("purged 3 entities from chunk [world at 0,0]"));
        assertTrue(run("as Steve lagfinder purge 1 0").contains("purged 2 entities"));
        assertTrue(run("lagfinder entities").contains("1. Chunk [world at 0,0] - Entities: 1"));
    }

    @Test
    void freezeTurnsOnlyTheConfiguredBlocksOfTheChunkIntoAir() {
        // Y -64 and 319 are the world's lowest and highest blocks, so the whole height is cleared;
        // stone is not a configured type, and the repeater at x 20 lies in chunk 1, 0.
        run("setblock world 1 -64 1 REDSTONE_WIRE", "setblock world 2 319 2 PISTON", "setblock world 3 12 3 STONE",
                "setblock world 20 12 3 REPEATER");
        assertTrue(run("lagfinder freeze 0 0 world").contains("removing 2 redstone/piston components"));
        World world = host.getServer().getWorld("world");
        assertEquals(Material.AIR, world.getBlockAt(1, -64, 1).getType());
        assertEquals(Material.AIR, world.getBlockAt(2, 319, 2).getType());
        assertEquals(Material.STONE, world.getBlockAt(3, 12, 3).getType());
        assertEquals(Material.REPEATER, world.getBlockAt(20, 12, 3).getType());
    }

    @Test
    void aktempbanBansKicksAndBroadcasts() {
        run("join Steve", "join Admin op", "join Bob");
        assertTrue(run("as Bob aktempban Steve 1 spam").contains("[to Bob] [AkLagFinder] You do not have permission"));

        String ban = run("aktempban Steve 1.5 griefing at spawn");
        assertTrue(ban.contains("[kick Steve] You are temporarily banned!"), ban);
        assertTrue(ban.contains("Reason: griefing at spawn"));
        // 1.5 days shows as 1 day 12 hours and expires 36 * 60 = 2160 minutes ahead, and the
        // console's name CONSOLE becomes the ban source.
        assertTrue(ban.contains("Expires in: 1 day(s) 12 hour(s)"));
        assertTrue(ban.contains("[to Admin] Steve was banned by staff for 1.5 day(s): griefing at spawn"));
        BanList.Entry entry = ban("Steve");
        assertEquals("CONSOLE", entry.source());
        assertEquals(36 * 60, Duration.between(Instant.now(), entry.expires().toInstant()).toMinutes(), 1);
        assertTrue(run("join Steve").contains("[refused Steve]"));
    }
}
