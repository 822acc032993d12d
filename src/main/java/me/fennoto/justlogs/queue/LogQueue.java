/*
 * Buffers log records from many producer threads for one consumer thread, using a compare-and-set
 * size counter to enforce the soft limit without locks. offer reserves a slot in size before
 * adding an entry, and drainTo hands records to the consumer and then releases the slots it used.
 * Flush barriers share the same queue but never count toward size, and each barrier's callback
 * receives the running total of records drained before it.
 */
package me.fennoto.justlogs.queue;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

import me.fennoto.justlogs.model.LogRecord;

/**
 * Soft-limited, lock-free queue with many producers and a single draining
 * consumer. At or above {@code softLimit} low-priority records are dropped;
 * at twice the limit every record is dropped. Dropped records are counted.
 * <p>The queue also carries internal barriers. They pass through the same
 * ConcurrentLinkedQueue as records: a flush command receives the exact number
 * of records drained before its barrier.
 */
public final class LogQueue {
    private sealed interface Entry permits RecordEntry, FlushBarrier {}

    private record RecordEntry(LogRecord record) implements Entry {}

    private record FlushBarrier(LongConsumer mark) implements Entry {}

    private final ConcurrentLinkedQueue<Entry> queue = new ConcurrentLinkedQueue<>();
    /**
     * Counts records only, not barriers; it is raised before an entry is added and lowered after a
     * drain, so it may briefly run ahead of the queue.
     */
    private final AtomicInteger size = new AtomicInteger();
    private final AtomicLong accepted = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    /** Runtime-adjustable: read by producer threads. */
    private volatile int softLimit;
    /** Records drained so far; only touched by the consumer thread. */
    private long drained;

    public LogQueue(int softLimit) {
        this.softLimit = softLimit;
    }

    public void setSoftLimit(int softLimit) {
        this.softLimit = softLimit;
    }

    /**
     * Offer a record for writing.
     *
     * @return true if accepted, false if dropped (capacity or priority policy)
     */
    public boolean offer(LogRecord record) {
        // The loop retries when another producer changes size between the read and the
        // compare-and-set. With softLimit 1000, a low-priority record at size 1500 is dropped, a
        // normal one is accepted, and at size 2000 every record is dropped.
        while (true) {
            int limit = softLimit;
            int current = size.get();
            // The 2L widens to long, so doubling a large limit cannot overflow int.
            if (current >= 2L * limit) break;
            if (current >= limit && record.lowPriority()) break;
            if (size.compareAndSet(current, current + 1)) {
                queue.add(new RecordEntry(record));
                accepted.incrementAndGet();
                return true;
            }
        }
        dropped.incrementAndGet();
        return false;
    }

    /** @param onBoundary receives the cumulative record count drained before it */
    void offerBarrier(LongConsumer onBoundary) {
        queue.add(new FlushBarrier(onBoundary));
    }

    /**
     * Drain up to {@code max} records into {@code out} (may include barriers without
     * consuming capacity). Returns the number of records transferred.
     * Must be called from a single consumer thread.
     */
    public int drainTo(Collection<? super LogRecord> out, int max) {
        int n = 0;
        Entry entry;
        // max is checked before polling, so a barrier behind the max-th record waits for the next
        // drain. For example, R, R, B, R with max 2 transfers two records and leaves B, which then
        // reports drained including those two.
        while (n < max && (entry = queue.poll()) != null) {
            switch (entry) {
                case RecordEntry r -> {
                    out.add(r.record());
                    n++;
                    drained++;
                }
                case FlushBarrier barrier -> barrier.mark().accept(drained);
            }
        }
        // Slots are released only after the records have been moved into out.
        if (n > 0) size.addAndGet(-n);
        return n;
    }

    public int size() {
        return size.get();
    }

    public long accepted() {
        return accepted.get();
    }

    public long dropped() {
        return dropped.get();
    }

    public int softLimit() {
        return softLimit;
    }
}
