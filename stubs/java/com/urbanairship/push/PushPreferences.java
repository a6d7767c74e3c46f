/*
 * Stand-in for the Urban Airship push preferences: push stays disabled and no push id is assigned.
 */
package com.urbanairship.push;

public class PushPreferences {
    public boolean isPushEnabled() {
        return false;
    }

    public String getPushId() {
        return null;
    }
}
