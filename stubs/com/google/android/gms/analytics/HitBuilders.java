/*
 * Stand-in for the Google Analytics hit builders (Google Play services): they build the
 * parameters of a hit for the stand-in Tracker, which sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder(String category, String action) {
            mHit.put("&t", "event");
            mHit.put("&ec", category);
            mHit.put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            mHit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return mHit;
        }
    }
}
