// Stand-in for the game (not rebuilt here): the user's documents folder, named by the system property
// wl.documents (default: ~/wasteland-documents), so runs and tests can point it anywhere.
package zombie.core;

import java.nio.file.Path;

public final class Core {
    private Core() {}

    public static String getMyDocumentFolder() {
        return System.getProperty("wl.documents",
                Path.of(System.getProperty("user.home"), "wasteland-documents").toString());
    }
}
