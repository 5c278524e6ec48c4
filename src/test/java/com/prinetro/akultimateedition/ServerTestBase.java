package com.prinetro.akultimateedition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.BanList;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the stand-in server with the plug-in loaded through its plugin.yml from target/classes. */
abstract class ServerTestBase {

    /**
     * JUnit keeps this folder across start() calls within one test, so a restart reads the same
     * config.
     */
    @TempDir
    File plugins;
    StandInServer host;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        host = new StandInServer(plugins, new PrintStream(out, true, StandardCharsets.UTF_8));
        host.load(new File("target/classes"));
    }

    /** Runs console lines as the server does, each with the tasks it schedules; returns what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            host.handle(line);
            // Pending tasks run after each line, so scheduled work prints before the next line
            // runs.
            host.getServer().getScheduler().runPending();
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // The buffer is reset so each call returns only its own output.
        out.reset();
        return printed;
    }

    BanList.Entry ban(String name) {
        return host.getServer().getBanList(BanList.Type.NAME).getBanEntry(name);
    }
}
