/*
 * Writes captured profiles as speedscope JSON files under a root directory from the supplier.
 * intendedPath builds a name from the UTC start time, side and session slug and takes the first
 * unused suffix. write serializes into a temporary file in the same root, then publishes it by
 * hard-linking it to the intended name or a later free one, so the target never appears half
 * written. Each candidate is checked to stay inside the root, and the temporary file is deleted
 * unless publishing succeeded.
 */
package dev.wasteland.luaprofiler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

final class SpeedscopeWriter implements ProfileWriter {
    static final String SCHEMA = "https://www.speedscope.app/file-format-schema.json";
    /**
     * Fixed-width UTC timestamp with millisecond precision; the literal Z marks UTC.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter
            .ofPattern("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    private final Supplier<Path> rootSupplier;

    SpeedscopeWriter(Supplier<Path> rootSupplier) {
        this.rootSupplier = Objects.requireNonNull(rootSupplier, "rootSupplier");
    }

    @Override
    public Path intendedPath(String side, String sessionName, Instant startedUtc) throws IOException {
        Path root = root();
        // A side x and slug y give <stamp>_x_y.speedscope.json, or -2, -3 and so on before the
        // extension when that name exists.
        String base = FILE_TIME.format(startedUtc) + "_" + side + "_" + ProfilerRequest.slug(sessionName);
        return available(root, base, 1);
    }

    @Override
    public Path write(CapturedProfile profile) throws IOException {
        Path root = root();
        // Created inside the root itself so the later hard link stays on one file system.
        Path temporary = Files.createTempFile(root, ".lua-profiler-", ".tmp");
        boolean moved = false;
        try {
            // No CREATE option is needed because createTempFile already made the file.
            try (BufferedWriter output = Files.newBufferedWriter(
                    temporary,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            )) {
                writeJson(profile, output);
            }

            // The intended name was only free when chosen, and another file may hold it now, hence
            // the retry loop.
            Path candidate = profile.intendedPath();
            int collision = 1;
            while (true) {
                requireInside(root, candidate);
                try {
                    // createLink throws FileAlreadyExistsException instead of overwriting, which
                    // makes claiming the name atomic.
                    publishCompleteFile(temporary, candidate);
                    moved = true;
                    return candidate.toAbsolutePath().normalize();
                } catch (FileAlreadyExistsException ignored) {
                    collision++;
                    // baseName keeps any -N already in the intended name, so an intended name
                    // ending in -2 that collides moves on to -2-2, then -2-3.
                    candidate = available(root, baseName(profile.intendedPath()), collision);
                }
            }
        } finally {
            // Runs on failure too, so a failed write or publish removes its temporary file.
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Returns the absolute normalized root, creating it and any parents if absent.
     */
    private Path root() throws IOException {
        Path root = rootSupplier.get().toAbsolutePath().normalize();
        Files.createDirectories(root);
        if (!Files.isDirectory(root)) {
            throw new IOException("Profiler output root is not a directory: " + root);
        }
        return root;
    }

    /**
     * Tries names from startingSuffix upward, where suffix 1 means no number; the existence check
     * is only a hint, backed up by the link retry in write.
     */
    private static Path available(Path root, String base, int startingSuffix) {
        int suffix = startingSuffix;
        while (true) {
            String filename = base + (suffix == 1 ? "" : "-" + suffix) + ".speedscope.json";
            Path candidate = root.resolve(filename).toAbsolutePath().normalize();
            requireInside(root, candidate);
            if (!Files.exists(candidate)) {
                return candidate;
            }
            suffix++;
        }
    }

    private static String baseName(Path intended) {
        String filename = intended.getFileName().toString();
        String suffix = ".speedscope.json";
        return filename.endsWith(suffix) ? filename.substring(0, filename.length() - suffix.length()) : filename;
    }

    /**
     * Lexical check only; the candidate should already be absolute and normalized, as available
     * produces it.
     */
    private static void requireInside(Path root, Path candidate) {
        Path absoluteRoot = root.toAbsolutePath().normalize();
        if (!candidate.startsWith(absoluteRoot) || candidate.equals(root)) {
            throw new IllegalArgumentException("Profiler output escaped its root: " + candidate);
        }
    }

    /**
     * The hard link gives the finished content its public name in one step; a failure to remove
     * the temporary name afterwards still counts as published.
     */
    private static void publishCompleteFile(Path source, Path target) throws IOException {
        Files.createLink(target, source);
        try {
            Files.deleteIfExists(source);
        } catch (IOException ignored) {
            // The published link already exists; a leftover temporary file is tolerated.
        }
    }

    /**
     * The first pass gives each distinct frame an index in first-seen order and sums weights for
     * endValue. The second pass writes the JSON by hand, one samples entry and one weight per
     * sample in the same order, so the two arrays stay aligned.
     */
    private static void writeJson(CapturedProfile profile, BufferedWriter output) throws IOException {
        Map<ProfileFrame, Integer> frameIndexes = new LinkedHashMap<>();
        List<int[]> stacks = new ArrayList<>();
        long totalNanos = 0L;

        for (WeightedSample sample : profile.samples()) {
            int[] stack = new int[sample.frames().size()];
            for (int index = 0; index < sample.frames().size(); index++) {
                ProfileFrame frame = sample.frames().get(index);
                // Frames are equal when name, file and line match; the map size before insertion
                // becomes the new index, so indexes run 0, 1, 2 and so on.
                stack[index] = frameIndexes.computeIfAbsent(frame, ignored -> frameIndexes.size());
            }
            stacks.add(stack);
            // Saturates instead of wrapping, so a huge total never turns negative.
            totalNanos = saturatedAdd(totalNanos, sample.weightNanos());
        }

        String profileName = profileName(profile);
        output.write("{\n");
        output.write("  \"$schema\" : ");
        string(output, SCHEMA);
        output.write(",\n");
        output.write("  \"shared\" : {\n");
        output.write("    \"frames\" : [");
        boolean first = true;
        // LinkedHashMap iteration follows insertion order, which matches the indexes stored in the
        // stacks.
        for (ProfileFrame frame : frameIndexes.keySet()) {
            if (!first) {
                output.write(',');
            }
            output.write("\n      { \"name\" : ");
            string(output, frame.name());
            if (frame.file() != null) {
                output.write(", \"file\" : ");
                string(output, frame.file());
            }
            if (frame.line() != null) {
                output.write(", \"line\" : " + frame.line());
            }
            output.write(" }");
            first = false;
        }
        if (!frameIndexes.isEmpty()) {
            output.write('\n');
        }
        output.write("    ]\n");
        output.write("  },\n");
        output.write("  \"profiles\" : [ {\n");
        output.write("    \"type\" : \"sampled\",\n");
        output.write("    \"name\" : ");
        string(output, profileName);
        output.write(",\n");
        output.write("    \"unit\" : \"milliseconds\",\n");
        output.write("    \"startValue\" : 0,\n");
        // endValue is the summed weight, e.g. samples of 1,500,000 and 2,500,000 ns give 4.0.
        output.write("    \"endValue\" : " + milliseconds(totalNanos) + ",\n");
        output.write("    \"samples\" : [");
        for (int index = 0; index < stacks.size(); index++) {
            if (index > 0) {
                output.write(',');
            }
            output.write("\n      [");
            int[] stack = stacks.get(index);
            for (int frame = 0; frame < stack.length; frame++) {
                if (frame > 0) {
                    output.write(", ");
                }
                output.write(Integer.toString(stack[frame]));
            }
            output.write(']');
        }
        if (!stacks.isEmpty()) {
            output.write('\n');
        }
        output.write("    ],\n");
        output.write("    \"weights\" : [");
        for (int index = 0; index < profile.samples().size(); index++) {
            if (index > 0) {
                output.write(", ");
            }
            output.write(milliseconds(profile.samples().get(index).weightNanos()));
        }
        output.write("]\n");
        output.write("  } ],\n");
        output.write("  \"name\" : ");
        string(output, profileName);
        output.write(",\n");
        output.write("  \"activeProfileIndex\" : 0,\n");
        output.write("  \"exporter\" : ");
        string(output, "wl-lua-profiler@" + profile.moduleVersion());
        output.write('\n');
        output.write("}\n");
    }

    /**
     * One-line summary of session settings and counters, used as both the profile name and the
     * top-level name.
     */
    private static String profileName(CapturedProfile profile) {
        return "Lua Profiler "
                + profile.side()
                + " session=" + profile.request().sessionName()
                + " intervalMs=" + profile.request().intervalMs()
                + " elapsedMs=" + milliseconds(profile.elapsedNanos())
                + " reason=" + profile.stopReason()
                + " samples=" + profile.sampleCount()
                + " gaps=" + profile.gapCount()
                + " discardedReads=" + profile.discardedReads();
    }

    /**
     * Double.toString may use exponent form, e.g. 1 ns gives 1.0E-6, which is still a valid JSON
     * number.
     */
    private static String milliseconds(long nanoseconds) {
        return Double.toString(nanoseconds / 1_000_000.0);
    }

    /**
     * Guards only positive overflow; WeightedSample rejects weights that are not positive.
     */
    private static long saturatedAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    private static void string(BufferedWriter output, String value) throws IOException {
        output.write('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> output.write("\\\"");
                case '\\' -> output.write("\\\\");
                case '\b' -> output.write("\\b");
                case '\f' -> output.write("\\f");
                case '\n' -> output.write("\\n");
                case '\r' -> output.write("\\r");
                case '\t' -> output.write("\\t");
                default -> {
                    if (character < 0x20) {
                        output.write(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        output.write(character);
                    }
                }
            }
        }
        output.write('"');
    }
}
