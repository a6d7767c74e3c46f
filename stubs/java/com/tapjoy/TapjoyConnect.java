/*
 * Stand-in for the Tapjoy SDK (not served by any registry): records the connect request instead of
 * contacting Tapjoy.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
    private static String sConnectedAppId;

    /** The stand-in always logs its connect request. */
    public static void enableLogging(boolean enable) {
    }

    public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
        sConnectedAppId = appId;
        Log.i("TapjoyConnect", "requestTapjoyConnect: " + appId);
    }

    /** The app id of the last connect request, or null. */
    public static synchronized String getConnectedAppId() {
        return sConnectedAppId;
    }
}
