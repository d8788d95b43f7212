/*
 * Pairs one stack with the nanoseconds it stands for; the frames are copied into an immutable
 * list, and a weight that is not positive is rejected.
 */
package dev.wasteland.luaprofiler;

import java.util.List;

record WeightedSample(List<ProfileFrame> frames, long weightNanos) {
    WeightedSample {
        frames = List.copyOf(frames);
        if (weightNanos <= 0L) {
            throw new IllegalArgumentException("Sample weight must be positive");
        }
    }
}
