/*
 * Stand-in for the YuMe video ad SDK (not served by any registry): its error type.
 */
package com.yume.android.sdk;

public class YuMeException extends Exception {
    public YuMeException(String message) {
        super(message);
    }
}
