/*
 * Stand-in, not Paper: the stand-in server's threads. One main thread ("Server thread") ticks 20
 * times a second: each tick runs the global, region and entity tasks that are due, in the order
 * they were scheduled, and between ticks it runs the jobs handed to onMain. Async tasks run on a
 * cached pool, timed by one timer thread. busy counts the pending one-shot work, for awaitIdle.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

final class Ticker {
    static final AtomicInteger busy = new AtomicInteger();
    private static final long TICK_NANOS = 50_000_000L;
    private static final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private static final List<Task> tasks = new ArrayList<>();
    private static final Set<Task> asyncTasks = ConcurrentHashMap.newKeySet();
    private static volatile @Nullable Thread main;
    private static volatile boolean running;
    private static volatile long tick;
    private static ScheduledExecutorService timer;
    private static ExecutorService pool;

    private Ticker() {
    }

    static void start() {
        busy.set(0);
        jobs.clear();
        synchronized (tasks) {
            tasks.clear();
        }
        asyncTasks.clear();
        tick = 0;
        timer = Executors.newSingleThreadScheduledExecutor(daemon("Async Scheduler Timer"));
        pool = Executors.newCachedThreadPool(daemon("Async Scheduler Thread"));
        running = true;
        Thread thread = new Thread(Ticker::loop, "Server thread");
        main = thread;
        thread.start();
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + " #" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    static boolean isMain() {
        return Thread.currentThread() == main;
    }

    static boolean running() {
        return running;
    }

    private static void loop() {
        long next = System.nanoTime();
        while (running) {
            runTick();
            next += TICK_NANOS;
            long wait;
            while (running && (wait = next - System.nanoTime()) > 0) {
                try {
                    Runnable job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) {
                        job.run();
                    }
                } catch (InterruptedException ignored) {
                    // woken up to stop
                }
            }
            if (System.nanoTime() - next > 20 * TICK_NANOS) {
                next = System.nanoTime(); // a long stall is not caught up tick by tick
            }
        }
        Runnable job;
        while ((job = jobs.poll()) != null) {
            job.run();
        }
    }

    private static void runTick() {
        long now = ++tick;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.due <= now) {
                    due.add(t);
                }
            }
        }
        for (Task t : due) {
            if (t.isCancelled()) {
                continue;
            }
            if (t.entity != null && !t.entity.isValid()) {
                t.retire();
                continue;
            }
            t.run();
            if (t.period > 0) {
                t.due = now + t.period;
            }
        }
        synchronized (tasks) {
            tasks.removeIf(t -> t.isCancelled() || t.getExecutionState() == ScheduledTask.ExecutionState.FINISHED);
        }
    }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    /** A task on the main thread, first run after delay ticks (at least the next tick). */
    static Task onTick(char kind, Plugin plugin, Consumer<ScheduledTask> body, long delay, long period,
                       @Nullable Entity entity, @Nullable Runnable retired) {
        checkEnabled(plugin);
        Task t = new Task(kind, plugin, body, period, entity, retired);
        synchronized (tasks) {
            // A delay below one tick is raised to one here, whereas Paper's global region
            // scheduler throws IllegalArgumentException for an initial delay of zero or less.
            t.due = tick + Math.max(1, delay);
            tasks.add(t);
        }
        return t;
    }

    /** A task on the async pool; period 0 runs it once. */
    static Task async(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        checkEnabled(plugin);
        Task t = new Task('a', plugin, body, period > 0 ? Math.max(1, unit.toMillis(period)) : 0, null, null);
        asyncTasks.add(t);
        Runnable once = () -> {
            t.run();
            if (t.period <= 0) {
                asyncTasks.remove(t);
            }
        };
        if (period > 0) {
            t.future = timer.scheduleAtFixedRate(() -> pool.execute(once), delay, period, unit);
        } else if (delay > 0) {
            t.future = timer.schedule(() -> pool.execute(once), delay, unit);
        } else {
            pool.execute(once);
        }
        return t;
    }

    /** Cancels a plugin's tasks of the given kinds ("gre" for all main-thread tasks, "a" for async). */
    static void cancel(Plugin plugin, String kinds) {
        List<Task> all = new ArrayList<>(asyncTasks);
        synchronized (tasks) {
            all.addAll(tasks);
        }
        for (Task t : all) {
            if (t.plugin == plugin && kinds.indexOf(t.kind) >= 0) {
                t.cancel();
                if (t.kind == 'a') {
                    asyncTasks.remove(t);
                }
            }
        }
    }

    /** Runs the job on the main thread and waits for its result (directly when already there or stopped). */
    static <T> T onMain(Callable<T> job) {
        FutureTask<T> future = new FutureTask<>(job);
        if (isMain() || !running) {
            future.run();
        } else {
            busy.incrementAndGet();
            jobs.add(() -> {
                try {
                    future.run();
                } finally {
                    busy.decrementAndGet();
                }
            });
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /** Sleeps minMillis, then waits (up to a minute) until no one-shot task or main-thread job is pending. */
    static void awaitIdle(long minMillis) {
        if (isMain()) {
            throw new IllegalStateException("awaitIdle cannot run on the main thread");
        }
        sleep(minMillis);
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            sleep(20);
            quiet = busy.get() == 0 ? quiet + 1 : 0;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void stop() {
        running = false;
        Thread thread = main;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        timer.shutdownNow();
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (tasks) {
            tasks.clear();
        }
        asyncTasks.clear();
        main = null;
    }
}
