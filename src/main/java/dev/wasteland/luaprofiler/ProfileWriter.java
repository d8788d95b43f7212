/*
 * Names an output file for a side, session and start time, and writes a captured profile,
 * returning where it was stored.
 */
package dev.wasteland.luaprofiler;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;

interface ProfileWriter {
    Path intendedPath(String side, String sessionName, Instant startedUtc) throws IOException;

    Path write(CapturedProfile profile) throws IOException;
}
