/*
 * Shortens a Lua source path to start at media/lua/, prefixed with mods/ and the mod directory
 * when the path runs through a mods folder; other paths come back unchanged.
 */
package dev.wasteland.luaprofiler;

import java.util.Locale;

final class SourceNormalizer {
    private SourceNormalizer() {
    }

    static String normalize(String source) {
        // Null and blank input are returned as given.
        if (source == null || source.isBlank()) {
            return source;
        }

        String slashes = source.replace('\\', '/');
        // Matching uses a lowercased copy, but substrings come from slashes, so the original case
        // is kept.
        String lower = slashes.toLowerCase(Locale.ROOT);
        int media = segment(lower, "/media/lua/");
        int mods = segment(lower, "/mods/");
        // Each start points just past the leading slash, or is 0 when the path begins with the
        // segment; -1 means absent. Example: C:\Game\mods\Foo\media\lua\x.lua gives modsStart 8
        // and mediaStart 17, producing mods/Foo/media/lua/x.lua.
        int modsStart = (mods < 0 && lower.startsWith("mods/")) ? 0 : (mods >= 0 ? mods + 1 : -1);
        int mediaStart = (media < 0 && lower.startsWith("media/lua/")) ? 0 : (media >= 0 ? media + 1 : -1);

        if (modsStart >= 0 && mediaStart > modsStart) {
            String between = slashes.substring(modsStart + "mods/".length(), mediaStart);
            int slash = between.indexOf('/');
            String modDirectory = slash < 0 ? between : between.substring(0, slash);
            if (!modDirectory.isBlank()) {
                return "mods/" + modDirectory + "/" + slashes.substring(mediaStart);
            }
        }

        // Without a media/lua segment the original source is returned, backslashes included.
        return mediaStart >= 0 ? slashes.substring(mediaStart) : source;
    }

    private static int segment(String value, String segment) {
        return value.indexOf(segment);
    }
}
