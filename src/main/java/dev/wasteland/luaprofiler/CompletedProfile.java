/*
 * Describes a finished profile file as the reader snapshots it once an export has been written.
 */
package dev.wasteland.luaprofiler;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

record CompletedProfile(Path path, String filename, long size, FileTime lastModified, Object fileKey) {
}
