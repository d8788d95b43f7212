/*
 * Reads the current Lua call stack of a Kahlua thread as a list of frames and may throw any
 * exception.
 */
package dev.wasteland.luaprofiler;

import java.util.List;

import se.krka.kahlua.vm.KahluaThread;

@FunctionalInterface
interface StackSampler {
    List<ProfileFrame> read(KahluaThread thread) throws Exception;
}
