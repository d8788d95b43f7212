/*
 * Reports the outcome of a profiler operation along with a status snapshot: state, settings,
 * sample and gap counters, paths, start time and elapsed time.
 */
package dev.wasteland.luaprofiler;

import java.nio.file.Path;
import java.time.Instant;

record ProfilerResult(
        boolean success,
        String code,
        String message,
        String state,
        Integer intervalMs,
        String sessionName,
        Integer timeoutMs,
        int sampleCount,
        int gapCount,
        int discardedReads,
        String stopReason,
        Path intendedPath,
        Path completedPath,
        Instant startedUtc,
        long elapsedNanos
) {
    /**
     * Copies every status field and replaces only success, code and message, so an error still
     * shows where the session stood; status must not be null, since its accessors are called
     * directly.
     */
    static ProfilerResult error(String code, String message, ProfilerResult status) {
        return new ProfilerResult(
                false,
                code,
                message,
                status.state(),
                status.intervalMs(),
                status.sessionName(),
                status.timeoutMs(),
                status.sampleCount(),
                status.gapCount(),
                status.discardedReads(),
                status.stopReason(),
                status.intendedPath(),
                status.completedPath(),
                status.startedUtc(),
                status.elapsedNanos()
        );
    }
}
