// Example host, not the game: plays the module loader and the game's Lua thread so the module's jobs
// run here. Start: mvn -q compile exec:exec [-Ddemo.folder=<documents folder>]
package demo;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.ModuleLogger;
import dev.wasteland.api.Side;
import dev.wasteland.api.annotation.AtBoot;
import dev.wasteland.api.annotation.BeforeMethod;
import dev.wasteland.luaprofiler.LuaProfilerModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

import zombie.Lua.LuaManager;

public final class DemoHost {
    private static final String SOURCE = "C:\\Game\\mods\\Demo\\media\\lua\\client\\Demo.lua";
    private static final Class<?> MODULE = LuaProfilerModule.class;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("wl.documents", args[0]);
        }
        LuaManager.init();
        for (Method method : MODULE.getMethods()) {
            if (method.isAnnotationPresent(AtBoot.class)) {
                method.invoke(null, new ModuleContext(Side.CLIENT, new ModuleLogger()));
            }
        }
        Thread lua = new Thread(DemoHost::runLua, "Demo Lua");
        lua.setDaemon(true);
        lua.start();

        call("WLLuaProfilerStart", 5.0, "demo", 10000.0);
        call("WLLuaProfilerStatus");
        Thread.sleep(500);
        call("WLLuaProfilerStop");
        KahluaTable ready = awaitReady();
        double offset = 0;
        long bytes = 0;
        boolean eof = false;
        while (!eof) {
            KahluaTable chunk = call("WLLuaProfilerRead", offset, 4096.0);
            String data = (String) chunk.rawget("data");
            bytes += data.getBytes(StandardCharsets.UTF_8).length;
            offset = (Double) chunk.rawget("nextOffset");
            eof = Boolean.TRUE.equals(chunk.rawget("eof"));
        }
        System.out.println("completed " + ready.rawget("completedPath") + ", read back " + bytes + " bytes");

        call("WLLuaProfilerStart", 5.0, "reset", 10000.0);
        Thread.sleep(300);
        for (Method method : MODULE.getMethods()) {
            BeforeMethod hook = method.getAnnotation(BeforeMethod.class);
            if (hook != null && hook.owner().equals("zombie/Lua/LuaManager")
                    && hook.name().equals("init") && hook.descriptor().equals("()V")) {
                method.invoke(null);
            }
        }
        LuaManager.init();
        awaitReady();

        // The JVM shutdown hook stops and exports this capture once main returns.
        call("WLLuaProfilerStart");
        Thread.sleep(300);
    }

    /** Calls a Lua global by name, choosing the overload by argument count, and prints the result. */
    private static KahluaTable call(String global, Object... args) throws Exception {
        for (Method method : MODULE.getMethods()) {
            LuaMethod lua = method.getAnnotation(LuaMethod.class);
            if (lua != null && lua.global() && lua.name().equals(global)
                    && method.getParameterCount() == args.length) {
                KahluaTable result = (KahluaTable) method.invoke(null, args);
                Object data = result.rawget("data");
                System.out.println(global + Arrays.toString(args) + " -> " + (data instanceof String text && !text.isEmpty()
                        ? result.toString().replace(text, "<" + text.length() + " chars>") : result));
                return result;
            }
        }
        throw new IllegalArgumentException("no Lua global " + global + " with " + args.length + " arguments");
    }

    private static KahluaTable awaitReady() throws Exception {
        for (int attempt = 0; attempt < 500; attempt++) {
            KahluaTable status = call("WLLuaProfilerStatus");
            if (!"exporting".equals(status.rawget("state"))) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("export did not finish");
    }

    /** The game's Lua thread: a tick handler calls Lua and Java functions and resumes a coroutine. */
    private static void runLua() {
        LuaClosure onTick = closure("onTick", 10, 11, 12);
        LuaClosure updateZombies = closure("updateZombies", 20, 21);
        LuaClosure pathfind = closure("", 30);
        JavaFunction getPlayer = new JavaFunction() {
            @Override
            public String toString() {
                return "getPlayer";
            }
        };
        while (true) {
            // One pass keeps the thread it began with, even when a Lua reset replaces it meanwhile.
            KahluaThread thread = LuaManager.thread;
            Coroutine main = thread.currentCoroutine;
            LuaCallFrame tick = main.pushCallFrame(onTick, null);
            for (int pc = 1; pc <= 3; pc++) {
                tick.pc = pc;
                main.pushCallFrame(updateZombies, null).pc = pc % 2 + 1;
                busy(2);
                main.popCallFrame();
            }
            Coroutine worker = new Coroutine(main);
            thread.currentCoroutine = worker;
            worker.pushCallFrame(pathfind, null).pc = 1;
            worker.pushCallFrame(null, getPlayer);
            busy(1);
            worker.popCallFrame();
            worker.popCallFrame();
            thread.currentCoroutine = main;
            main.popCallFrame();
        }
    }

    private static LuaClosure closure(String name, int... lines) {
        Prototype prototype = new Prototype();
        prototype.name = name;
        prototype.filename = SOURCE;
        prototype.lines = lines;
        return new LuaClosure(prototype);
    }

    private static void busy(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        while (System.nanoTime() < end) {
            Thread.onSpinWait();
        }
    }
}
