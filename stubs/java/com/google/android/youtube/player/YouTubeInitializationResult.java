/*
 * Stand-in for the YouTube Android Player API's initialization results.
 */
package com.google.android.youtube.player;

/**
 * Fewer values than the real enum, which also has DEVELOPER_KEY_INVALID and an
 * isUserRecoverableError method.
 */
public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    NETWORK_ERROR,
    INTERNAL_ERROR
}
