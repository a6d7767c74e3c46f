/*
 * Stand-in for the Facebook SDK's app-events logger: records each app activation instead of
 * reporting it to Facebook.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> sActivations = new ArrayList<String>();

    public static synchronized void activateApp(Context context, String applicationId) {
        sActivations.add(applicationId);
        Log.i("AppEventsLogger", "activateApp: " + applicationId);
    }

    /** The application ids activated so far. */
    public static synchronized List<String> getActivations() {
        return new ArrayList<String>(sActivations);
    }
}
