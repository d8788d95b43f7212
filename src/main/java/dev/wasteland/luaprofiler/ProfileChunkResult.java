/*
 * Carries the outcome of one chunk read: either an error code and message, or decoded text with
 * its byte offsets, total size and end-of-file flag.
 */
package dev.wasteland.luaprofiler;

record ProfileChunkResult(
        boolean success,
        String code,
        String message,
        String filename,
        long totalBytes,
        long offset,
        long nextOffset,
        String data,
        boolean eof
) {
    /**
     * Failures carry zero offsets and null data, so callers must check success first.
     */
    static ProfileChunkResult error(String code, String message) {
        return new ProfileChunkResult(false, code, message, null, 0L, 0L, 0L, null, false);
    }
}
