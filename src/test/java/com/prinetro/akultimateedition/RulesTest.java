package com.prinetro.akultimateedition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends ServerTestBase {

    @Test
    void activityOlderThanTheWindowDropsOutAndCleanupDropsIdleChunks() {
        LagTracker.ChunkActivity activity = new LagTracker.ChunkActivity(10);
        activity.recordRedstone(100);
        activity.recordRedstone(100);
        activity.recordRedstone(109);
        activity.recordPiston(105);
        assertEquals(3, activity.getRedstoneSum(109));
        assertEquals(1, activity.getRedstoneSum(110));
        activity.recordRedstone(110);
        assertEquals(2, activity.getRedstoneSum(110));
        assertEquals(1, activity.getPistonSum(114));
        assertEquals(0, activity.getPistonSum(115));

        LagTracker tracker = ((AkUltimateEdition) host.getPlugin()).getLagTracker();
        run("redstone world 0 64 0 1");
        LagTracker.ChunkActivity idle = new LagTracker.ChunkActivity(10);
        idle.recordPiston(System.currentTimeMillis() / 1000 - 20);
        tracker.getActivityMap().put(new LagTracker.ChunkKey("world", 5, 5), idle);
        tracker.cleanup();
        assertEquals(Set.of(new LagTracker.ChunkKey("world", 0, 0)), tracker.getActivityMap().keySet());
    }

    @Test
    void banScreenShowsDaysAndHoursOrHoursAndMinutes() {
        run("join A", "join B", "join C");
        assertTrue(run("aktempban A 2 x").contains("Expires in: 2 day(s)\n"));
        assertTrue(run("aktempban B 0.1 x").contains("Expires in: 2 hour(s) 24 minute(s)\n"));
        assertTrue(run("aktempban C 0.5 x").contains("Expires in: 12 hour(s)\n"));
    }

    @Test
    void brandLengthPrefixBoundsTheBrandAndUnprefixedTextIsReadRaw() {
        run("join Steve", "join Alex", "join Eve");
        // The prefix counts the bytes of the brand, so what follows them is not part of it.
        assertFalse(send("Steve", "\u0007vanillawurst").contains("[kick"));
        assertFalse(send("Eve", "\u0082\u0001" + "x".repeat(130) + "wurst").contains("[kick"));
        String raw = send("Alex", "Wurst");
        assertTrue(raw.contains("connected with brand: Wurst"), raw);
        assertTrue(raw.contains("[kick Alex]"));
    }

    /** Sends each character of message as one byte on minecraft:brand. */
    private String send(String player, String message) {
        host.getServer().getMessenger().dispatch("minecraft:brand", host.getServer().getPlayerExact(player),
                message.getBytes(StandardCharsets.ISO_8859_1));
        return run("");
    }

    @Test
    void badNumbersMissingWorldsAndTooFewArgumentsAreRefused() {
        run("join Steve op");
        String numbers = run("as Steve lagfinder tp 1 a", "lagfinder purge x 0 world", "lagfinder freeze 0 1.5 world",
                "aktempban Steve abc griefing");
        assertEquals(3, numbers.split("Coordinates must be integers!", -1).length - 1, numbers);
        assertTrue(numbers.contains("Days must be a number!"));
        assertNull(ban("Steve"));

        String worlds = run("as Steve lagfinder tp 0 0 nowhere", "lagfinder purge 0 0 nowhere", "lagfinder freeze 0 0");
        assertTrue(worlds.contains("World not found: nowhere"));
        assertEquals(2, worlds.split("Please specify a valid world!", -1).length - 1, worlds);

        String usage = run("as Steve lagfinder tp 1", "lagfinder purge 1", "lagfinder freeze", "aktempban Steve 2");
        assertTrue(usage.contains("Usage: /lagfinder tp <x> <z> [world]"));
        assertTrue(usage.contains("Usage: /lagfinder purge <x> <z> [world]"));
        assertTrue(usage.contains("Usage: /lagfinder freeze <x> <z> [world]"));
        assertTrue(usage.contains("Usage: /aktempban <player> <days> <reason>"));
        assertNull(ban("Steve"));
    }
}
