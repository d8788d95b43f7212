package dev.wasteland.luaprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

class KahluaStackReaderTest {
    private final KahluaStackReader reader = new KahluaStackReader();

    @Test
    void readsOutermostCoroutineFirstWithLinesAndNames() throws Exception {
        KahluaThread thread = new KahluaThread();
        Coroutine outer = thread.currentCoroutine;
        outer.pushCallFrame(closure("update", "C:\\Game\\media\\lua\\a.lua", null, 5, 6, 7), null).pc = 2;
        outer.pushCallFrame(closure(" ", null, "media/lua/b.lua", 9), null).pc = 2;
        Coroutine inner = new Coroutine(outer);
        inner.pushCallFrame(closure("noLines", "c.lua", null), null).pc = 1;
        inner.pushCallFrame(closure("start", "c.lua", null, 4), null).pc = 0;
        JavaFunction unnamed = new JavaFunction() { };
        inner.pushCallFrame(null, unnamed);
        // A frame above top is not part of the stack.
        inner.getCallframeStack()[inner.getCallframeTop()] = new LuaCallFrame();
        thread.currentCoroutine = inner;

        assertEquals(List.of(
                new ProfileFrame("update", "media/lua/a.lua", 6),
                new ProfileFrame("<anonymous>", "media/lua/b.lua", null),
                new ProfileFrame("noLines", "c.lua", null),
                new ProfileFrame("start", "c.lua", null),
                new ProfileFrame("[Java] " + unnamed.getClass().getName(), null, null)),
                reader.read(thread));
    }

    @Test
    void tornStacksAreRefusedAndCountedAsDiscarded(@TempDir Path documents) {
        LuaClosure closure = closure("f", "f.lua", null, 1);
        JavaFunction function = new JavaFunction() { };
        Coroutine nullFrame = stack(null, function);
        nullFrame.getCallframeStack()[0] = null;
        List<Coroutine> torn = List.of(stack(closure, function), stack(null, null), nullFrame, tooHigh());
        for (Coroutine coroutine : torn) {
            KahluaThread thread = new KahluaThread();
            thread.currentCoroutine = coroutine;
            assertThrows(KahluaStackReader.InconsistentStackException.class, () -> reader.read(thread));
        }

        LuaProfilerServiceTest.ManualTicks ticks = new LuaProfilerServiceTest.ManualTicks();
        LuaProfilerService service = LuaProfilerServiceTest.service(thread -> {
            throw new KahluaStackReader.InconsistentStackException();
        }, ticks, System::nanoTime, 100, documents);
        service.start(null, "torn", null);
        ticks.tick.run();
        ProfilerResult status = service.status();
        assertEquals("recording", status.state());
        assertEquals(1, status.discardedReads());
        assertEquals(0, status.sampleCount());
    }

    private static Coroutine stack(LuaClosure closure, JavaFunction function) {
        Coroutine coroutine = new Coroutine(null);
        coroutine.pushCallFrame(closure, function);
        return coroutine;
    }

    private static Coroutine tooHigh() {
        return new Coroutine(null) {
            @Override
            public int getCallframeTop() {
                return getCallframeStack().length + 1;
            }
        };
    }

    private static LuaClosure closure(String name, String filename, String file, int... lines) {
        Prototype prototype = new Prototype();
        prototype.name = name;
        prototype.filename = filename;
        prototype.file = file;
        prototype.lines = lines.length == 0 ? null : lines;
        return new LuaClosure(prototype);
    }
}
