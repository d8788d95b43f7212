/*
 * Measures the time between consecutive observations and reports how late a tick ran once it
 * arrives at least two intervals after the previous one.
 */
package dev.wasteland.luaprofiler;

final class GapDetector {

    private final long intervalNanos;
    private long previousNanos;

    GapDetector(long intervalNanos, long startNanos) {
        if (intervalNanos <= 0L) {
            throw new IllegalArgumentException("intervalNanos must be positive");
        }
        this.intervalNanos = intervalNanos;
        this.previousNanos = startNanos;
    }

    long observe(long nowNanos) {
        long delta = Math.max(0L, nowNanos - previousNanos);
        previousNanos = nowNanos;
        // With a 10 ms interval, a 35 ms delta returns 25 ms and a 19 ms delta returns 0; a clock
        // running backwards counts as 0.
        return delta >= saturatedDouble(intervalNanos) ? delta - intervalNanos : 0L;
    }

    private static long saturatedDouble(long value) {
        return value > Long.MAX_VALUE / 2L ? Long.MAX_VALUE : value * 2L;
    }
}
