package dev.wasteland.luaprofiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfileReaderTest {
    /** 'a' is 1 byte, 'é' 2, '€' 3 and the emoji 4. */
    private static final String TEXT = "aé€😀".repeat(5);

    @TempDir
    Path root;

    private final ProfileReader reader = new ProfileReader(() -> root);

    @Test
    void chunksNeverSplitACodePoint() throws Exception {
        CompletedProfile profile = reader.snapshot(Files.writeString(root.resolve("p.json"), TEXT));
        StringBuilder joined = new StringBuilder();
        ProfileChunkResult chunk;
        long offset = 0;
        do {
            chunk = reader.read(profile, (double) offset, 5.0);
            joined.append(chunk.data());
            offset = chunk.nextOffset();
        } while (!chunk.eof());
        assertEquals(TEXT, joined.toString());
    }

    @Test
    void badOffsetsAndSizesAreRefused() throws Exception {
        CompletedProfile profile = reader.snapshot(Files.writeString(root.resolve("p.json"), TEXT));
        assertEquals("invalid-offset", reader.read(profile, 2.0, 10.0).code());
        assertEquals("invalid-offset", reader.read(profile, (double) profile.size() + 1, 10.0).code());
        assertEquals("invalid-offset", reader.read(profile, -1.0, 10.0).code());
        assertEquals("invalid-offset", reader.read(profile, 1.5, 10.0).code());
        assertEquals("invalid-max-bytes", reader.read(profile, 0.0, 0.0).code());
        assertEquals("max-bytes-too-small", reader.read(profile, 3.0, 2.0).code());
    }

    @Test
    void malformedBytesBeforeTheEndAreInvalidUtf8() throws Exception {
        Path file = Files.write(root.resolve("bad.json"), new byte[] {'a', 'b', (byte) 0xff, 'c', 'd', 'e', 'f'});
        assertEquals("invalid-utf8", reader.read(reader.snapshot(file), 2.0, 4.0).code());
    }

    @Test
    void changedFilesAndSymlinksAreRefused() throws Exception {
        Path file = Files.writeString(root.resolve("p.json"), TEXT);
        CompletedProfile profile = reader.snapshot(file);
        Files.writeString(file, "more", StandardOpenOption.APPEND);
        assertEquals("profile-changed", reader.read(profile, 0.0, 10.0).code());

        Path link = Files.createSymbolicLink(root.resolve("link.json"), file);
        assertThrows(IOException.class, () -> reader.snapshot(link));
    }
}
