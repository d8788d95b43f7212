// Stand-in for the module loader's API (not rebuilt here): the side the game runs as.
package dev.wasteland.api;

import java.util.Locale;

public enum Side {
    CLIENT, SERVER;

    /** The side's lower-case name, such as "client". */
    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
