/*
 * Stand-in for the MobileAppTracker attribution SDK (not served by any registry): records the
 * install and the actions it is told to track instead of sending them.
 */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";
    private static final List<String> sTracked = new ArrayList<String>();

    /**
     * The advertiser id and key, which the real SDK uses to identify the advertiser, are ignored.
     */
    public MobileAppTracker(Context context, String advertiserId, String key) {
    }

    /** Every event is recorded here, duplicates included. */
    public void setAllowDuplicates(boolean allowDuplicates) {
    }

    /** The stand-in always logs what it records. */
    public void setDebugMode(boolean debugMode) {
    }

    public void trackInstall() {
        record("install");
    }

    public void trackAction(String eventName) {
        record(eventName);
    }

    private static synchronized void record(String event) {
        sTracked.add(event);
        Log.i(TAG, "track: " + event);
    }

    /** Every install and action tracked so far, oldest first. */
    public static synchronized List<String> getTracked() {
        return new ArrayList<String>(sTracked);
    }
}
