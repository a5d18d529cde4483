/*
 * Wraps android.util.Log with a global level filter and an optional in-memory copy of logged
 * lines. Every v, d, i, w and e call checks LEVEL first. If LOG_TO_FILE is set, it then appends a
 * timestamped, prefixed copy to a shared list before it forwards the message to the platform
 * logger. getLines and clear read and reset that list under its own lock. The toString helpers
 * format nulls, ILoggable objects, calendars, lists and arrays for log messages.
 */
package com.evtevia.utils;

import com.evtevia.utils.utils.ArrayUtils;
import com.evtevia.utils.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Log {
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int INFO = android.util.Log.INFO;
    public static final int WARN = android.util.Log.WARN;
    public static final int ERROR = android.util.Log.ERROR;
    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * Lowest priority that gets logged; the Android constants rise from VERBOSE to ASSERT, so the
     * default WARN passes only w and e calls. Public and mutable, so callers can change it at
     * runtime.
     */
    public static int LEVEL = WARN;
    /**
     * When true, each logged message is also kept in the in-memory list that getLines returns.
     */
    public static boolean LOG_TO_FILE = false;

    /**
     * Shared by toString(Calendar), which synchronizes on it because SimpleDateFormat keeps
     * mutable state while formatting.
     */
    private static final SimpleDateFormat CALENDAR_FORMATTER =
            new SimpleDateFormat("yyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    public static int v(String tag, String msg) {
        // Stays 0 when LEVEL filters the call out; otherwise it holds the platform logger's return
        // value.
        int res = 0;
        if (LEVEL <= VERBOSE) {
            if (LOG_TO_FILE) {
                saveLine(VERBOSE, tag, msg);
            }

            res = android.util.Log.v(tag, msg);
        }

        return res;
    }

    public static int v(String tag, String msg, Throwable tr) {
        int res = 0;

        if (LEVEL <= VERBOSE) {
            if (LOG_TO_FILE) {
                // The Throwable variants store the message followed by the stack trace, which
                // saveLine then splits into one entry per line.
                saveLine(VERBOSE, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
            }

            res = android.util.Log.v(tag, msg, tr);
        }

        return res;
    }

    public static int d(String tag, String msg) {
        int res = 0;

        if (LEVEL <= DEBUG) {
            if (LOG_TO_FILE) {
                saveLine(DEBUG, tag, msg);
            }

            res = android.util.Log.d(tag, msg);
        }

        return res;
    }

    public static int d(String tag, String msg, Throwable tr) {
        int res = 0;

        if (LEVEL <= DEBUG) {
            if (LOG_TO_FILE) {
                saveLine(DEBUG, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
            }

            res = android.util.Log.d(tag, msg, tr);
        }

        return res;
    }

    public static int i(String tag, String msg) {
        int res = 0;

        if (LEVEL <= INFO) {
            if (LOG_TO_FILE) {
                saveLine(INFO, tag, msg);
            }

            res = android.util.Log.i(tag, msg);
        }

        return res;
    }

    public static int i(String tag, String msg, Throwable tr) {
        int res = 0;

        if (LEVEL <= INFO) {
            if (LOG_TO_FILE) {
                saveLine(INFO, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
            }

            res = android.util.Log.i(tag, msg, tr);
        }

        return res;
    }

    public static int w(String tag, String msg) {
        int res = 0;

        if (LEVEL <= WARN) {
            if (LOG_TO_FILE) {
                saveLine(WARN, tag, msg);
            }

            res = android.util.Log.w(tag, msg);
        }

        return res;
    }

    public static int w(String tag, String msg, Throwable tr) {
        int res = 0;

        if (LEVEL <= WARN) {
            if (LOG_TO_FILE) {
                saveLine(WARN, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
            }

            res = android.util.Log.w(tag, msg, tr);
        }

        return res;
    }

    public static int e(String tag, String msg) {
        int res = 0;

        if (LEVEL <= ERROR) {
            if (LOG_TO_FILE) {
                saveLine(ERROR, tag, msg);
            }

            res = android.util.Log.e(tag, msg);
        }

        return res;
    }

    public static int e(String tag, String msg, Throwable tr) {
        int res = 0;

        if (LEVEL <= ERROR) {
            if (LOG_TO_FILE) {
                saveLine(ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
            }

            res = android.util.Log.e(tag, msg, tr);
        }

        return res;
    }

    /**
     * Shared buffer of saved lines; every read and write synchronizes on the list itself.
     */
    private static final ArrayList<String> mLines = new ArrayList<>();

    public static List<String> getLines() {
        synchronized (mLines) {
            // Reads the list while holding its lock, so no saveLine append runs during the read.
            return ArrayUtils.copy(mLines);
        }
    }

    public static void clear() {
        synchronized (mLines) {
            mLines.clear();
        }
    }

    private static char priorityChar(int priority) {
        // Any priority outside the six known constants yields '?'.
        char priorityChar = '?';

        switch (priority) {
            case VERBOSE:
                priorityChar = 'V';
                break;
            case DEBUG:
                priorityChar = 'D';
                break;
            case INFO:
                priorityChar = 'I';
                break;
            case WARN:
                priorityChar = 'W';
                break;
            case ERROR:
                priorityChar = 'E';
                break;
            case ASSERT:
                priorityChar = 'A';
                break;
        }

        return priorityChar;
    }

    private static void saveLine(int priority, String tag, String msg) {
        // A new formatter on each call means none is shared across logging threads; this pattern
        // omits the year.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());

        final String time = sdf.format(new GregorianCalendar().getTimeInMillis());

        final char priorityChar = priorityChar(priority);

        // With WARN and tag Net, the header is the time followed by " W/Net: ".
        final String header = time + ' ' + priorityChar + '/' + tag + ':' + ' ';

        // Each message line becomes its own entry with the same header, so a three-line message
        // adds three entries.
        final String[] lines = msg.split("\n");

        // All lines of one message are added under one lock hold, so they stay adjacent when
        // several threads log at once.
        synchronized (mLines) {
            for (final String line : lines) {
                final String text = header + line;
                mLines.add(text);
            }
        }
    }

    public static String toString(final Object object) {
        return object != null ? object.toString() : "null";
    }

    /**
     * Chosen at compile time for arguments typed as ILoggable; a value typed as Object goes to the
     * Object overload instead.
     */
    public static String toString(final ILoggable loggable) {
        return loggable != null ? loggable.toLog() : "null";
    }

    public static String toString(final Calendar calendar) {
        // Locking the shared formatter runs format calls one at a time.
        synchronized (CALENDAR_FORMATTER) {
            return CALENDAR_FORMATTER.format(calendar.getTime());
        }
    }

    public static <T> String toString(final List<T> list, boolean multiline) {
        // Brackets are padded with a space, or with newlines when multiline is true. The separator
        // is a comma plus that same space or newline, and "  " is passed to join only for
        // multiline output. A null list gives "null".
        return list != null ? "[" + (multiline ? "\n" : " ")
                + StringUtils.join(
                        list,
                        "," + (multiline ? "\n" : " "),
                        multiline ? "  " : "")
                + (multiline ? "\n" : " ") + "]" : "null";
    }

    public static <T> String toString(final T[] array, boolean multiline) {
        return array != null ? "[" + (multiline ? "\n" : " ")
                + StringUtils.join(
                        array,
                        "," + (multiline ? "\n" : " "),
                        multiline ? "  " : "")
                + (multiline ? "\n" : " ") + "]" : "null";
    }
}
