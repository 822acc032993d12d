package me.fennoto.justlogs.queue;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * A rough records-per-second figure taken from a small ten-slot ring, one slot per wall-clock
 * second. It favours cheapness over precision.
 */
public final class Throughput {

    private static final int WINDOW = 10;

    private final AtomicLongArray counts = new AtomicLongArray(WINDOW);
    private final AtomicLongArray stamps = new AtomicLongArray(WINDOW);

    public void record(long rows, long nowMillis) {
        long second = nowMillis / 1000;
        // Seconds that are ten apart share a slot. For example, second 1234 and second 1244 both
        // use slot 4.
        int slot = (int) (second % WINDOW);
        // The slot belongs to a stale second — reclaim it before counting into it.
        if (stamps.get(slot) != second) {
            stamps.set(slot, second);
            counts.set(slot, 0);
        }
        counts.addAndGet(slot, rows);
    }

    /** Average recorded rows per second over the last {@value #WINDOW} seconds. */
    public double perSecond(long nowMillis) {
        long second = nowMillis / 1000;
        long total = 0;
        for (int i = 0; i < WINDOW; i++) {
            // Slots stamped ten or more seconds ago are skipped. So are never-used slots, whose
            // stamp is 0.
            if (second - stamps.get(i) < WINDOW) {
                total += counts.get(i);
            }
        }
        // Always divides by the full window. For example, 50 rows in a single second reads as 5.0.
        return total / (double) WINDOW;
    }
}
