/*
 * Stand-in for the YuMe video ad SDK (not served by any registry): where ads are cached.
 */
package com.yume.android.sdk;

public enum YuMeStorageMode {
    INTERNAL_STORAGE,
    EXTERNAL_STORAGE
}
