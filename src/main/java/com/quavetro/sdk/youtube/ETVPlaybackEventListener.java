/*
 * Keeps a saved playback offset for one adapter slot in step with its YouTube player, and passes
 * play and pause events on to the client. On pause, it copies the player's current time into the
 * slot's video info. On play, it seeks forward to that saved time if the player is behind it, then
 * reports the play. Both handlers read the player and video info from the adapter by position, so
 * they do nothing useful until the player has been stored there. Stop, buffering and seek events
 * are only logged in debug mode.
 */
package com.quavetro.sdk.youtube;

import android.util.Log;

import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;
import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

public class ETVPlaybackEventListener implements YouTubePlayer.PlaybackEventListener {
    private static final String TAG = "ETVPlaybackEventListener";
    /**
     * The adapter is weak so the listener does not keep it alive; once it is gone, callbacks skip
     * all work, including the client notifications.
     */
    private final WeakReference<ETVChannelAdapter> mChannelAdapter;
    private final int mPosition;

    public ETVPlaybackEventListener(ETVChannelAdapter channelAdapter, int position) {
        mChannelAdapter = new WeakReference<>(channelAdapter);
        mPosition = position;
    }

    @Override
    public void onPlaying() {
        if (ETVClient.getInstance().getDebugMode()) Log.d(TAG, "onPlaying: p=" + mPosition);
        final ETVChannelAdapter channelAdapter = mChannelAdapter.get();
        if (channelAdapter != null) {
            final YouTubePlayer youTubePlayer = channelAdapter.getYouTubePlayerAt(mPosition);
            final ETVVideoInfo videoInfo = channelAdapter.getVideoInfoAt(mPosition);
            // Seeks only forward: a saved 42000 ms with the player at 1500 ms seeks to 42000,
            // while a player already at 50000 ms is left where it is.
            if (youTubePlayer != null && videoInfo != null && videoInfo.getCurrentPosition() > youTubePlayer.getCurrentTimeMillis()) {
                if (ETVClient.getInstance().getDebugMode()) Log.v(TAG, "onPlaying: p=" + mPosition + " seeking to=" + videoInfo.getCurrentPosition());
                youTubePlayer.seekToMillis(videoInfo.getCurrentPosition());
            }
            ETVClient.getInstance().played();
        }
    }

    @Override
    public void onPaused() {
        if (ETVClient.getInstance().getDebugMode()) Log.v(TAG, "onPaused: p=" + mPosition);
        final ETVChannelAdapter channelAdapter = mChannelAdapter.get();
        if (channelAdapter != null) {
            final YouTubePlayer youTubePlayer = channelAdapter.getYouTubePlayerAt(mPosition);
            final ETVVideoInfo videoInfo = channelAdapter.getVideoInfoAt(mPosition);
            if (youTubePlayer != null && videoInfo != null) {
                if (ETVClient.getInstance().getDebugMode()) Log.v(TAG, "onPaused: p=" + mPosition + " cp=" + youTubePlayer.getCurrentTimeMillis());
                // Saving the stop point lets onPlaying here, or onLoaded in the state listener,
                // resume from it later.
                videoInfo.setCurrentPosition(youTubePlayer.getCurrentTimeMillis());
            }
            ETVClient.getInstance().paused();
        }
    }

    @Override
    public void onStopped() {
        if (ETVClient.getInstance().getDebugMode()) Log.d(TAG, "onStopped: p=" + mPosition);
    }

    @Override
    public void onBuffering(boolean isBuffering) {
        if (ETVClient.getInstance().getDebugMode()) Log.d(TAG, "onBuffering: p=" + mPosition + " buffering=" + isBuffering);
    }

    @Override
    public void onSeekTo(int newPositionMillis) {
        if (ETVClient.getInstance().getDebugMode()) Log.d(TAG, "onSeekTo: p=" + mPosition + " ms=" + newPositionMillis);
    }
}
