/*
 * Stand-in for the YuMe video ad SDK (not served by any registry): ad slot types.
 */
package com.yume.android.sdk;

public enum YuMeAdBlockType {
    PREROLL
}
