// Stand-in for the game (not rebuilt here): the holder of the game's Lua thread.
package zombie.Lua;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;

public final class LuaManager {
    public static KahluaThread thread;
    public static final Platform platform = new Platform();

    private LuaManager() {}

    /** Sets up a fresh Lua thread, as the game does at start and on a Lua reset. */
    public static void init() {
        thread = new KahluaThread();
    }

    public static final class Platform {
        public KahluaTable newTable() {
            return new KahluaTable();
        }
    }
}
