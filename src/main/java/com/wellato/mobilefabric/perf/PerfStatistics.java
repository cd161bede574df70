package com.wellato.mobilefabric.perf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects measured durations, summed up per key (count, errors, slow ones, total, min, max), until a
 * reporter drains them.
 */
public final class PerfStatistics {

    private final ConcurrentHashMap<List<String>, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Adds one measurement.
     *
     * @param key the parts that identify what was measured
     * @param elapsedMillis the measured time
     * @param error whether the measured work failed
     * @param slow whether the measurement passed the slowness threshold
     */
    public void record(final List<String> key, final long elapsedMillis, final boolean error, final boolean slow) {
        entries.computeIfAbsent(Collections.unmodifiableList(new ArrayList<>(key)), k -> new Entry(k))
                .add(elapsedMillis, error, slow);
    }

    /** Removes and returns everything collected so far. */
    public List<Entry> drain() {
        final List<Entry> drained = new ArrayList<>();
        for (Map.Entry<List<String>, Entry> e : entries.entrySet()) {
            if (entries.remove(e.getKey(), e.getValue())) {
                drained.add(e.getValue());
            }
        }
        return drained;
    }

    /** Summed measurements of one key. */
    public static final class Entry {
        private final List<String> key;
        private long count;
        private long errorCount;
        private long slowCount;
        private long totalMillis;
        private long minMillis = Long.MAX_VALUE;
        private long maxMillis;

        private Entry(final List<String> key) {
            this.key = key;
        }

        private synchronized void add(final long elapsedMillis, final boolean error, final boolean slow) {
            count++;
            if (error) {
                errorCount++;
            }
            if (slow) {
                slowCount++;
            }
            totalMillis += elapsedMillis;
            minMillis = Math.min(minMillis, elapsedMillis);
            maxMillis = Math.max(maxMillis, elapsedMillis);
        }

        public List<String> getKey() {
            return key;
        }

        public synchronized long getCount() {
            return count;
        }

        public synchronized long getErrorCount() {
            return errorCount;
        }

        public synchronized long getSlowCount() {
            return slowCount;
        }

        public synchronized long getTotalMillis() {
            return totalMillis;
        }

        public synchronized long getMinMillis() {
            return count == 0 ? 0 : minMillis;
        }

        public synchronized long getMaxMillis() {
            return maxMillis;
        }
    }
}
