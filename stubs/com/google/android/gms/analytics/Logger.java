/*
 * Stand-in for the Google Analytics logger (Google Play services); it logs nothing.
 */
package com.google.android.gms.analytics;

public class Logger {
    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;
    }

    /**
     * The level is ignored here, while the real logger keeps it and filters its output by it.
     */
    public void setLogLevel(int level) {
    }
}
