/*
 * Stand-in for the Urban Airship location manager: builds its broadcast action names.
 */
package com.urbanairship.location;

import com.urbanairship.UAirship;

public class UALocationManager {
    public static String getLocationIntentAction(String suffix) {
        return UAirship.getPackageName() + suffix;
    }
}
