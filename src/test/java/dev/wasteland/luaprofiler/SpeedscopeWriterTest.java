package dev.wasteland.luaprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeedscopeWriterTest {
    private static final Instant STARTED = Instant.parse("2026-12-16T14:38:42.123Z");

    @TempDir
    Path root;

    @Test
    void writesSharedFramesIndexedSamplesWeightsAndEscapedNames() throws Exception {
        ProfileFrame a = new ProfileFrame("a", "media/lua/a.lua", 1);
        ProfileFrame b = new ProfileFrame("b", null, null);
        ProfileFrame odd = new ProfileFrame("say \"hi\"\\\n\u0001", null, null);
        SpeedscopeWriter writer = new SpeedscopeWriter(() -> root);
        Path written = writer.write(profile(writer.intendedPath("client", "s", STARTED), List.of(
                new WeightedSample(List.of(a, b), 1_500_000L),
                new WeightedSample(List.of(new ProfileFrame("a", "media/lua/a.lua", 1)), 500_000L),
                new WeightedSample(List.of(odd, a), 2_000_000L))));

        String json = Files.readString(written);
        assertTrue(json.contains("\"frames\" : [\n"
                + "      { \"name\" : \"a\", \"file\" : \"media/lua/a.lua\", \"line\" : 1 },\n"
                + "      { \"name\" : \"b\" },\n"
                + "      { \"name\" : \"say \\\"hi\\\"\\\\\\n\\u0001\" }\n    ]"), json);
        assertTrue(json.contains("\"samples\" : [\n      [0, 1],\n      [0],\n      [2, 0]\n    ]"), json);
        assertTrue(json.contains("\"weights\" : [1.5, 0.5, 2.0]"), json);
        assertTrue(json.contains("\"endValue\" : 4.0,"), json);
    }

    @Test
    void takenNameGetsTheNextFreeSuffixAndNoTemporaryFileStays() throws Exception {
        SpeedscopeWriter writer = new SpeedscopeWriter(() -> root);
        Path intended = writer.intendedPath("client", "s", STARTED);
        Files.writeString(intended, "taken");

        Path written = writer.write(profile(intended, List.of()));

        assertEquals(root.resolve("20261216T143842.123Z_client_s-2.speedscope.json"), written);
        assertEquals("taken", Files.readString(intended));
        try (Stream<Path> files = Files.list(root)) {
            assertEquals(2, files.count());
        }
    }

    private static CapturedProfile profile(Path intended, List<WeightedSample> samples) {
        return new CapturedProfile("1.0.0", "client", new ProfilerRequest(10, "s", 60_000), STARTED,
                1_000_000L, "manual", 0, 0, samples, intended);
    }
}
