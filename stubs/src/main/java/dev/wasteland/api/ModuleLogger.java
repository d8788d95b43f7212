// Stand-in for the module loader's API (not rebuilt here): prints one line a call to standard error.
package dev.wasteland.api;

import java.util.Locale;

public class ModuleLogger {

    public void info(String event, String format, Object... args) {
        print("INFO", event, format, args, null);
    }

    public void warn(String event, String format, Object... args) {
        print("WARN", event, format, args, null);
    }

    public void error(String event, Throwable throwable, String format, Object... args) {
        print("ERROR", event, format, args, throwable);
    }

    private static void print(String level, String event, String format, Object[] args, Throwable throwable) {
        System.err.println(level + " " + event + " " + String.format(Locale.ROOT, format, args)
                + (throwable == null ? "" : " " + throwable));
    }
}
