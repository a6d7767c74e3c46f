/*
 * Stand-in for the YuMe video ad SDK (not served by any registry): ad events reported to the app.
 */
package com.yume.android.sdk;

public enum YuMeAdEvent {
    AD_READY,
    AD_PLAYING,
    AD_COMPLETED,
    AD_STOPPED,
    AD_ERROR
}
