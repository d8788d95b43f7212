package dev.wasteland.luaprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GapDetectorTest {
    @TempDir
    Path documents;

    @Test
    void lateTicksAddEmptySamplesWeightedByTheOverdueTime() throws Exception {
        LuaProfilerServiceTest.ManualTicks ticks = new LuaProfilerServiceTest.ManualTicks();
        AtomicLong now = new AtomicLong();
        LuaProfilerService service = LuaProfilerServiceTest.service(
                thread -> LuaProfilerServiceTest.STACK, ticks, now::get, 100, documents);
        service.start(10.0, "gaps", null);
        // Ticks at 35 ms (25 ms overdue), 50 ms (15 ms later), 69 ms (19 ms later), 89 ms (20 ms later).
        for (long millis : new long[] {35, 50, 69, 89}) {
            now.set(TimeUnit.MILLISECONDS.toNanos(millis));
            ticks.tick.run();
        }
        service.stop();
        ProfilerResult ready = LuaProfilerServiceTest.await(service, "ready");
        assertEquals(2, ready.gapCount());
        String json = Files.readString(ready.completedPath());
        assertTrue(json.contains("\"weights\" : [25.0, 10.0, 10.0, 10.0, 10.0, 10.0]"), json);
        assertTrue(json.contains("\"samples\" : [\n      [],\n      [0],\n      [0],\n      [0],\n      [],\n"), json);
    }
}
