/*
 * Stand-in for the YuMe video ad SDK (not served by any registry): the app's event listener.
 */
package com.yume.android.sdk;

public interface YuMeAppInterface {
    void YuMeApp_EventListener(YuMeAdBlockType adBlockType, YuMeAdEvent adEvent, String eventInfo);
}
