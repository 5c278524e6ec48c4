// Stand-in for the Bukkit server API (not the real server): tasks on the main thread and timers.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    /** A tick, the unit of delays and periods, in milliseconds. */
    private static final long TICK_MILLIS = 50;

    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
    private final List<Runnable> timers = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService clock;

    /** Runs the task on the server's main thread, after what is queued there already. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.add(task);
    }

    /** Runs the task on the clock's thread after delay ticks, then every period ticks. */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        timers.add(task);
        // Before startClock a timer only lands in getTimers, while Bukkit always schedules it.
        if (clock != null) {
            clock.scheduleAtFixedRate(task, delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /** The timer tasks, for a caller that drives them itself instead of the clock. */
    public List<Runnable> getTimers() {
        return timers;
    }

    /** Starts real time: timers registered from now on run by the clock. */
    public void startClock() {
        clock = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Scheduler clock");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void stopClock() {
        if (clock != null) {
            clock.shutdownNow();
        }
    }

    /** Waits for the next main-thread task. */
    public Runnable nextTask() throws InterruptedException {
        return mainThread.take();
    }

    /** Runs the main-thread tasks that are queued, on the calling thread. */
    public void runPending() {
        for (Runnable task = mainThread.poll(); task != null; task = mainThread.poll()) {
            task.run();
        }
    }
}
