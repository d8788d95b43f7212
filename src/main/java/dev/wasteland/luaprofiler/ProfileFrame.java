/*
 * Describes one stack frame; file and line may be null, but a blank name is rejected.
 */
package dev.wasteland.luaprofiler;

record ProfileFrame(String name, String file, Integer line) {
    ProfileFrame {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Frame name is required");
        }
    }
}
