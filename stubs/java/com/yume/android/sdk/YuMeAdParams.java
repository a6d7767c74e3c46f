/*
 * Stand-in for the YuMe video ad SDK (not served by any registry): the settings the app initializes it with.
 */
package com.yume.android.sdk;

public class YuMeAdParams {
    public String adServerUrl;
    public String domainId;
    public int storageSize;
    public YuMeStorageMode eStorageMode;
    public boolean bEnableAutoPrefetch;
    public boolean bEnableCaching;
    public boolean bEnableConsoleLogging;
    public boolean bRequireVastAds;
    public boolean bSupportMP4;
    public boolean bSupport3GPP;
    public boolean bSupportAutoNetworkDetect;
    public boolean bSupportHighBitRate;
    public boolean bEnableFileLogging;
}
