// Stand-in for the game's Lua runtime (Kahlua, not rebuilt here): a Lua table; a null value removes the key.
package se.krka.kahlua.vm;

import java.util.LinkedHashMap;
import java.util.Map;

public class KahluaTable {
    private final Map<Object, Object> entries = new LinkedHashMap<>();

    public void rawset(Object key, Object value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public Object rawget(Object key) {
        return entries.get(key);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
