/*
 * Serves a completed profile file back as bounded UTF-8 text chunks, confined to a root directory
 * taken from the supplier. snapshot resolves and checks a path and records its size, modification
 * time and file key. read takes such a snapshot as the expected state, snapshots again before and
 * after reading, and rejects the chunk if anything differs. Chunks start only on code-point
 * boundaries and stop before an incomplete trailing sequence, so passing each nextOffset back as
 * the next offset walks the whole file until eof.
 */
package dev.wasteland.luaprofiler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.function.Supplier;

final class ProfileReader {
    /**
     * Hard cap of 24576 bytes per chunk; a larger max_bytes is clamped to it.
     */
    static final int MAX_CHUNK_BYTES = 24 * 1024;

    private final Supplier<Path> rootSupplier;

    ProfileReader(Supplier<Path> rootSupplier) {
        this.rootSupplier = Objects.requireNonNull(rootSupplier, "rootSupplier");
    }

    /**
     * Resolves the root with toRealPath so it can be compared with the resolved target, and throws
     * IOException for every failed check; the returned record is what sameFile later compares
     * against.
     */
    CompletedProfile snapshot(Path completedPath) throws IOException {
        Path root = rootSupplier.get().toAbsolutePath().normalize().toRealPath();
        Path absolute = completedPath.toAbsolutePath().normalize();
        // Lexical check on the normalized path; startsWith compares whole name elements, so a
        // sibling such as root-other does not pass, and the root itself is refused.
        if (!absolute.startsWith(root) || absolute.equals(root)) {
            throw new IOException("completed profile escaped the profiler root");
        }

        // NOFOLLOW_LINKS makes a symbolic link fail here, even one pointing inside the root.
        if (!Files.isRegularFile(absolute, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("completed profile is not a regular file");
        }

        // Resolving again catches a parent directory that is itself a link leading out of the
        // root.
        Path target = absolute.toRealPath();
        if (!target.startsWith(root) || target.equals(root)) {
            throw new IOException("completed profile escaped the profiler root");
        }

        // These attributes form the identity compared by sameFile; fileKey may be null on file
        // systems without one, which Objects.equals accepts.
        BasicFileAttributes attributes = Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile()) {
            throw new IOException("completed profile is not a regular file");
        }
        return new CompletedProfile(
                target,
                target.getFileName().toString(),
                attributes.size(),
                attributes.lastModifiedTime(),
                attributes.fileKey()
        );
    }

    /**
     * Every failure becomes an error result instead of an exception, with IOException mapped to
     * profile-unavailable. Example: a 100-byte file read at offset 90 with max_bytes 50 reads 10
     * bytes and, if they decode, returns nextOffset 100 with eof true.
     */
    ProfileChunkResult read(CompletedProfile expected, Object rawOffset, Object rawMaximum) {
        Long offset = wholeNumber(rawOffset);
        Long maximum = wholeNumber(rawMaximum);
        if (offset == null || offset < 0L) {
            return ProfileChunkResult.error("invalid-offset", "offset must be a non-negative whole number");
        }
        if (maximum == null || maximum <= 0L) {
            return ProfileChunkResult.error("invalid-max-bytes", "max_bytes must be a positive whole number");
        }

        // Clamping before the int cast keeps a huge maximum from overflowing; 100000 becomes
        // 24576.
        int limit = (int) Math.min(maximum, MAX_CHUNK_BYTES);
        try {
            // A file replaced or modified since the export snapshot is reported as changed rather
            // than read.
            CompletedProfile current = snapshot(expected.path());
            if (!sameFile(expected, current)) {
                return ProfileChunkResult.error("profile-changed", "the completed profile changed after export");
            }
            if (offset > expected.size()) {
                return ProfileChunkResult.error("invalid-offset", "offset exceeds the completed profile size");
            }
            // Reading exactly at the end is a valid empty final chunk, answered without opening
            // the file.
            if (offset == expected.size()) {
                return success(expected, offset, offset, "", true);
            }
            // Rejects offsets inside a multi-byte sequence, so a chunk never begins with a stray
            // continuation byte.
            if (!isCodePointBoundary(expected.path(), offset)) {
                return ProfileChunkResult.error("invalid-offset", "offset is not on a UTF-8 boundary");
            }

            int wanted = (int) Math.min(limit, expected.size() - offset);
            ByteBuffer buffer = ByteBuffer.allocate(wanted);
            try (FileChannel channel = FileChannel.open(expected.path(), StandardOpenOption.READ)) {
                channel.position(offset);
                // One read may return fewer bytes than asked, so this loops until the buffer is
                // full or the channel reports end of file.
                while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
                    // Intentional bounded positional read.
                }
            }

            // A second check after the read catches changes made while the bytes were being
            // copied.
            if (!sameFile(expected, snapshot(expected.path()))) {
                return ProfileChunkResult.error("profile-changed", "the completed profile changed during the read");
            }

            // position is the count actually read, which can be below the backing array length.
            int length = buffer.position();
            byte[] bytes = buffer.array();
            // Only at the physical end is a truncated final sequence an error; elsewhere decode
            // may trim it and leave it for the next chunk.
            boolean physicalEof = offset + length == expected.size();
            Decoded decoded = decode(bytes, length, physicalEof);
            if (decoded == null) {
                return ProfileChunkResult.error(
                        "invalid-utf8",
                        "the completed profile is not valid UTF-8"
                );
            }
            // Zero decoded bytes mid-file means the first code point did not fit, e.g. max_bytes 1
            // at the start of a 3-byte character decodes to an empty prefix.
            if (decoded.length() == 0 && !physicalEof) {
                return ProfileChunkResult.error("max-bytes-too-small", "max_bytes cannot contain the next UTF-8 code point");
            }

            // nextOffset counts only decoded bytes, so trimmed bytes are read again by the next
            // call.
            long nextOffset = offset + decoded.length();
            return success(expected, offset, nextOffset, decoded.text(), nextOffset == expected.size());
        } catch (IOException error) {
            return ProfileChunkResult.error("profile-unavailable", error.getMessage());
        }
    }

    private static ProfileChunkResult success(
            CompletedProfile profile,
            long offset,
            long nextOffset,
            String data,
            boolean eof
    ) {
        return new ProfileChunkResult(
                true,
                null,
                null,
                profile.filename(),
                profile.size(),
                offset,
                nextOffset,
                data,
                eof
        );
    }

    /**
     * The file counts as unchanged only if path, size, modification time and file key all match.
     */
    private static boolean sameFile(CompletedProfile expected, CompletedProfile current) {
        return expected.path().equals(current.path())
                && expected.size() == current.size()
                && expected.lastModified().equals(current.lastModified())
                && Objects.equals(expected.fileKey(), current.fileKey());
    }

    /**
     * UTF-8 continuation bytes have the form 10xxxxxx, so a masked value of 0x80 means the offset
     * falls inside a character; offset 0 is always a boundary.
     */
    private static boolean isCodePointBoundary(Path path, long offset) throws IOException {
        if (offset == 0L) {
            return true;
        }
        ByteBuffer one = ByteBuffer.allocate(1);
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            channel.position(offset);
            // No byte at the offset means end of file, which counts as a boundary.
            if (channel.read(one) != 1) {
                return true;
            }
        }
        int value = one.array()[0] & 0xff;
        return (value & 0xc0) != 0x80;
    }

    /**
     * Accepts any Number whose double value is finite and integral, e.g. 12.0 gives 12, while
     * 12.5, NaN, a String or null give null.
     */
    static Long wholeNumber(Object value) {
        if (!(value instanceof Number number)) {
            return null;
        }
        double converted = number.doubleValue();
        if (!Double.isFinite(converted) || converted != Math.rint(converted)) {
            return null;
        }
        // Long.MAX_VALUE as a double rounds up to 2^63, so that value passes here and the cast
        // saturates it to Long.MAX_VALUE.
        if (converted < Long.MIN_VALUE || converted > Long.MAX_VALUE) {
            return null;
        }
        return (long) converted;
    }

    /**
     * A UTF-8 character is at most four bytes, so an incomplete tail is at most three; up to three
     * bytes are trimmed and the first candidate that decodes wins, or null if none does. Example:
     * 10 bytes ending in two bytes of a 3-byte character fail at trims 0 and 1 and decode at trim
     * 2, giving length 8.
     */
    private static Decoded decode(byte[] bytes, int length, boolean physicalEof) {
        // At the physical end nothing may be trimmed, so an incomplete final character invalidates
        // the chunk.
        int maximumTrim = physicalEof ? 0 : Math.min(3, length);
        for (int trim = 0; trim <= maximumTrim; trim++) {
            int candidateLength = length - trim;
            try {
                // REPORT makes bad input throw instead of becoming U+FFFD, which is what drives
                // the trimming.
                CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                String value = decoder.decode(ByteBuffer.wrap(bytes, 0, candidateLength)).toString();
                return new Decoded(candidateLength, value);
            } catch (CharacterCodingException ignored) {
                // Try the next shorter candidate. Only the final code point may be incomplete.
            }
        }
        return null;
    }

    /**
     * length is the number of bytes consumed, not the number of characters in text.
     */
    private record Decoded(int length, String text) {
    }
}
