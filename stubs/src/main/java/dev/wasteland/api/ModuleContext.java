// Stand-in for the module loader's API (not rebuilt here): what the loader hands a module's boot hook.
package dev.wasteland.api;

public record ModuleContext(Side side, ModuleLogger logger) {
}
