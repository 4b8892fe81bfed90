/*
 * Coarse timer: start() marks a moment, each logCumulativePeriod adds the time since that mark to
 * a label's total, and dumpLog writes the totals in microseconds.
 */
package com.midavel.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple profiler: sums the time since start() under labels and logs the totals.
 */
public class BeggarsProfiler {
    private final String name;
    private final Map<String, Long> periods = new LinkedHashMap<String, Long>();
    private long startTime;

    public BeggarsProfiler(String name) {
        this.name = name;
    }

    public synchronized void start() {
        startTime = System.nanoTime();
    }

    public synchronized void logCumulativePeriod(String label) {
        Long total = periods.get(label);
        // The mark is not reset, so labels logged after one start() all measure from the same
        // moment: marks at 5 ms and 8 ms give 5 and 8, not 5 and 3.
        periods.put(label, (total == null ? 0 : total) + System.nanoTime() - startTime);
    }

    public synchronized void dumpLog() {
        for (Map.Entry<String, Long> period : periods.entrySet()) {
            Log.d(name, period.getKey() + ": " + period.getValue() / 1000 + " us");
        }
    }
}
