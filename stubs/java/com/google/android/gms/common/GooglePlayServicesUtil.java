/*
 * Stand-in for Google Play services' availability check: answers the status that this device
 * stand-in reports (Play services present unless a test says otherwise).
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private static int sStatus = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return sStatus;
    }

    /** Sets what the device reports, for tests. */
    public static void setStatus(int status) {
        sStatus = status;
    }
}
