/*
 * Immutable capture handed to the writer; the constructor turns samples into an unmodifiable list,
 * which also rejects null entries, and makes intendedPath absolute and normalized.
 */
package dev.wasteland.luaprofiler;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

record CapturedProfile(String moduleVersion, String side, ProfilerRequest request,
                       Instant startedUtc, long elapsedNanos, String stopReason, int gapCount,
                       int discardedReads, List<WeightedSample> samples, Path intendedPath) {

    CapturedProfile {
        samples = List.copyOf(samples);
        intendedPath = intendedPath.toAbsolutePath().normalize();
    }

    int sampleCount() {
        return samples.size();
    }
}
