/*
 * Converts between compact durations like 1h30m and milliseconds for display. parseDuration reads
 * a string of number-unit parts into a Duration and rejects anything it cannot fully consume.
 * formatMillis breaks milliseconds back into day, hour, minute and second parts joined by spaces.
 */
package me.torlatix.util;

import java.time.Duration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeUtil {
    private static final Pattern PART_PATTERN = Pattern.compile("(\\d+)([smhd])", Pattern.CASE_INSENSITIVE);

    private TimeUtil() {
    }

    public static Optional<Duration> parseDuration(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }

        // Example: " 1H30m " becomes "1h30m", which is matched as 1h then 30m for 3600 + 1800 =
        // 5400 seconds.
        String normalized = input.trim().toLowerCase();
        Matcher matcher = PART_PATTERN.matcher(normalized);
        long seconds = 0L;
        int cursor = 0;

        // Parts must follow each other directly; any gap or stray text makes the input invalid.
        while (matcher.find()) {
            if (matcher.start() != cursor) {
                return Optional.empty();
            }

            long amount = Long.parseLong(matcher.group(1));
            // addExact throws ArithmeticException if the running total passes the long range.
            seconds = Math.addExact(seconds, switch (matcher.group(2)) {
                case "s" -> amount;
                case "m" -> amount * 60L;
                case "h" -> amount * 3600L;
                case "d" -> amount * 86400L;
                default -> 0L;
            });
            cursor = matcher.end();
        }

        // Trailing text leaves cursor short of the end, and input such as 0s totals zero; both
        // return empty.
        if (cursor != normalized.length() || seconds <= 0L) {
            return Optional.empty();
        }

        return Optional.of(Duration.ofSeconds(seconds));
    }

    /**
     * Example: 90061000 ms is 90061 s, printed as 1d 1h 1m 1s. 3600000 prints 1h with the zero
     * seconds dropped, and anything under one second, including negatives, prints 0s.
     */
    public static String formatMillis(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;

        StringBuilder builder = new StringBuilder();
        append(builder, days, "d");
        append(builder, hours, "h");
        append(builder, minutes, "m");
        if (builder.isEmpty()) {
            builder.append(seconds).append("s");
        } else if (seconds > 0L) {
            append(builder, seconds, "s");
        }
        return builder.toString().trim();
    }

    private static void append(StringBuilder builder, long value, String suffix) {
        if (value <= 0L) {
            return;
        }
        if (!builder.isEmpty()) {
            builder.append(' ');
        }
        builder.append(value).append(suffix);
    }
}
