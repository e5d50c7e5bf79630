// Stand-in for the Paper API: runs plug-ins' tasks on the server's main thread when their tick comes.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;

        Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** Runs the task on the next tick. */
    public void runTask(Plugin plugin, Runnable task) { runTaskTimer(plugin, task, 1, 0); }

    /** Runs the task after {@code delay} ticks, then every {@code period} ticks while above zero. */
    public synchronized void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period));
    }

    public synchronized void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    /** Moves the clock to {@code now}, at least one tick on, and runs the tasks that are due, in order. */
    public void advance(long now) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick = Math.max(tick + 1, now);
            for (Task task : List.copyOf(tasks)) {
                if (task.due > tick) continue;
                due.add(task);
                if (task.period > 0) task.due = tick + task.period;
                else tasks.remove(task);
            }
        }
        for (Task task : due) {
            try {
                task.body.run();
            } catch (RuntimeException ex) {
                task.plugin.getLogger().log(Level.WARNING, "Task of " + task.plugin.getName() + " failed", ex);
            }
        }
    }
}
