/*
 * Receives the result of asynchronous YouTube player initialization for one adapter slot. On
 * success, it makes the player fullscreen and attaches playback and state-change listeners bound
 * to the same adapter and position. It then stores the player in the adapter and asks the adapter
 * to prepare that slot. On failure, it acts only when the player service is missing: it turns the
 * YouTube player off client-wide and reports an error at the slot.
 */
package com.quavetro.sdk.youtube;

import android.util.Log;

import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVClient;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

public class ETVInitializationListener implements YouTubePlayer.OnInitializedListener {
    private static final String TAG = "ETVInitializationListener";
    /**
     * The adapter is held weakly so a pending callback does not keep it alive; each callback does
     * nothing once it has been collected.
     */
    private final WeakReference<ETVChannelAdapter> channelAdapterRef;
    private final int position;

    public ETVInitializationListener(ETVChannelAdapter channelAdapter, int position) {
        this.channelAdapterRef = new WeakReference<>(channelAdapter);
        this.position = position;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        if (ETVClient.getInstance().getDebugMode()) Log.d(TAG, "onInitializationSuccess: initialization success p=" + position);
        final ETVChannelAdapter channelAdapter = channelAdapterRef.get();
        if (channelAdapter != null) {
            youTubePlayer.setFullscreen(true);
            // Combined fullscreen control flag bits
            youTubePlayer.setFullscreenControlFlags(13);
            // Both listeners later look the player up through the adapter by position, so
            // setPlayerAt runs before prepareAt and the slot already holds this player when
            // preparation starts.
            youTubePlayer.setPlaybackEventListener(new ETVPlaybackEventListener(channelAdapter, position));
            youTubePlayer.setPlayerStateChangeListener(new ETVPlayerStateChangeListener(channelAdapter, position));
            channelAdapter.setPlayerAt(position, youTubePlayer);
            channelAdapter.prepareAt(position);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Log.e(TAG, "onInitializationFailure: p=" + position + " " + youTubeInitializationResult);
        final ETVChannelAdapter channelAdapter = channelAdapterRef.get();
        // Other failure results are only logged; only SERVICE_MISSING disables the YouTube player
        // in the client and marks the slot with an error.
        if (channelAdapter != null && youTubeInitializationResult.equals(YouTubeInitializationResult.SERVICE_MISSING)) {
            ETVClient.getInstance().setYouTubePlayerEnabled(false);
            channelAdapter.errorAt(position, true);
        }
    }

}
