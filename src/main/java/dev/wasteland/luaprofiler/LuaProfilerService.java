/*
 * Runs one capture at a time through the states idle, recording, exporting, ready and failed, with
 * all mutable state guarded by this service's monitor. start parses the request, opens a Session
 * and schedules periodic sampling and a timeout on the sampler executor. Each tick reads the Lua
 * stack into weighted samples and adds gap samples when a tick arrives late. A manual stop, a
 * timeout, the sample limit, a Lua reset or shutdown freezes the session's counts, builds a
 * CapturedProfile and submits it to the writer executor. The export then moves the service to
 * ready with a snapshot of the written file, which read serves in chunks, unless a newer start has
 * changed generation in the meantime.
 */
package dev.wasteland.luaprofiler;

import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import se.krka.kahlua.vm.KahluaThread;

final class LuaProfilerService {

    static final String MODULE_VERSION = "1.0.0";
    /**
     * Upper bound for maxSamples; a capture stops once its sample list, gap samples included,
     * reaches maxSamples.
     */
    static final int MAX_SAMPLES = 300_000;

    private final String side;
    private final ModuleLogger logger;
    private final Supplier<KahluaThread> threadSupplier;
    private final StackSampler stackSampler;
    private final ProfileWriter writer;
    private final ProfileReader reader;
    private final ScheduledExecutorService samplerExecutor;
    private final ExecutorService writerExecutor;
    private final LongSupplier nanoClock;
    private final Clock utcClock;
    private final int maxSamples;

    /**
     * Every field below is read and written only under this object's monitor, which the sampler,
     * timeout and export tasks also take.
     */
    private State state = State.IDLE;
    private ProfilerRequest request;
    private Instant startedUtc;
    private long startedNanos;
    private long elapsedNanos;
    private String stopReason;
    private Path intendedPath;
    private Path completedPath;
    private CompletedProfile completedProfile;
    private String failureMessage;
    /**
     * Non-null only while recording; finishSessionLocked clears it.
     */
    private Session session;
    /**
     * Counts copied from the session when it ends, so status can still report them after session
     * becomes null.
     */
    private int finalSampleCount;
    private int finalGapCount;
    private int finalDiscardedReads;
    private Future<?> exportFuture;
    /**
     * Incremented by each start; an export carries the value it was submitted with and discards
     * its result when the two differ.
     */
    private long generation;

    LuaProfilerService(Side side,
            ModuleLogger logger,
            Supplier<KahluaThread> threadSupplier,
            StackSampler stackSampler,
            ProfileWriter writer,
            ProfileReader reader,
            ScheduledExecutorService samplerExecutor,
            ExecutorService writerExecutor,
            LongSupplier nanoClock,
            Clock utcClock,
            int maxSamples) {
        this.side = Objects.requireNonNull(side, "side").wireName();
        this.logger = Objects.requireNonNull(logger, "logger");
        this.threadSupplier = Objects.requireNonNull(threadSupplier, "threadSupplier");
        this.stackSampler = Objects.requireNonNull(stackSampler, "stackSampler");
        this.writer = Objects.requireNonNull(writer, "writer");
        this.reader = Objects.requireNonNull(reader, "reader");
        this.samplerExecutor = Objects.requireNonNull(samplerExecutor, "samplerExecutor");
        this.writerExecutor = Objects.requireNonNull(writerExecutor, "writerExecutor");
        this.nanoClock = Objects.requireNonNull(nanoClock, "nanoClock");
        this.utcClock = Objects.requireNonNull(utcClock, "utcClock");
        // maxSamples must lie in 1..MAX_SAMPLES.
        if (maxSamples <= 0 || maxSamples > MAX_SAMPLES) {
            throw new IllegalArgumentException("invalid maxSamples");
        }
        this.maxSamples = maxSamples;
    }

    /**
     * Wires up the Kahlua stack reader, the SpeedscopeWriter and the file reader, with one daemon
     * sampler thread and one daemon writer thread.
     */
    static LuaProfilerService production(Side side,
            ModuleLogger logger,
            Supplier<KahluaThread> thread,
            Supplier<Path> root) {
        return new LuaProfilerService(side, logger, thread, new KahluaStackReader(),
                new SpeedscopeWriter(root), new ProfileReader(root),
                Executors.newSingleThreadScheduledExecutor(daemon("WL Lua Profiler Sampler")),
                Executors.newSingleThreadExecutor(daemon("WL Lua Profiler Writer")),
                System::nanoTime, Clock.systemUTC(), MAX_SAMPLES);
    }

    synchronized ProfilerResult start(Object interval, Object name, Object timeout) {
        // A start is refused while a capture or export is in flight; from idle, ready or failed it
        // begins a new capture and drops the previous result.
        if (state == State.RECORDING || state == State.EXPORTING) {
            return ProfilerResult.error("busy", "a capture or export is already in flight",
                    statusLocked(true));
        }

        Instant now = utcClock.instant();
        ProfilerRequest parsed;
        try {
            // A validation error returns its own code along with the current status and leaves the
            // state unchanged.
            parsed = ProfilerRequest.parse(interval, name, timeout, now);
        } catch (ProfilerRequest.ValidationException error) {
            return ProfilerResult.error(error.code(), error.getMessage(), statusLocked(true));
        }

        KahluaThread thread = threadSupplier.get();
        if (thread == null) {
            return ProfilerResult.error("lua-unavailable", "the Lua thread is not initialized",
                    statusLocked(true));
        }

        // Incrementing generation makes any export still running for the prior capture discard its
        // result.
        generation++;
        request = parsed;
        startedUtc = now;
        startedNanos = nanoClock.getAsLong();
        elapsedNanos = 0L;
        stopReason = null;
        intendedPath = null;
        completedPath = null;
        completedProfile = null;
        failureMessage = null;
        finalSampleCount = 0;
        finalGapCount = 0;
        finalDiscardedReads = 0;
        // The gap detector starts from the same instant as elapsed time, so a late first tick is
        // counted as well.
        session = new Session(thread, new GapDetector(
                TimeUnit.MILLISECONDS.toNanos(parsed.intervalMs()), startedNanos));
        state = State.RECORDING;

        try {
            // With a fixed delay, each tick is timed from the end of the previous one, so a slow
            // stack read postpones ticks instead of queuing them, and the gap detector accounts
            // for the lost time.
            session.sampling = samplerExecutor.scheduleWithFixedDelay(this::sampleSafely,
                    parsed.intervalMs(), parsed.intervalMs(), TimeUnit.MILLISECONDS);
            session.timeout = samplerExecutor.schedule(this::timeoutSafely,
                    parsed.timeoutMs(), TimeUnit.MILLISECONDS);
        } catch (RuntimeException error) {
            // Scheduling can be rejected, for example after the executor has shut down; the
            // session is torn down and any task already scheduled is cancelled.
            finishSessionLocked();
            state = State.FAILED;
            failureMessage = error.toString();
            logger.error("lua-profiler.start-failed", error, "session=%s", parsed.sessionName());
            return ProfilerResult.error("start-failed", failureMessage, statusLocked(true));
        }

        logger.info("lua-profiler.started",
                "side=%s session=%s intervalMs=%d timeoutMs=%d",
                side, parsed.sessionName(), parsed.intervalMs(), parsed.timeoutMs());
        return statusLocked(true);
    }

    synchronized ProfilerResult stop() {
        if (state != State.RECORDING) {
            return ProfilerResult.error("not-recording", "no capture is recording",
                    statusLocked(true));
        }
        stopLocked("manual");
        return statusLocked(true);
    }

    synchronized ProfilerResult status() {
        return statusLocked(true);
    }

    synchronized ProfileChunkResult read(Object offset, Object maximumBytes) {
        // Chunks are served only after an export has completed and left a snapshot for the current
        // capture.
        if (state != State.READY || completedProfile == null) {
            return ProfileChunkResult.error("not-ready", "no completed ready profile is available");
        }
        return reader.read(completedProfile, offset, maximumBytes);
    }

    synchronized void stopForLuaReset() {
        if (state == State.RECORDING) {
            stopLocked("lua-reset");
        }
    }

    /**
     * Waits for the export outside the monitor because export needs the monitor to publish its
     * result; holding it here would stall until the timeout.
     */
    void shutdownGracefully(Duration timeout) {
        Future<?> pending;
        synchronized (this) {
            if (state == State.RECORDING) {
                stopLocked("shutdown");
            }
            pending = exportFuture;
        }
        if (pending != null) {
            try {
                pending.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException error) {
                logger.warn("lua-profiler.shutdown-timeout", "timeoutMs=%d", timeout.toMillis());
            } catch (Exception error) {
                logger.error("lua-profiler.shutdown-failed", error, "best-effort export did not complete");
            }
        }
        // Sampler tasks are cancelled outright, but the writer is only shut down, so an export
        // already queued may still run.
        samplerExecutor.shutdownNow();
        writerExecutor.shutdown();
    }

    private void sampleSafely() {
        synchronized (this) {
            // A tick that was already running when the session ended waits on the lock, so it
            // checks the state again here.
            if (state != State.RECORDING || session == null) {
                return;
            }
            try {
                long now = nanoClock.getAsLong();
                // A late tick first records an empty-stack sample weighted by the lost time: with
                // a 10 ms interval and a 35 ms delay, a 25 ms gap sample and the normal 10 ms
                // sample together cover the 35 ms.
                long gap = session.gaps.observe(now);
                if (gap > 0L) {
                    session.samples.add(new WeightedSample(List.of(), gap));
                    session.gapCount++;
                    // The limit is checked after every add, so the sample count never exceeds
                    // maxSamples.
                    if (session.samples.size() >= maxSamples) {
                        stopLocked("sample-limit");
                        return;
                    }
                }

                List<ProfileFrame> stack = stackSampler.read(session.thread);
                // An empty stack, such as when there is no current coroutine, adds nothing.
                if (!stack.isEmpty()) {
                    session.samples.add(new WeightedSample(stack,
                            TimeUnit.MILLISECONDS.toNanos(request.intervalMs())));
                    if (session.samples.size() >= maxSamples) {
                        stopLocked("sample-limit");
                    }
                }
            } catch (KahluaStackReader.InconsistentStackException error) {
                // A torn stack read only skips this tick and is counted; any other error ends the
                // capture as failed.
                session.discardedReads++;
            } catch (Throwable error) {
                failSamplingLocked(error);
            }
        }
    }

    private void timeoutSafely() {
        synchronized (this) {
            if (state == State.RECORDING) {
                stopLocked("timeout");
            }
        }
    }

    private void stopLocked(String reason) {
        if (state != State.RECORDING || session == null) {
            return;
        }
        // finishSessionLocked has to run before the profile is built, since it fills in the final
        // gap and discarded counts used below.
        Session stopped = finishSessionLocked();
        elapsedNanos = Math.max(0L, nanoClock.getAsLong() - startedNanos);
        stopReason = reason;
        // If no output path can be chosen, the samples are dropped and the capture fails without
        // exporting.
        try {
            intendedPath = writer.intendedPath(side, request.sessionName(), startedUtc)
                    .toAbsolutePath().normalize();
        } catch (Throwable error) {
            state = State.FAILED;
            failureMessage = error.toString();
            logger.error("lua-profiler.path-failed", error, "session=%s reason=%s",
                    request.sessionName(), reason);
            return;
        }

        CapturedProfile profile = new CapturedProfile(MODULE_VERSION, side, request,
                startedUtc, elapsedNanos, reason, finalGapCount, finalDiscardedReads,
                stopped.samples, intendedPath);
        state = State.EXPORTING;
        // Captured now so the export can tell whether a newer start has happened by the time it
        // finishes.
        long exportingGeneration = generation;
        try {
            exportFuture = writerExecutor.submit(() -> export(profile, exportingGeneration));
        } catch (RuntimeException error) {
            state = State.FAILED;
            failureMessage = error.toString();
            logger.error("lua-profiler.export-submit-failed", error,
                    "session=%s", request.sessionName());
            return;
        }
        logger.info("lua-profiler.stopped",
                "side=%s session=%s reason=%s samples=%d gaps=%d discardedReads=%d path=%s",
                side, request.sessionName(), reason, profile.sampleCount(),
                profile.gapCount(), profile.discardedReads(), intendedPath);
    }

    private void export(CapturedProfile profile, long exportingGeneration) {
        try {
            // Writing runs on the writer thread without the lock, so status calls and a new start
            // stay responsive during the export.
            Path path = writer.write(profile);
            synchronized (this) {
                // A newer capture has started; this export's result is stale.
                if (generation != exportingGeneration) {
                    return;
                }
                // A snapshot failure falls through to the catch below and marks the capture
                // failed.
                completedProfile = reader.snapshot(path);
                completedPath = completedProfile.path();
                state = State.READY;
                failureMessage = null;
            }
            logger.info("lua-profiler.exported",
                    "side=%s session=%s samples=%d path=%s",
                    side, profile.request().sessionName(), profile.sampleCount(), path);
        } catch (Exception error) {
            synchronized (this) {
                // The same stale check applies on failure, so an old export cannot mark a newer
                // capture failed.
                if (generation != exportingGeneration) {
                    return;
                }
                state = State.FAILED;
                failureMessage = error.toString();
            }
            logger.error("lua-profiler.export-failed", error,
                    "side=%s session=%s intendedPath=%s",
                    side, profile.request().sessionName(), profile.intendedPath());
        }
    }

    /**
     * The session is dropped and the state goes straight to failed, so these samples are never
     * exported.
     */
    private void failSamplingLocked(Throwable error) {
        finishSessionLocked();
        elapsedNanos = Math.max(0L, nanoClock.getAsLong() - startedNanos);
        stopReason = "sampling-failure";
        state = State.FAILED;
        failureMessage = error.toString();
        logger.error("lua-profiler.sampling-failed", error, "side=%s session=%s",
                side, request.sessionName());
    }

    /**
     * Requires a live session; cancel(false) lets a running tick finish, and that tick then finds
     * no session under the lock and returns.
     */
    private Session finishSessionLocked() {
        Session stopped = session;
        session = null;
        if (stopped.sampling != null) {
            stopped.sampling.cancel(false);
        }
        if (stopped.timeout != null) {
            stopped.timeout.cancel(false);
        }
        finalSampleCount = stopped.samples.size();
        finalGapCount = stopped.gapCount;
        finalDiscardedReads = stopped.discardedReads;
        return stopped;
    }

    private ProfilerResult statusLocked(boolean success) {
        // Uses live counts while a session exists and the frozen final counts otherwise; elapsed
        // time keeps growing only while recording.
        int samples = session == null ? finalSampleCount : session.samples.size();
        int gaps = session == null ? finalGapCount : session.gapCount;
        int discarded = session == null ? finalDiscardedReads : session.discardedReads;
        long elapsed = state == State.RECORDING
                ? Math.max(0L, nanoClock.getAsLong() - startedNanos)
                : elapsedNanos;
        // code is always null here; error results are built by ProfilerResult.error around this
        // status, and failureMessage is passed as the message.
        return new ProfilerResult(success, null, failureMessage, state.wireName,
                request == null ? null : request.intervalMs(),
                request == null ? null : request.sessionName(),
                request == null ? null : request.timeoutMs(),
                samples, gaps, discarded, stopReason, intendedPath,
                completedPath, startedUtc, elapsed);
    }

    /**
     * Daemon threads, so these executors never keep the JVM alive.
     */
    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * wireName is the state string reported to Lua.
     */
    private enum State {
        IDLE("idle"), RECORDING("recording"), EXPORTING("exporting"),
        READY("ready"), FAILED("failed");

        private final String wireName;

        State(String wireName) {
            this.wireName = wireName;
        }
    }

    /**
     * Per-capture mutable data, touched only while holding the service monitor.
     */
    private static final class Session {
        private final KahluaThread thread;
        private final GapDetector gaps;
        private final ArrayList<WeightedSample> samples = new ArrayList<>();
        private int gapCount;
        private int discardedReads;
        private ScheduledFuture<?> sampling;
        private ScheduledFuture<?> timeout;

        private Session(KahluaThread thread, GapDetector gaps) {
            this.thread = thread;
            this.gaps = gaps;
        }
    }
}
