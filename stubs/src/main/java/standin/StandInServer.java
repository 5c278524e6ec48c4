// Stand-in for the Minecraft server that hosts the plug-in (not the real server): it loads the
// plug-in through its plugin.yml, enables it, and runs console lines on its main thread.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads the one plug-in named to main, enables it, then hands each console line to the main thread
 * as a task that the console thread waits on. The main thread takes queued tasks until stop.
 */
public class StandInServer {

    private final Server server;
    private final File pluginsFolder;
    private JavaPlugin plugin;
    private boolean stopped;

    public StandInServer(File pluginsFolder, PrintStream out) {
        this.server = new Server(out);
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(server);
    }

    public Server getServer() {
        return server;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Loads the plug-in jar (or classes folder) through its plugin.yml and enables it. */
    public void load(File jar) throws IOException, ReflectiveOperationException {
        // Only this one jar or folder is loaded, rather than every plug-in in the plugins folder
        // as the real server does.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL pluginYml = loader.findResource("plugin.yml");
        if (pluginYml == null) {
            throw new IOException("No plugin.yml in " + jar);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(pluginYml.openStream());
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
        plugin.onEnable();
    }

    /** Runs one console line; see the README for the lines it takes. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> stop();
                case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                case "as" -> command(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "brand" -> server.getMessenger().dispatch("minecraft:brand", player(words[1]),
                        brand(line.trim().split("\\s+", 3)[2]));
                case "setblock" -> block(words).setType(Material.valueOf(words[5].toUpperCase()));
                case "spawn" -> spawn(world(words[1]).getChunkAt(Integer.parseInt(words[2]) >> 4,
                        Integer.parseInt(words[3]) >> 4), Integer.parseInt(words[4]));
                case "redstone" -> fire(words, BlockRedstoneEvent::new);
                case "piston" -> fire(words, BlockPistonExtendEvent::new);
                default -> command(server.getConsole(), words);
            }
        } catch (RuntimeException e) {
            server.print("Error: " + e.getMessage());
        }
    }

    private void stop() {
        if (!stopped) {
            plugin.onDisable();
            server.getScheduler().stopClock();
            stopped = true;
        }
    }

    private void join(String name, boolean op) {
        BanList.Entry ban = server.getBanList(BanList.Type.NAME).getBanEntry(name);
        if (ban != null) {
            server.print("[refused " + name + "] Banned until " + ban.expires() + ": " + ban.reason());
            return;
        }
        // A player who joins is always placed at 0, 64, 0 in the world named world, not at a saved
        // position or the world spawn.
        server.addPlayer(new Player(server, name, op, new Location(world("world"), 0, 64, 0)));
        server.print(name + " joined the game");
    }

    private void command(CommandSender sender, String[] words) {
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            server.print("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, Arrays.copyOfRange(words, 1, words.length));
    }

    /** The text as a client sends it on minecraft:brand: a VarInt of its UTF-8 length, then the bytes. */
    private static byte[] brand(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = bytes.length;
        while ((length & ~0x7F) != 0) {
            out.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        out.write(length);
        out.writeBytes(bytes);
        return out.toByteArray();
    }

    private static void spawn(Chunk chunk, int count) {
        for (int i = 0; i < count; i++) {
            chunk.addEntity(new Entity() {
                @Override
                public void remove() {
                    chunk.removeEntity(this);
                }
            });
        }
    }

    /** Fires words[5] events at the block of world words[1] at words[2..4] on the plugin manager. */
    private void fire(String[] words, Function<Block, Object> event) {
        Block block = block(words);
        for (int i = Integer.parseInt(words[5]); i > 0; i--) {
            server.getPluginManager().callEvent(event.apply(block));
        }
    }

    private Block block(String[] words) {
        return world(words[1]).getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                Integer.parseInt(words[4]));
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Starts the server with the plug-in jar named first, then reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(new File("plugins"), System.out);
        host.server.getScheduler().startClock();
        host.load(new File(args[0]));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // The next line waits for this one, so tasks that it schedules run before it.
                    String typed = line;
                    FutureTask<Void> task = new FutureTask<>(() -> host.handle(typed), null);
                    host.server.getScheduler().runTask(host.plugin, task);
                    task.get();
                }
            } catch (IOException | InterruptedException | ExecutionException e) {
                host.server.print("Console closed: " + e.getMessage());
            }
            host.server.getScheduler().runTask(host.plugin, host::stop);
        }, "Console");
        console.setDaemon(true);
        console.start();
        // This loop only runs queued tasks and never ticks the worlds, unlike the real server's
        // loop at 20 ticks a second.
        while (!host.stopped) {
            host.server.getScheduler().nextTask().run();
        }
    }
}
