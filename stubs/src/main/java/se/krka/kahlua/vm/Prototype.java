// Stand-in for the game's Lua runtime (Kahlua, not rebuilt here): a compiled Lua function.
package se.krka.kahlua.vm;

public class Prototype {
    public String name;
    public String filename;
    public String file;
    /** Source line of each instruction. */
    public int[] lines;
}
