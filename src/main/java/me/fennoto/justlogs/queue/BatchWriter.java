/*
 * Moves log records into SQL on one background thread, reading either from the in-memory LogQueue
 * or, when a Spool is configured, from spool segments first so that queue order is kept. Each
 * batch goes into one transaction together with a receipt row in spool_applied, so replaying a
 * batch that was already committed inserts nothing. Callers get futures from flushUpTo or
 * flushAll, and these complete once writtenThisRun reaches their marker. start must run before any
 * waiter can be served, and stop fails whatever waiters remain. After an SQL failure the
 * connection and id cache are dropped, records in hand are spilled to the spool when possible, and
 * the retry delay doubles from 1 s up to 60 s.
 */
package me.fennoto.justlogs.queue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.fennoto.justlogs.model.BlockRecord;
import me.fennoto.justlogs.model.ChatRecord;
import me.fennoto.justlogs.model.CommandRecord;
import me.fennoto.justlogs.model.ContainerRecord;
import me.fennoto.justlogs.model.EntityRecord;
import me.fennoto.justlogs.model.InteractRecord;
import me.fennoto.justlogs.model.ItemRecord;
import me.fennoto.justlogs.model.LogRecord;
import me.fennoto.justlogs.model.SessionRecord;
import me.fennoto.justlogs.model.SignRecord;
import me.fennoto.justlogs.storage.BlockStore;
import me.fennoto.justlogs.storage.ContainerStore;
import me.fennoto.justlogs.storage.Database;
import me.fennoto.justlogs.storage.EntityStore;
import me.fennoto.justlogs.storage.IdCache;
import me.fennoto.justlogs.storage.InteractStore;
import me.fennoto.justlogs.storage.ItemStore;
import me.fennoto.justlogs.storage.Migrations;
import me.fennoto.justlogs.storage.SessionStore;
import me.fennoto.justlogs.storage.SignStore;
import me.fennoto.justlogs.storage.TextStore;

import org.jspecify.annotations.Nullable;

/**
 * Single background thread draining a {@link LogQueue} into SQL in batches.
 * <p>Each batch is written in one transaction. When the write-ahead
 * {@link Spool} is enabled a drained batch is first written to a spool segment,
 * and the segment is then applied within its own SQL transaction. A per-segment
 * receipt inside the same SQL transaction prevents inserting the same records
 * twice when a segment is replayed. After the segment is acknowledged its
 * receipt is removed, so the receipt table remains bounded.
 * <p>Flush waiters are separate one-shot handles rather than shared futures.
 */
public final class BatchWriter {
    private static final class Waiter {
        /** Drain-progress count this waiter needs reached before it completes. */
        private volatile long marker;
        /**
         * Completed exactly once: normally by completeWaiters or failWaiters when the marker is
         * reached, or exceptionally with shutdownError when the writer ends first.
         */
        private final CompletableFuture<@org.jspecify.annotations.Nullable Void> future = new CompletableFuture<>();

        Waiter(long marker) {
            this.marker = marker;
        }
    }

    private final LogQueue queue;
    private final Database db;
    /**
     * Not final: after every failed transaction it is replaced with an empty copy, because ids
     * cached during that transaction may never have been committed.
     */
    private IdCache ids;
    private final BlockStore blocks;
    /** Not final, like ids: their item-data caches may hold ids of rows a failed batch rolled back. */
    private ContainerStore containers = new ContainerStore();
    private final SignStore signs = new SignStore();
    private final TextStore texts = new TextStore();
    private final SessionStore sessions = new SessionStore();
    private final InteractStore interacts = new InteractStore();
    private ItemStore items = new ItemStore();
    private final EntityStore entities = new EntityStore();
    @org.jspecify.annotations.Nullable
    private final Spool spool;
    private final Logger log;
    private final Throughput throughput = new Throughput();
    private final ConcurrentLinkedQueue<Waiter> waiters =
            new ConcurrentLinkedQueue<>();
    /**
     * Counts every record written, including replayed previous-run segments; only writtenThisRun
     * is compared with flush markers.
     */
    private final AtomicLong written = new AtomicLong();
    private final AtomicLong writtenThisRun = new AtomicLong();
    // State shared between the writer thread and API threads is volatile.
    private volatile boolean startupReplayed;
    private volatile int flushIntervalMs;
    private volatile int batchSize;
    private volatile boolean running;
    private volatile boolean drainOnStop;
    private volatile long lastFlushMillis;
    /**
     * Size of the latest drain into the in-memory batch; it is reset to 0 after that batch is
     * written and added to the queue size in stop's result.
     */
    private volatile int pendingRecords;
    @org.jspecify.annotations.Nullable private volatile String lastError;

    /** One drained, spill-safe batch waiting to be written to SQL. */
    private static final class Pending {
        private final List<LogRecord> records = new ArrayList<>();
        /**
         * Assigned by drainTo only when it actually drains records: a random UUID without a spool,
         * otherwise the spool's next segment name. It is the segment key in spool_applied.
         */
        @org.jspecify.annotations.Nullable private String receipt;

        boolean isEmpty() {
            return records.isEmpty();
        }

        String receipt() {
            // Throws NullPointerException if no records have been drained since the last clear.
            return Objects.requireNonNull(receipt);
        }

        void clear() {
            records.clear();
            receipt = null;
        }
    }

    @Nullable
    private Thread thread;

    /** Without a spool: a failed batch is retried in memory while the server remains alive. */
    public BatchWriter(LogQueue queue, Database db, IdCache ids, BlockStore blocks,
                       int flushIntervalMs, int batchSize, Logger log) {
        this(queue, db, ids, blocks, null, flushIntervalMs, batchSize, log);
    }

    public BatchWriter(LogQueue queue, Database db, IdCache ids, BlockStore blocks, @Nullable Spool spool,
                       int flushIntervalMs, int batchSize, Logger log) {
        this.queue = queue;
        this.db = db;
        // The writer keeps its own cache, which preload fills again on every newly opened
        // dedicated connection.
        this.ids = ids.emptyCopy();
        this.blocks = blocks;
        this.spool = spool;
        // Nothing needs replaying when there is no spool or no previous run, so flush markers can
        // be met from the start.
        this.startupReplayed = spool == null || !spool.hasPreviousRun();
        this.flushIntervalMs = flushIntervalMs;
        this.batchSize = batchSize;
        this.log = log;
    }

    /** Apply new flush timing / batch size at runtime. */
    public void configure(int flushIntervalMs, int batchSize) {
        // Both fields are volatile: the new batch size takes effect at the next drain and the new
        // interval at the next park.
        this.flushIntervalMs = flushIntervalMs;
        this.batchSize = batchSize;
    }

    /**
     * Synchronized with stop; a second call while the writer is running does nothing, and a daemon
     * thread does not keep the JVM alive.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        Thread t = new Thread(this::loop, "JustLogs-Writer");
        t.setDaemon(true);
        this.thread = t;
        t.start();
    }

    /**
     * Wait until at least {@code marker} records of this run have been written (non-blocking API).
     * May complete exceptionally, during shutdown.
     */
    public CompletableFuture<@Nullable Void> flushUpTo(long marker) {
        // The marker counts records written in this run only; for example, marker 100 with 100
        // already written returns a completed future at once.
        if (flushed(marker)) return CompletableFuture.completedFuture(null);
        // Once stopped, an unflushed marker can never be reached, so the failure is returned
        // immediately rather than registered.
        if (!running) return CompletableFuture.failedFuture(shutdownError());
        return registerWaiter(new Waiter(marker));
    }

    /**
     * Wait for completion of every record that was already accepted.
     * <p>The marker is assigned where records become visible to the writer, never
     * when this method is invoked. An explicit queue barrier marks that boundary.
     */
    public CompletableFuture<@Nullable Void> flushAll() {
        // With no writer running, no barrier would ever be drained, so the queue's accepted count
        // serves as the marker.
        if (!running) return flushUpTo(queue.accepted());
        // Long.MAX_VALUE keeps flushed() false until the barrier callback sets the real count; if
        // the writer stops first, failWaiters fails it.
        Waiter waiter = new Waiter(Long.MAX_VALUE);
        // The writer sets the real marker when it drains the barrier.
        queue.offerBarrier(drained -> waiter.marker = drained);
        return registerWaiter(waiter);
    }

    private CompletableFuture<@Nullable Void> registerWaiter(Waiter waiter) {
        waiters.add(waiter);
        // Publish-then-recheck: if the writer already stopped, settle the waiter
        // here so it cannot be stranded.
        if (!running) failWaiters();
        // Unparks the writer so it drains the new barrier now instead of after a full flush
        // interval.
        wake();
        return waiter.future;
    }

    /**
     * @param drain if true keep running until the queue and write buffer are empty (≤ timeout)
     * @return records still unwritten when the writer stopped
     */
    public synchronized long stop(boolean drain, long timeoutMillis) {
        // Never started: no batch is held in memory, so only the queue's records are unwritten.
        Thread t = thread;
        if (t == null) return queue.size();
        // Set before running goes false, so the loop condition sees the drain choice as soon as it
        // sees the stop.
        this.drainOnStop = drain;
        this.running = false;
        LockSupport.unpark(t);
        // Waits up to the timeout, then interrupts a writer that is still alive and allows it 500
        // ms more to leave its loop.
        try { t.join(timeoutMillis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (t.isAlive()) {
            t.interrupt();
            try { t.join(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        this.thread = null;
        // Runs after the join so waiters the writer already satisfied complete normally and only
        // the rest fail.
        failWaiters();
        // Records still held by the writer plus those left in the queue.
        return (long) pendingRecords + queue.size();
    }

    /** Records held in the spool, not yet confirmed written to SQL. */
    public long spooledCount() {
        return spool == null ? 0 : spool.pendingCount();
    }

    public Throughput throughput() {
        return throughput;
    }

    public long lastFlushMillis() {
        return lastFlushMillis;
    }

    @org.jspecify.annotations.Nullable
    public String lastError() {
        return lastError;
    }

    public long written() {
        return written.get();
    }

    /**
     * thread is null before start and after stop, and then there is nothing to wake.
     */
    private void wake() {
        Thread t = thread;
        if (t != null) LockSupport.unpark(t);
    }

    private void loop() {
        Connection conn = null;
        final Pending pending = new Pending();
        // Retry delay after a failure: 1, 2, 4, 8, 16, 32, then capped at 60 seconds.
        long backoffMs = 1000;
        try {
        // Keeps going while running or, after a draining stop, while records remain in hand or in
        // the queue.
        while (running || (drainOnStop && (!pending.isEmpty() || queue.size() > 0))) {
            Spool.Batch spooled = null;
            // Spooled segments are always written before any newly drained memory records, which
            // keeps records in queue order.
            if (spool != null && spool.hasPending()) {
                spooled = spool.peek().orElse(null);
                if (spooled == null && spool.hasPending()) {
                    // Preserve queue order: never write fresher memory records that
                    // must remain behind a spooled batch that cannot be read yet.
                    if (!running) break;
                    parkWithSpill(pending, backoffMs, spillToDisk(pending));
                    if (Thread.currentThread().isInterrupted()) break;
                    backoffMs = Math.min(60_000, backoffMs * 2);
                    continue;
                }
            }
            // Once the spool reports no previous-run data, flush markers may complete.
            if (spool != null && !spool.hasPreviousRun()) startupReplayed = true;

            // New records are drained only when no segment is pending and the last in-memory batch
            // has been written; a failed batch is retried unchanged with its same receipt.
            if (spooled == null && pending.isEmpty()) drainTo(pending);
            List<LogRecord> batch = spooled != null ? spooled.records() : pending.records;
            // An empty drain may still have run a barrier that set a waiter's marker, so waiters
            // are checked before parking for one flush interval; wake or stop ends the park early.
            if (batch.isEmpty()) {
                completeWaiters();
                if (!running) break;
                LockSupport.parkNanos(
                        TimeUnit.MILLISECONDS.toNanos(flushIntervalMs));
                continue;
            }
            try {
                if (conn == null) {
                    // The connection is opened lazily and kept across batches until a write fails.
                    conn = db.openDedicated();
                    // Fresh connection: rebuild the id cache from the database
                    // before any record resolves an id.
                    ids.preload(conn);
                }
                long started = System.nanoTime();
                int completed = batch.size();
                String receipt;
                // For a spooled segment, SQL is written first and the segment acknowledged second;
                // if ack fails, the receipt row keeps a retry from inserting the rows again.
                if (spooled != null && spool != null) {
                    receipt = spool.receipt(spooled);
                    write(conn, batch, receipt);
                    if (!spool.ack(spooled)) {
                        // The SQL receipt stays, so a retry of this segment skips its rows.
                        if (!running) break;
                        parkWithSpill(pending, backoffMs, spillToDisk(pending));
                        if (Thread.currentThread().isInterrupted()) break;
                        backoffMs = Math.min(60_000, backoffMs * 2);
                        continue;
                    }
                    // The receipt is removed only after the ack, so a crash between commit and ack
                    // still finds it on replay.
                    removeReceipt(conn, receipt);
                    if (!spool.hasPreviousRun()) startupReplayed = true;
                    // Batches replayed from a previous run do not count toward this run's flush markers.
                    if (!spooled.fromPreviousRun()) writtenThisRun.addAndGet(batch.size());
                } else {
                    // The in-memory batch uses the receipt assigned when it was drained, which is
                    // a UUID without a spool or the reserved segment name with one.
                    write(conn, batch, pending.receipt());
                    removeReceipt(conn, pending.receipt());
                    writtenThisRun.addAndGet(batch.size());
                    // Cleared only after success, so a failed batch is retried with the same
                    // records and receipt.
                    pending.clear();
                    pendingRecords = 0;
                }
                throughput.record(completed, System.currentTimeMillis());
                // Duration of this write in milliseconds, not a timestamp; for example, 2_500_000
                // ns gives 2.
                lastFlushMillis = (System.nanoTime() - started) / 1_000_000;
                written.addAndGet(completed);
                lastError = null;
                backoffMs = 1000;
                completeWaiters();
            } catch (SQLException | RuntimeException e) {
                // String.valueOf turns a null exception message into the text "null", so a
                // non-null lastError still marks a failure.
                lastError = String.valueOf(e.getMessage());
                log.log(Level.WARNING, "Cannot write " + batch.size() + " log records, retrying in "
                        + (backoffMs / 1000) + " s (" + e.getMessage() + ")");
                // The connection is dropped because its state after a failed transaction is
                // unknown; the next batch opens a fresh one and preloads ids.
                closeQuietly(conn);
                conn = null;
                // The outcome of the failed transaction is unknown; start from an empty id cache.
                ids = ids.emptyCopy();
                containers = new ContainerStore();
                items = new ItemStore();
                // Spills the held batch and queued records before the backoff so they are not kept
                // only in memory; this returns false when there is no spool.
                boolean canSpill = spillToDisk(pending);
                // After a draining stop the loop exits instead of backing off; the finally block
                // spills what is still held.
                if (!running && drainOnStop) break;   // don't stall the shutdown
                parkWithSpill(pending, backoffMs, canSpill);
                backoffMs = Math.min(60_000, backoffMs * 2);
            }
            // An interrupt sent by stop after its join timeout ends the loop.
            if (Thread.currentThread().isInterrupted()) break;
        }
        } finally {
            // When draining on stop, spill whatever is still in hand so the next
            // startup can replay it.
            if (drainOnStop) spillToDisk(pending);
            // Runs after the spill, so records in hand are spilled even if the connection fails to
            // close.
            closeQuietly(conn);
            failWaiters();   // anything not flushed fails instead of waiting forever
        }
    }

    /** Park for up to {@code backoffMs}, but return promptly on {@link #stop} or interrupt. */
    private void parkWithSpill(Pending pending, long backoffMs, boolean canSpill) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(backoffMs);
        while (running && !Thread.currentThread().isInterrupted()) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) return;
            long slice = Math.min(remaining,
                    TimeUnit.MILLISECONDS.toNanos(Math.max(10, flushIntervalMs)));
            LockSupport.parkNanos(slice);
            if (!running || Thread.currentThread().isInterrupted()) return;
            // Once a spill fails, do not retry it for the rest of this backoff.
            if (canSpill && (!pending.isEmpty() || queue.size() > 0)) {
                canSpill = spillToDisk(pending);
            }
        }
    }

    /**
     * Appends to pending.records, so callers drain only into an empty batch; each drained batch
     * gets a fresh receipt.
     */
    private void drainTo(Pending pending) {
        int count = queue.drainTo(pending.records, batchSize);
        if (count != 0) {
            pending.receipt = spool == null ? UUID.randomUUID().toString() : spool.nextSegment();
        }
        // Always set, so a drain that finds nothing records 0.
        pendingRecords = count;
    }

    /**
     * Writes the held batch to the spool under its receipt, then keeps draining and writing until
     * the queue yields nothing. For example, 2500 queued records with a batch size of 1000 become
     * segments of 1000, 1000 and 500.
     */
    private boolean spillToDisk(Pending pending) {
        if (spool == null) return false;
        if (pending.isEmpty()) drainTo(pending);
        while (!pending.isEmpty()) {
            // On a failed spool write the batch stays in pending and false is returned, so the
            // caller keeps it in memory.
            if (!spool.write(pending.receipt(), pending.records)) return false;
            pending.clear();
            drainTo(pending);
        }
        return true;
    }

    /**
     * The receipt check, the receipt insert and the row inserts share one transaction, so a
     * receipt row exists exactly when the batch's rows were committed.
     */
    private void write(Connection conn, List<LogRecord> batch, String receipt) throws SQLException {
        Database.transaction(conn, tx -> {
            if (reserveReceipt(tx, receipt)) writeRows(tx, batch);
            return null;
        });
    }

    /**
     * Returns false if the segment is already recorded, in which case write skips every row of the
     * batch.
     */
    private boolean reserveReceipt(Connection conn, String receipt) throws SQLException {
        String table = Migrations.table("spool_applied");
        try (PreparedStatement ps =
                     conn.prepareStatement("SELECT 1 FROM " + table + " WHERE segment = ?")) {
            ps.setString(1, receipt);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return false;
            }
        }
        try (PreparedStatement ps =
                     conn.prepareStatement("INSERT INTO " + table + " (segment) VALUES (?)")) {
            ps.setString(1, receipt);
            ps.executeUpdate();
            return true;
        }
    }

    /**
     * Runs outside the write transaction on the same connection; a failure here is only logged.
     */
    private void removeReceipt(Connection conn, String receipt) {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM " + Migrations.table("spool_applied")
                        + " WHERE segment = ?")) {
            ps.setString(1, receipt);
            ps.executeUpdate();
        } catch (SQLException e) {
            // The batch is already written; a leftover receipt only blocks re-inserting it.
            log.log(Level.WARNING, "Cannot remove completed spool receipt " + receipt, e);
        }
    }

    /**
     * Sorts the batch into per-type lists, then calls each store once in a fixed order on the same
     * connection and id cache.
     */
    private void writeRows(Connection conn, List<LogRecord> batch) throws SQLException {
        // Presized to the whole batch; the other lists start at the default size.
        List<BlockRecord> blockRows = new ArrayList<>(batch.size());
        List<ContainerRecord> containerRows = new ArrayList<>();
        List<SignRecord> signRows = new ArrayList<>();
        List<ChatRecord> chatRows = new ArrayList<>();
        List<CommandRecord> commandRows = new ArrayList<>();
        List<SessionRecord> sessionRows = new ArrayList<>();
        List<InteractRecord> interactRows = new ArrayList<>();
        List<ItemRecord> itemRows = new ArrayList<>();
        List<EntityRecord> entityRows = new ArrayList<>();
        for (LogRecord r : batch) {
            switch (r) {
                case BlockRecord b -> blockRows.add(b);
                case ContainerRecord cr -> containerRows.add(cr);
                case SignRecord sr -> signRows.add(sr);
                case ChatRecord ch -> chatRows.add(ch);
                case CommandRecord cm -> commandRows.add(cm);
                case SessionRecord se -> sessionRows.add(se);
                case InteractRecord in -> interactRows.add(in);
                case ItemRecord it -> itemRows.add(it);
                case EntityRecord en -> entityRows.add(en);
            }
        }
        blocks.insert(conn, ids, blockRows);
        containers.insert(conn, ids, containerRows);
        signs.insert(conn, ids, signRows);
        texts.insertChat(conn, ids, chatRows);
        texts.insertCommand(conn, ids, commandRows);
        sessions.insert(conn, ids, sessionRows);
        interacts.insert(conn, ids, interactRows);
        items.insert(conn, ids, itemRows);
        entities.insert(conn, ids, entityRows);
    }

    /**
     * removeIf leaves waiters whose markers are not yet reached in place for later batches.
     */
    private void completeWaiters() {
        waiters.removeIf(w -> {
            if (!flushed(w.marker)) return false;
            w.future.complete(null);
            return true;
        });
    }

    private void failWaiters() {
        // Drain, not iterate+remove-all: a waiter registered (by another thread) between
        // an iterator snapshot and the removals would otherwise be stranded forever.
        // Barrier waiters whose marker is already satisfied still complete successfully.
        Waiter w;
        // poll hands each waiter to exactly one thread, so a waiter registered concurrently is
        // either settled here or handled by registerWaiter's own recheck.
        while ((w = waiters.poll()) != null) {
            if (flushed(w.marker)) {
                w.future.complete(null);
            } else {
                w.future.completeExceptionally(shutdownError());
            }
        }
    }

    /**
     * Both conditions must hold: marker 50 with 50 records written this run is true, but false
     * while startupReplayed is still false.
     */
    private boolean flushed(long marker) {
        return startupReplayed && writtenThisRun.get() >= marker;
    }

    private static IllegalStateException shutdownError() {
        return new IllegalStateException("JustLogs is shutting down");
    }

    private static void closeQuietly(@Nullable Connection c) {
        if (c == null) return;
        // Close failures are ignored because the connection is dropped afterward anyway.
        try { c.close(); } catch (SQLException ignored) {}
    }
}
