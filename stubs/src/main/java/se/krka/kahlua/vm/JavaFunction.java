// Stand-in for the game's Lua runtime (Kahlua, not rebuilt here): a Java function that Lua calls.
package se.krka.kahlua.vm;

public interface JavaFunction {
}
