/*
 * Stand-in for the Urban Airship push SDK (not served by any registry): takes off for the
 * application and gives its package name; push itself is not rebuilt.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static String sPackageName;

    public static synchronized void takeOff(Application application) {
        // No airshipconfig.properties options are loaded, unlike the real takeOff.
        sPackageName = application.getPackageName();
        PushManager.init();
    }

    public static String getPackageName() {
        return sPackageName;
    }
}
