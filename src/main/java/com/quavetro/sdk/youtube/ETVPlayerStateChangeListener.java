/*
 * Reacts to load and end events of a YouTube player for one adapter slot. When the loaded video id
 * matches the slot's external id, it records the duration and resumes from any saved offset. It
 * then starts the slot through the adapter whether or not the id matched. When a video ends, it
 * resets the saved offset to zero and asks the client to advance. Loading, ad, video-start and
 * error events are ignored.
 */
package com.quavetro.sdk.youtube;

import android.util.Log;

import com.quavetro.sdk.ETVChannelAdapter;
import com.quavetro.sdk.ETVClient;
import com.quavetro.sdk.ETVVideoInfo;
import com.google.android.youtube.player.YouTubePlayer;

import java.lang.ref.WeakReference;

public class ETVPlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {
    private static final String TAG = "ETVPlayerStateChangeListener";
    /**
     * The adapter is weak so this listener does not keep it alive; every handler checks it for
     * null first.
     */
    private final WeakReference<ETVChannelAdapter> mChannelAdapter;
    private final int mPosition;

    public ETVPlayerStateChangeListener(ETVChannelAdapter channelAdapter, int position) {
        mChannelAdapter = new WeakReference<>(channelAdapter);
        mPosition = position;
    }

    @Override
    public void onLoading() {
        // Do nothing.
    }

    @Override
    public void onLoaded(String videoId) {
        final ETVChannelAdapter channelAdapter = mChannelAdapter.get();
        if (channelAdapter != null) {
            final YouTubePlayer youTubePlayer = channelAdapter.getYouTubePlayerAt(mPosition);
            final ETVVideoInfo videoInfo = channelAdapter.getVideoInfoAt(mPosition);
            // Duration and resume are applied only when the ids match; getExternalId is
            // dereferenced here, so it must not be null.
            if (youTubePlayer != null && videoInfo != null && videoInfo.getExternalId().equals(videoId)) {
                videoInfo.setDuration(youTubePlayer.getDurationMillis());
                // An offset of 0 means play from the start, so no seek is issued.
                if (videoInfo.getCurrentPosition() > 0) {
                    youTubePlayer.seekToMillis(videoInfo.getCurrentPosition());
                }
            }
            channelAdapter.startAt(mPosition);
            if (ETVClient.getInstance().getDebugMode()) Log.d(TAG, "onLoaded: p=" + mPosition + " id=" + videoId);
        }
    }

    @Override
    public void onAdStarted() {
        // Do nothing.
    }

    @Override
    public void onVideoStarted() {
        // Do nothing.
    }

    @Override
    public void onVideoEnded() {
        final ETVChannelAdapter channelAdapter = mChannelAdapter.get();
        if (channelAdapter != null) {
            final YouTubePlayer youTubePlayer = channelAdapter.getYouTubePlayerAt(mPosition);
            final ETVVideoInfo videoInfo = channelAdapter.getVideoInfoAt(mPosition);
            if (youTubePlayer != null && videoInfo != null) {
                // Resetting to 0 makes a later replay of this slot start from the beginning
                // instead of seeking to the end.
                videoInfo.setCurrentPosition(0);
            }
            ETVClient.getInstance().requestAdvance();
        }
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // Do nothing.
    }
}
