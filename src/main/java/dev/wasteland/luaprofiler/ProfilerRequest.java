package dev.wasteland.luaprofiler;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The checked arguments of a start. Omitted Lua arguments arrive as null and take the defaults.
 */
record ProfilerRequest(int intervalMs, String sessionName, int timeoutMs) {
    static final int DEFAULT_INTERVAL_MS = 10;
    static final int MAX_INTERVAL_MS = 1000;
    static final int DEFAULT_TIMEOUT_MS = 60_000;
    static final int MAX_TIMEOUT_MS = 3_600_000;
    static final int MAX_SESSION_NAME_LENGTH = 64;
    /**
     * For example, 2026-12-16T14:38:42Z gives "session-20261216T143842Z".
     */
    private static final DateTimeFormatter DEFAULT_NAME_TIME = DateTimeFormatter
            .ofPattern("'session-'yyyyMMdd'T'HHmmss'Z'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    static ProfilerRequest parse(Object interval, Object name, Object timeout, Instant now)
            throws ValidationException {
        int intervalMs = bounded(interval, DEFAULT_INTERVAL_MS, MAX_INTERVAL_MS,
                "invalid-interval", "intervalMs");
        String sessionName;
        if (name == null) {
            sessionName = DEFAULT_NAME_TIME.format(now);
        } else {
            sessionName = name instanceof String text ? text.trim() : "";
            if (sessionName.isEmpty() || sessionName.length() > MAX_SESSION_NAME_LENGTH) {
                throw new ValidationException("invalid-session-name",
                        "sessionName must be a string of 1 to " + MAX_SESSION_NAME_LENGTH + " characters");
            }
        }
        int timeoutMs = bounded(timeout, DEFAULT_TIMEOUT_MS, MAX_TIMEOUT_MS,
                "invalid-timeout", "timeoutMs");
        return new ProfilerRequest(intervalMs, sessionName, timeoutMs);
    }

    /**
     * Letters, digits, '.', '_' and '-' stay; every other run becomes one '-'. For example,
     * "../boss fight/2" gives "..-boss-fight-2", which names no directory.
     */
    static String slug(String sessionName) {
        String slug = sessionName.replaceAll("[^A-Za-z0-9._-]+", "-");
        return slug.isEmpty() ? "-" : slug;
    }

    private static int bounded(Object value, int defaultValue, int maximum, String code, String argument)
            throws ValidationException {
        if (value == null) {
            return defaultValue;
        }
        Long number = ProfileReader.wholeNumber(value);
        if (number == null || number < 1L || number > maximum) {
            throw new ValidationException(code,
                    argument + " must be a whole number from 1 to " + maximum);
        }
        return number.intValue();
    }

    static final class ValidationException extends Exception {
        private final String code;

        ValidationException(String code, String message) {
            super(message);
            this.code = code;
        }

        String code() {
            return code;
        }
    }
}
