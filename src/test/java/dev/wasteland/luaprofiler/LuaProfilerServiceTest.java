package dev.wasteland.luaprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.LongSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.krka.kahlua.vm.KahluaThread;

class LuaProfilerServiceTest {
    static final List<ProfileFrame> STACK = List.of(new ProfileFrame("update", "media/lua/a.lua", 3));

    @TempDir
    Path documents;

    @Test
    void sampleLimitStopsAndExports() {
        ManualTicks ticks = new ManualTicks();
        AtomicLong now = new AtomicLong();
        LuaProfilerService service = service(thread -> STACK, ticks, now::get, 3, documents);
        service.start(10.0, "limit", null);
        for (int tick = 1; tick <= 3; tick++) {
            now.set(TimeUnit.MILLISECONDS.toNanos(10L * tick));
            ticks.tick.run();
        }
        ProfilerResult ready = await(service, "ready");
        assertEquals("sample-limit", ready.stopReason());
        assertEquals(3, ready.sampleCount());
        assertTrue(Files.isRegularFile(ready.completedPath()));
    }

    @Test
    void samplingFailureEndsInFailed() {
        ManualTicks ticks = new ManualTicks();
        LuaProfilerService service = service(thread -> {
            throw new IllegalStateException("broken stack");
        }, ticks, System::nanoTime, 100, documents);
        service.start(null, "fails", null);
        ticks.tick.run();
        ProfilerResult status = service.status();
        assertEquals("failed", status.state());
        assertEquals("sampling-failure", status.stopReason());
        assertTrue(status.message().contains("broken stack"));
    }

    @Test
    void unusableRootFailsTheStopAndAllowsANewStart() throws Exception {
        Path documentsFile = Files.createFile(documents.resolve("documents"));
        LuaProfilerService service = service(thread -> STACK, new ManualTicks(), System::nanoTime, 100,
                documentsFile);
        service.start(null, "first", null);
        ProfilerResult stopped = service.stop();
        assertEquals("failed", stopped.state());
        assertNotNull(stopped.message());
        ProfilerResult again = service.start(null, "second", null);
        assertTrue(again.success());
        assertEquals("recording", again.state());
    }

    /** A service with the real writer and reader under documents/LuaProfiler, ticked by hand. */
    static LuaProfilerService service(StackSampler sampler, ManualTicks ticks, LongSupplier nanoClock,
            int maxSamples, Path documents) {
        Path root = documents.resolve("LuaProfiler");
        return new LuaProfilerService(Side.CLIENT, new ModuleLogger(), KahluaThread::new, sampler,
                new SpeedscopeWriter(() -> root), new ProfileReader(() -> root), ticks,
                Executors.newSingleThreadExecutor(), nanoClock, Clock.systemUTC(), maxSamples);
    }

    static ProfilerResult await(LuaProfilerService service, String state) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < deadline) {
            ProfilerResult status = service.status();
            if (status.state().equals(state)) {
                return status;
            }
            LockSupport.parkNanos(1_000_000L);
        }
        return fail("state never became " + state + ": " + service.status());
    }

    /** Keeps the sampling task for the test to run, instead of running it on a timer. */
    static final class ManualTicks extends ScheduledThreadPoolExecutor {
        volatile Runnable tick;

        ManualTicks() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
                TimeUnit unit) {
            tick = command;
            return schedule(() -> { }, 1, TimeUnit.DAYS);
        }
    }
}
