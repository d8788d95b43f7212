/*
 * Reads a Kahlua thread's Lua call stack into a flat list of profile frames, from the root
 * coroutine's bottom frame to the running coroutine's top frame. It walks from the current
 * coroutine up through its parents and records each frame array, top index and parent. It then
 * converts the frames and checks those recorded values again afterward. A mismatch, a null frame
 * or any runtime exception raises InconsistentStackException, so the caller drops the sample. Lua
 * frames carry a name, a normalized source and a line, while Java functions carry only a name
 * prefixed with [Java].
 */
package dev.wasteland.luaprofiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import se.krka.kahlua.vm.Coroutine;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;

final class KahluaStackReader implements StackSampler {

    /**
     * Matches text ending in '@' followed by hex digits, the shape of the default Object.toString,
     * which gives no useful function name.
     */
    private static final Pattern IDENTITY_STRING = Pattern.compile("^.*@[0-9a-fA-F]+$");
    /**
     * Matches a trailing '/0x' plus hex suffix of a JVM hidden class name such as a lambda's, so
     * only the bare class name is reported.
     */
    private static final Pattern HIDDEN_CLASS_SUFFIX = Pattern.compile("/0x[0-9a-fA-F]+$");

    @Override
    public List<ProfileFrame> read(KahluaThread thread) throws InconsistentStackException {
        try {
            Coroutine start = thread.currentCoroutine;
            if (start == null) {
                return List.of();
            }

            List<CoroutineSnapshot> chain = new ArrayList<>();
            // Each field is read once per coroutine, so the checks after conversion compare
            // against exactly these values.
            for (Coroutine cursor = start; cursor != null;) {
                LuaCallFrame[] frames = cursor.getCallframeStack();
                int top = cursor.getCallframeTop();
                Coroutine parent = cursor.getParent();
                // A top outside 0..length would index past the array, so it is treated as a torn
                // read.
                if (top < 0 || top > frames.length) {
                    throw new InconsistentStackException();
                }
                chain.add(new CoroutineSnapshot(cursor, frames, top, parent));
                cursor = parent;
            }
            // Reversed so the root coroutine's frames come first and the running coroutine's come
            // last.
            Collections.reverse(chain);

            List<ProfileFrame> result = new ArrayList<>();
            for (CoroutineSnapshot coroutine : chain) {
                for (int i = 0; i < coroutine.top(); i++) {
                    LuaCallFrame frame = coroutine.stack()[i];
                    if (frame == null) {
                        throw new InconsistentStackException();
                    }
                    LuaClosure closure = frame.closure;
                    JavaFunction javaFunction = frame.javaFunction;
                    int programCounter = frame.pc;
                    // Exactly one of closure and javaFunction must be set; a frame with both or
                    // neither is rejected as inconsistent.
                    if ((closure == null) == (javaFunction == null)) {
                        throw new InconsistentStackException();
                    }
                    ProfileFrame converted = closure != null
                            ? luaFrame(closure, programCounter)
                            : javaFrame(javaFunction);
                    // Reading the fields again after conversion catches a frame that was reused
                    // while it was being converted.
                    if (frame.closure != closure || frame.javaFunction != javaFunction) {
                        throw new InconsistentStackException();
                    }
                    result.add(converted);
                }
                if (coroutine.owner().getCallframeStack() != coroutine.stack()
                        || coroutine.owner().getCallframeTop() != coroutine.top()
                        || coroutine.owner().getParent() != coroutine.parent()) {
                    throw new InconsistentStackException();
                }
            }
            if (thread.currentCoroutine != start) {
                throw new InconsistentStackException();
            }
            return List.copyOf(result);
        } catch (InconsistentStackException error) {
            throw error;
        } catch (RuntimeException error) {
            // Any other runtime failure during the read, such as an index out of bounds, also
            // counts as an inconsistent stack.
            throw new InconsistentStackException(error);
        }
    }

    private static ProfileFrame luaFrame(LuaClosure closure, int programCounter)
            throws InconsistentStackException {
        Prototype prototype = closure.prototype;
        if (prototype == null) {
            throw new InconsistentStackException();
        }

        String frameName = prototype.name == null || prototype.name.isBlank()
                ? "<anonymous>" : prototype.name;
        String source = prototype.filename == null || prototype.filename.isBlank()
                ? prototype.file : prototype.filename;
        int[] lines = prototype.lines;
        // The pc is used as one past the executing instruction, so pc 5 reads lines[4]; an
        // out-of-range pc or a nonpositive line gives a null line.
        int index = programCounter - 1;
        int line = lines != null && index >= 0 && index < lines.length ? lines[index] : 0;
        return new ProfileFrame(frameName, SourceNormalizer.normalize(source), line > 0 ? line : null);
    }

    static ProfileFrame javaFrame(JavaFunction function) {
        String value = function.toString();
        // Falls back to the class name when toString is null, blank or only an identity string.
        if (value == null || value.isBlank() || IDENTITY_STRING.matcher(value).matches()) {
            value = HIDDEN_CLASS_SUFFIX.matcher(function.getClass().getName()).replaceFirst("");
        }
        return new ProfileFrame("[Java] " + value, null, null);
    }

    private record CoroutineSnapshot(Coroutine owner, LuaCallFrame[] stack, int top, Coroutine parent) {
    }

    static final class InconsistentStackException extends Exception {
        InconsistentStackException() {}

        InconsistentStackException(Throwable cause) {
            super(cause);
        }
    }
}
