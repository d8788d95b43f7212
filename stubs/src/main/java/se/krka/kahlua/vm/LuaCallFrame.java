// Stand-in for the game's Lua runtime (Kahlua, not rebuilt here): one call on a coroutine's stack.
package se.krka.kahlua.vm;

public class LuaCallFrame {
    public LuaClosure closure;
    public JavaFunction javaFunction;
    /** Index of the next instruction of closure's prototype. */
    public int pc;
}
