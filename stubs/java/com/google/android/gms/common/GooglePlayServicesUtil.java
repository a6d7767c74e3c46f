/*
 * Stand-in for Google Play services' availability check: on this device stand-in Play services
 * are present.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored; the real check can report missing, outdated or disabled
        // services.
        return ConnectionResult.SUCCESS;
    }
}
