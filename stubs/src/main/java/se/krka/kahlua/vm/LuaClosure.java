// Stand-in for the game's Lua runtime (Kahlua, not rebuilt here): a Lua function value.
package se.krka.kahlua.vm;

public class LuaClosure {
    public Prototype prototype;

    public LuaClosure(Prototype prototype) {
        this.prototype = prototype;
    }
}
