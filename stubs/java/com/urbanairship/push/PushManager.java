/*
 * Stand-in for the Urban Airship push manager: keeps the device tags; push is off and no APID is
 * assigned, since there is no push service.
 */
package com.urbanairship.push;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private static PushManager sShared;

    private final PushPreferences mPreferences = new PushPreferences();
    private final Set<String> mTags = new HashSet<String>();

    public static synchronized void init() {
        if (sShared == null) {
            sShared = new PushManager();
        }
    }

    /** The manager, or null before UAirship.takeOff. */
    public static synchronized PushManager shared() {
        return sShared;
    }

    public String getAPID() {
        return mPreferences.getPushId();
    }

    public PushPreferences getPreferences() {
        return mPreferences;
    }

    public synchronized void setTags(Set<String> tags) {
        mTags.clear();
        mTags.addAll(tags);
    }

    public synchronized Set<String> getTags() {
        return new HashSet<String>(mTags);
    }
}
