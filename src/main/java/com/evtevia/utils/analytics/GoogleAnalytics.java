/*
 * Sends screen views and events to Google Analytics through a single Tracker made in the
 * constructor, which must run first because every other method uses it. Each sendView overload
 * resolves its name, logs it, stores it as the tracker's screen name and sends an app-view hit.
 * Each sendEvent overload resolves whichever of category, action and label arrive as string
 * resource ids, logs them and sends an event hit. The overloads differ only in which parts are
 * resource ids, which take format arguments, and whether a label and value are given.
 */
package com.evtevia.utils.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.evtevia.utils.Log;

public class GoogleAnalytics {

    private static final String TAG = GoogleAnalytics.class.getName();

    /**
     * These fields are protected, so subclasses can reach the same context and tracker.
     */
    protected Context mContext;
    protected Tracker mTracker;

    /**
     * config is an XML resource id from which the library builds the tracker's settings.
     */
    public GoogleAnalytics(Context context, int config, boolean debug) {
        mContext = context;

        com.google.android.gms.analytics.GoogleAnalytics analytics =
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
        // Dry run and log level are set on the process-wide instance returned by getInstance, so
        // they affect every tracker it makes, not just this one; in dry run, hits are built but
        // not sent.
        if (debug) {
            analytics.setDryRun(true);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        } else {
            analytics.getLogger().setLogLevel(Logger.LogLevel.WARNING);
        }
        mTracker = analytics.newTracker(config);
        // Advertising id collection is switched on for every hit this tracker sends.
        mTracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Stores the tracking id as the &tid parameter on the tracker, so it applies to every hit sent
     * afterwards instead of the id from the config resource.
     */
    public void setTrackingId(String id) {
        mTracker.set("&tid", id);
    }

    public void sendView(int resourceId) {
        String name = mContext.getString(resourceId);
        Log.d(TAG, "sendView(): name: \"" + name + "\"");
        // The screen name stays set on the tracker, so later hits from it, events included, carry
        // this name until the next sendView.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void sendView(String name) {
        Log.d(TAG, "sendView(): name: \"" + name + "\"");
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The resource string is a format pattern that getString fills, so a string "Item %1$s" with
     * argument 42 gives the screen name "Item 42".
     */
    public void sendView(int resourceId, Object... arguments) {
        String name = mContext.getString(resourceId, arguments);
        Log.d(TAG, "sendView(): name: \"" + name + "\"");
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Category and action come from resource ids, while the label is sent empty and the value as
     * 0.
     */
    public void sendEvent(int categoryResourceId,
                          int actionResourceId) {
        String category = mContext.getString(categoryResourceId);
        String action = mContext.getString(actionResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\"" +
                " action: \"" + action + "\"");
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setLabel("")
                .setValue(0)
                .build());
    }

    public void sendEvent(int categoryResourceId,
                          int actionResourceId,
                          int labelResourceId) {
        String category = mContext.getString(categoryResourceId);
        String action = mContext.getString(actionResourceId);
        String label = mContext.getString(labelResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\"" +
                        " action: \"" + action + "\"" +
                        " label: \"" + label
        );
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setLabel(label)
                .setValue(0)
                .build());
    }

    /**
     * Only the label resource is formatted with params; the category and action resources are read
     * as plain strings.
     */
    public void sendEvent(int categoryResourceId,
                          int actionResourceId,
                          int labelResourceId,
                          Object... params) {
        String category = mContext.getString(categoryResourceId);
        String action = mContext.getString(actionResourceId);
        String label = mContext.getString(labelResourceId, params);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\"" +
                        " action: \"" + action + "\"" +
                        " label: \"" + label + "\""
        );
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setLabel(label)
                .setValue(0)
                .build());
    }

    public void sendEvent(int categoryResourceId,
                          String action,
                          String label) {
        String category = mContext.getString(categoryResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\"" +
                " action: \"" + action + "\"" +
                " label: \"" + label + "\"");
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setLabel(label)
                .setValue(0)
                .build());
    }

    /**
     * Unlike the other overloads, this hit gets no label at all rather than an empty one; the
     * value is still 0.
     */
    public void sendEvent(int categoryResourceId,
                          String action) {
        String category = mContext.getString(categoryResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\"" +
                " action: \"" + action + "\"");
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setValue(0)
                .build());
    }

    public void sendEvent(int categoryResourceId,
                          int actionResourceId,
                          String label) {
        String category = mContext.getString(categoryResourceId);
        String action = mContext.getString(actionResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\"" +
                        " action: \"" + action + "\"" +
                        " label: \"" + label + "\""
        );
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setLabel(label)
                .setValue(0)
                .build());
    }

    /**
     * The caller supplies the event value here, but unlike the last overload it is left out of the
     * log line.
     */
    public void sendEvent(int categoryResourceId,
                          int actionResourceId,
                          String label,
                          long value) {
        String category = mContext.getString(categoryResourceId);
        String action = mContext.getString(actionResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\"" +
                " action: \"" + action + "\"" +
                " label: \"" + label + "\"");
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    public void sendEvent(String category,
                          int actionResourceId,
                          String label,
                          long value) {
        String action = mContext.getString(actionResourceId);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\"" +
                " action: \"" + action + "\"" +
                " label: \"" + label + "\"");
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Here the action resource, not the label, is the format pattern filled with params, and the
     * category arrives as a plain string.
     */
    public void sendEvent(String category,
                          int actionResourceId,
                          String label,
                          long value,
                          Object... params) {
        String action = mContext.getString(actionResourceId, params);
        Log.d(TAG, "sendEvent(): category: \"" + category + "\", " +
                "action: \"" + action + "\", " +
                "label: \"" + label + "\", " +
                "value: " + value);
        mTracker.send(new HitBuilders.EventBuilder(category, action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
