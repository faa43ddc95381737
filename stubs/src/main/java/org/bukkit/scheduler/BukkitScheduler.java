// Stand-in for the Bukkit API: runs plug-in tasks on the server's main thread or on timers off it.
package org.bukkit.scheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Delay and period become wall-clock milliseconds at 50 per tick, whereas Bukkit counts them in
 * server ticks, so a lagging server slows Bukkit's timers but not these.
 */
public class BukkitScheduler {
    /** One server tick. */
    private static final long TICK_MILLIS = 50;

    private final ExecutorService mainThread;
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Plugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();

    public BukkitScheduler(ExecutorService mainThread) {
        this.mainThread = mainThread;
    }

    public void runTask(Plugin plugin, Runnable task) {
        track(plugin, mainThread.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.getLogger(plugin.getName()).log(Level.WARNING, "Task threw an exception", e);
            }
        }));
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        track(plugin, timers.scheduleAtFixedRate(task, delayTicks * TICK_MILLIS, periodTicks * TICK_MILLIS,
                TimeUnit.MILLISECONDS));
    }

    public void cancelTasks(Plugin plugin) {
        List<Future<?>> cancelled = tasks.remove(plugin);
        if (cancelled != null) {
            cancelled.forEach(future -> future.cancel(false));
        }
    }

    /** Called by the stand-in server when it stops. */
    public void shutdown() {
        timers.shutdownNow();
    }

    private void track(Plugin plugin, Future<?> future) {
        List<Future<?>> list = tasks.computeIfAbsent(plugin, k -> new CopyOnWriteArrayList<>());
        list.removeIf(Future::isDone);
        list.add(future);
    }
}
