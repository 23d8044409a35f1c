/*
 * Orders the chat lists. The ChatGPT group goes first when the selected thread id starts with
 * gpt:, and recentFirst sorts a copy of the rows newest first, reading timestamps in seconds as
 * milliseconds.
 */
package ru.jalneza.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.ToDoubleFunction;

/** Ordering policy for Codex and ChatGPT chat lists. */
final class ChatOrderPolicy {
    private ChatOrderPolicy() { }

    static boolean chatgptFirst(String selectedThreadId) {
        return selectedThreadId != null && selectedThreadId.startsWith("gpt:");
    }

    /** Connector timestamps may be seconds; comparable rows are milliseconds. */
    static double comparableTime(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0) return 0;
        // Values below 1e11 are treated as seconds, so 1700000000 becomes 1700000000000, while
        // millisecond values pass unchanged. NaN, infinite and non-positive values become 0 and
        // sort last.
        return value < 100_000_000_000d ? value * 1000d : value;
    }

    static <T> ArrayList<T> recentFirst(Collection<T> rows, ToDoubleFunction<T> reader) {
        ArrayList<T> ordered = new ArrayList<>(rows);
        ordered.sort((first, second) -> Double.compare(
                comparableTime(reader.applyAsDouble(second)),
                comparableTime(reader.applyAsDouble(first))));
        return ordered;
    }
}
