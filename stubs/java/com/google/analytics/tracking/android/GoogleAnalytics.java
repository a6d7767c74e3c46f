/*
 * Stand-in for the Google Analytics v3 SDK (not served by any registry): hands out trackers that
 * keep the hits they are sent instead of posting them to Google.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /** Trackers are only looked up by their ids here, so a default changes nothing. */
    public void setDefaultTracker(Tracker tracker) {
    }

    /** Hits are only kept here, never sent, so a dry run changes nothing. */
    public void setDryRun(boolean dryRun) {
    }
}
