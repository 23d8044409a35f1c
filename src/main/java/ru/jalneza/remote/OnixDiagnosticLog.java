/*
 * Keeps a rolling journal of diagnostic events in private SharedPreferences, one line per event
 * with a millisecond timestamp and three sanitized fields joined by " | ". add appends and trims
 * the text to at most 30,000 characters at a line boundary; read returns the raw text and count
 * its line total. All three are synchronized on the class, so add's read-modify-write cannot
 * interleave with another add in this process.
 */
package ru.jalneza.remote;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class OnixDiagnosticLog {
    private static final String STORE = "onix_diagnostic_journal_v1";
    private static final String KEY = "entries";
    private static final int MAX_CHARS = 30_000;

    private OnixDiagnosticLog() {
    }

    static synchronized void add(Context context, String event, String subject, String detail) {
        if (context == null) return;
        String stamp = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS",
                Locale.US
        ).format(new Date());
        String line = stamp + " | "
                + safe(event) + " | "
                + safe(subject) + " | "
                + safe(detail);
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String current = preferences.getString(KEY, "");
        String next = current + line + "\n";
        if (next.length() > MAX_CHARS) {
            // Search for the first newline at or after length minus MAX_CHARS and keep only what
            // follows it; for length 30,050 the search starts at 50, and a newline at 80 keeps the
            // text from 81.
            int cut = next.indexOf('\n', next.length() - MAX_CHARS);
            next = next.substring(Math.max(0, cut + 1));
        }
        preferences.edit().putString(KEY, next).apply();
    }

    private static String safe(String value) {
        if (value == null) return "-";
        // Values with "://", an at sign or over 110 characters are replaced whole; the rest have
        // line breaks turned into spaces and any character outside the allowed set turned into
        // "?", so a tab in "a\tb" gives "a?b".
        if (value.contains("://") || value.contains("@") || value.length() > 110) {
            return "[redacted]";
        }
        return value
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replaceAll("[^a-zA-Z0-9А-Яа-яЁё _.:=+!/()%-]", "?")
                .trim();
    }

    static synchronized String read(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .getString(KEY, "");
    }

    /**
     * Counts lines by splitting on the newline that add() puts after each entry; an empty journal
     * counts 0.
     */
    static synchronized int count(Context context) {
        String journal = read(context);
        // split drops trailing empty strings, so the final newline adds nothing: "a\nb\n" gives 2.
        return journal.isEmpty() ? 0 : journal.split("\n").length;
    }
}
