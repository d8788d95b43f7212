/*
 * Exposes the profiler service to Lua as global functions and ties it to the game's lifecycle.
 * boot builds the production service with a LuaProfiler folder under the documents folder as its
 * output root, and registers one JVM shutdown hook that gives a pending export up to five seconds.
 * A hook declared before LuaManager.init stops any recording capture. Each Lua-facing call
 * forwards to the service and converts the result record into a new Kahlua table.
 */
package dev.wasteland.luaprofiler;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.annotation.AtBoot;
import dev.wasteland.api.annotation.BeforeMethod;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.core.Core;

public final class LuaProfilerModule {

    /**
     * Stops a repeated boot from adding a second shutdown hook; the service field is still
     * replaced.
     */
    private static final AtomicBoolean SHUTDOWN_HOOK_REGISTERED = new AtomicBoolean();
    /**
     * Volatile so the shutdown hook thread sees the service that boot set.
     */
    private static volatile LuaProfilerService service;
    private static ModuleLogger logger;

    private LuaProfilerModule() {}

    @AtBoot
    public static void boot(ModuleContext context) {
        logger = context.logger();
        // The Lua thread and the output root are suppliers, so the Lua thread is fetched again at
        // each start rather than fixed at boot.
        service = LuaProfilerService.production(
                context.side(),
                logger,
                () -> LuaManager.thread,
                () -> Path.of(Core.getMyDocumentFolder()).resolve("LuaProfiler"));

        if (SHUTDOWN_HOOK_REGISTERED.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(new Thread(LuaProfilerModule::shutdown,
                    "WL Lua Profiler Shutdown"));
        }
        logger.info("lua-profiler.boot", "side=%s version=%s",
                context.side().wireName(), LuaProfilerService.MODULE_VERSION);
    }

    @BeforeMethod(owner = "zombie/Lua/LuaManager", name = "init", descriptor = "()V")
    public static void beforeLuaInit() {
        // Does nothing before boot; otherwise a recording capture stops with reason lua-reset, so
        // sampling does not continue across the Lua reinitialization.
        LuaProfilerService current = service;
        if (current != null) {
            current.stopForLuaReset();
        }
    }

    /**
     * Four overloads share one Lua global so callers may pass zero to three arguments; omitted
     * arguments reach the service as null.
     */
    @LuaMethod(name = "WLLuaProfilerStart", global = true)
    public static KahluaTable start() {
        return table(requireService().start(null, null, null));
    }

    @LuaMethod(name = "WLLuaProfilerStart", global = true)
    public static KahluaTable start(Object intervalMs) {
        return table(requireService().start(intervalMs, null, null));
    }

    @LuaMethod(name = "WLLuaProfilerStart", global = true)
    public static KahluaTable start(Object intervalMs, Object sessionName) {
        return table(requireService().start(intervalMs, sessionName, null));
    }

    @LuaMethod(name = "WLLuaProfilerStart", global = true)
    public static KahluaTable start(Object intervalMs, Object sessionName, Object timeoutMs) {
        return table(requireService().start(intervalMs, sessionName, timeoutMs));
    }

    @LuaMethod(name = "WLLuaProfilerStop", global = true)
    public static KahluaTable stop() {
        return table(requireService().stop());
    }

    @LuaMethod(name = "WLLuaProfilerStatus", global = true)
    public static KahluaTable status() {
        return table(requireService().status());
    }

    @LuaMethod(name = "WLLuaProfilerRead", global = true)
    public static KahluaTable read(Object offset, Object maximumBytes) {
        return table(requireService().read(offset, maximumBytes));
    }

    /**
     * Runs on the shutdown hook thread and gives an in-flight export up to five seconds before the
     * executors shut down.
     */
    private static void shutdown() {
        LuaProfilerService current = service;
        if (current != null) {
            current.shutdownGracefully(Duration.ofSeconds(5));
        }
    }

    /**
     * A Lua call made before boot gets an IllegalStateException.
     */
    private static LuaProfilerService requireService() {
        LuaProfilerService current = service;
        if (current == null) {
            throw new IllegalStateException("wl-lua-profiler has not booted");
        }
        return current;
    }

    /**
     * Counts are stored as doubles because Kahlua represents Lua numbers as Double; optional
     * fields go through put so that nulls leave their key absent.
     */
    private static KahluaTable table(ProfilerResult result) {
        KahluaTable table = LuaManager.platform.newTable();
        table.rawset("success", result.success());
        table.rawset("state", result.state());
        table.rawset("sampleCount", (double) result.sampleCount());
        table.rawset("gapCount", (double) result.gapCount());
        table.rawset("discardedReads", (double) result.discardedReads());
        // Converts nanoseconds to fractional milliseconds, so 1,500,000 ns becomes 1.5.
        table.rawset("elapsedMs", result.elapsedNanos() / 1_000_000.0);
        put(table, "code", result.code());
        put(table, "message", result.message());
        put(table, "intervalMs", result.intervalMs() == null ? null : result.intervalMs().doubleValue());
        put(table, "sessionName", result.sessionName());
        put(table, "timeoutMs", result.timeoutMs() == null ? null : result.timeoutMs().doubleValue());
        put(table, "stopReason", result.stopReason());
        put(table, "intendedPath", result.intendedPath() == null ? null : result.intendedPath().toString());
        put(table, "completedPath", result.completedPath() == null ? null : result.completedPath().toString());
        put(table, "startedUtc", result.startedUtc() == null ? null : result.startedUtc().toString());
        return table;
    }

    /**
     * Same shape for a chunk read, with offsets and sizes converted to doubles.
     */
    private static KahluaTable table(ProfileChunkResult result) {
        KahluaTable table = LuaManager.platform.newTable();
        table.rawset("success", result.success());
        table.rawset("totalBytes", (double) result.totalBytes());
        table.rawset("offset", (double) result.offset());
        table.rawset("nextOffset", (double) result.nextOffset());
        table.rawset("eof", result.eof());
        put(table, "code", result.code());
        put(table, "message", result.message());
        put(table, "filename", result.filename());
        put(table, "data", result.data());
        return table;
    }

    /**
     * An absent key reads as nil from Lua, so callers can test a field for presence.
     */
    private static void put(KahluaTable table, String key, Object value) {
        if (value != null) {
            table.rawset(key, value);
        }
    }
}
