// Stand-in for the game's Lua runtime (Kahlua, not rebuilt here): plain data, no interpreter.
package se.krka.kahlua.vm;

public class KahluaThread {
    /** The coroutine that runs now; the game's Lua thread changes it on resume and yield. */
    public Coroutine currentCoroutine = new Coroutine(null);
}
