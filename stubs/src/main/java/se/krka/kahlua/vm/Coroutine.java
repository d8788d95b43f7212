// Stand-in for the game's Lua runtime (Kahlua, not rebuilt here): a call-frame stack that its caller
// pushes and pops, as the interpreter would. Growing the stack replaces the array.
package se.krka.kahlua.vm;

import java.util.Arrays;

public class Coroutine {
    private final Coroutine parent;
    private LuaCallFrame[] callFrameStack = new LuaCallFrame[4];
    private int callFrameTop;

    /** parent: the coroutine that resumed this one, or null. */
    public Coroutine(Coroutine parent) {
        this.parent = parent;
    }

    public LuaCallFrame[] getCallframeStack() {
        return callFrameStack;
    }

    public int getCallframeTop() {
        return callFrameTop;
    }

    public Coroutine getParent() {
        return parent;
    }

    /** Pushes a frame that runs either closure or javaFunction. */
    public LuaCallFrame pushCallFrame(LuaClosure closure, JavaFunction javaFunction) {
        if (callFrameTop == callFrameStack.length) {
            callFrameStack = Arrays.copyOf(callFrameStack, callFrameTop * 2);
        }
        LuaCallFrame frame = new LuaCallFrame();
        frame.closure = closure;
        frame.javaFunction = javaFunction;
        callFrameStack[callFrameTop] = frame;
        callFrameTop++;
        return frame;
    }

    public void popCallFrame() {
        callFrameTop--;
        callFrameStack[callFrameTop] = null;
    }
}
