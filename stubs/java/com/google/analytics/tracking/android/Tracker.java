/*
 * Stand-in for the Google Analytics v3 tracker: keeps and logs every hit it is sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GATracker";

    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * The real tracker also merges in fields stored with its set method; only &tid is added here.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", mTrackingId);
        mHits.add(hit);
        Log.i(TAG, "send: " + hit);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
