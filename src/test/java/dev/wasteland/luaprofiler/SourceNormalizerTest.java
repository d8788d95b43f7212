package dev.wasteland.luaprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SourceNormalizerTest {
    @Test
    void keepsTheModDirectoryAndCutsToMediaLua() {
        assertEquals("mods/Foo/media/lua/client/a.lua",
                SourceNormalizer.normalize("C:\\Game\\mods\\Foo\\media\\lua\\client\\a.lua"));
        assertEquals("mods/Foo/media/lua/a.lua", SourceNormalizer.normalize("MODS/Foo/Sub/media/lua/a.lua"));
        assertEquals("Media/Lua/shared/b.lua", SourceNormalizer.normalize("D:\\Game\\Media\\Lua\\shared\\b.lua"));
        assertEquals("media/lua/mods/Foo/c.lua", SourceNormalizer.normalize("/game/media/lua/mods/Foo/c.lua"));
        assertNull(SourceNormalizer.normalize(null));
        assertEquals("  ", SourceNormalizer.normalize("  "));
        assertEquals("C:\\other\\d.lua", SourceNormalizer.normalize("C:\\other\\d.lua"));
    }
}
