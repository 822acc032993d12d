package me.fennoto.justlogs.util;

import java.util.Locale;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses and formats duration spans (e.g. {@code 1d3h30m}). */
public final class Durations {
    /**
     * Each number is capped at nine digits, so even 999999999 weeks (about 6.05e14 seconds) fits
     * in a long without overflow.
     */
    private static final Pattern WHOLE = Pattern.compile("(?:\\d{1,9}[smhdw])+");
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");
    /**
     * 10 × 365 × 86400 = 315360000. Leap days are not counted.
     */
    private static final long MAX_SECONDS = 315360000L; // 10 years

    private Durations() {
    }

    /**
     * Parses a duration into whole seconds.
     *
     * <p>Accepts a bare number of seconds ({@code 3600}) or a series of number-unit pairs
     * (weeks, days, hours, minutes, seconds), e.g. {@code 1d3h30m}. The result must be positive
     * and at most ten years.
     *
     * @param text span in seconds or unit string
     * @return the duration in seconds, or empty if malformed or out of range
     */
    public static OptionalLong parseSeconds(String text) {
        // Spaces are removed and case folded, so "1D 3H" parses the same as "1d3h".
        String s = text.strip().replace(" ", "").toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return OptionalLong.empty();
        }
        long total = 0;
        // A bare number is seconds, again at most nine digits.
        if (s.matches("\\d{1,9}")) {
            total = Long.parseLong(s);
        } else if (WHOLE.matcher(s).matches()) {
            Matcher m = PART.matcher(s);
            // Units may repeat and appear in any order: "30m1h" gives 5400, and "1h1h" gives 7200.
            while (m.find()) {
                total += Long.parseLong(m.group(1)) * unit(m.group(2).charAt(0));
                // Stopping once the cap is passed keeps total far below Long.MAX_VALUE, however
                // many parts follow.
                if (total > MAX_SECONDS) {
                    return OptionalLong.empty();
                }
            }
        } else {
            return OptionalLong.empty();
        }
        // Zero totals such as "0" or "0s0m" are rejected.
        return total <= 0 || total > MAX_SECONDS ? OptionalLong.empty() : OptionalLong.of(total);
    }

    private static long unit(char c) {
        return switch (c) {
            case 's' -> 1L;
            case 'm' -> 60L;
            case 'h' -> 3600L;
            case 'd' -> 86400L;
            // Only s, m, h, d and w reach here because WHOLE was matched first.
            default -> 604800L; // w
        };
    }

    /**
     * Formats a duration for display: the largest non-zero unit, followed by the next unit
     * when that one is non-zero too.
     *
     * @param seconds duration in seconds
     * @return a compact unit string, {@code 0s} when zero
     */
    public static String format(long seconds) {
        // Negative input is clamped and prints as "0s".
        long total = Math.max(0, seconds);
        if (total == 0) {
            return "0s";
        }
        // Days are the largest unit, so weeks are never shown. 93784 gives {1, 2, 3, 4}, which
        // prints as "1d 2h".
        long[] values = {total / 86400, total % 86400 / 3600, total % 3600 / 60, total % 60};
        String[] names = {"d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        int parts = 0;
        for (int i = 0; i < values.length && parts < 2; i++) {
            if (values[i] == 0 && parts == 0) {
                continue;
            }
            // A zero after the first shown unit ends the output. 86460 prints "1d", not "1d 1m".
            if (values[i] == 0) {
                break;
            }
            if (parts > 0) {
                out.append(' ');
            }
            out.append(values[i]).append(names[i]);
            parts++;
        }
        return out.toString();
    }
}
