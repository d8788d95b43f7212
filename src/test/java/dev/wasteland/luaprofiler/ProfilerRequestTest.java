package dev.wasteland.luaprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilerRequestTest {
    private static final Instant NOW = Instant.parse("2026-12-16T14:38:42Z");

    @Test
    void parseTakesDefaultsWholeNumbersAndBounds() throws Exception {
        assertEquals(new ProfilerRequest(10, "session-20261216T143842Z", 60_000),
                ProfilerRequest.parse(null, null, null, NOW));
        assertEquals(new ProfilerRequest(1000, "boss", 3_600_000),
                ProfilerRequest.parse(1000.0, "  boss ", 3_600_000L, NOW));
        assertEquals(new ProfilerRequest(1, "x".repeat(64), 1), ProfilerRequest.parse(1, "x".repeat(64), 1.0, NOW));

        Object[][] refused = {
                {0.0, null, null, "invalid-interval"},
                {1001.0, null, null, "invalid-interval"},
                {2.5, null, null, "invalid-interval"},
                {Double.NaN, null, null, "invalid-interval"},
                {Double.POSITIVE_INFINITY, null, null, "invalid-interval"},
                {"10", null, null, "invalid-interval"},
                {null, "   ", null, "invalid-session-name"},
                {null, "x".repeat(65), null, "invalid-session-name"},
                {null, 5.0, null, "invalid-session-name"},
                {null, null, 0.0, "invalid-timeout"},
                {null, null, 3_600_001.0, "invalid-timeout"},
        };
        for (Object[] arguments : refused) {
            ProfilerRequest.ValidationException error = assertThrows(ProfilerRequest.ValidationException.class,
                    () -> ProfilerRequest.parse(arguments[0], arguments[1], arguments[2], NOW));
            assertEquals(arguments[3], error.code());
        }
    }

    @Test
    void slugKeepsTheFileInsideTheRoot(@TempDir Path root) throws Exception {
        assertEquals("..-boss-fight-2", ProfilerRequest.slug("../boss fight/2"));
        Path path = new SpeedscopeWriter(() -> root).intendedPath("client", "../boss fight/2", NOW);
        assertEquals(root.toAbsolutePath().normalize(), path.getParent());
        assertEquals("20261216T143842.000Z_client_..-boss-fight-2.speedscope.json", path.getFileName().toString());
    }
}
