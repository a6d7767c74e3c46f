/*
 * Stand-in for the YouTube Android Player API's support fragment. The YouTube service is not
 * rebuilt: the fragment shows a plain black view and hands out a player that keeps a clock for the
 * loaded video (every video lasts videoDurationMillis), plays, pauses, seeks, ends and reports all
 * of it to the listeners set on it, on the main thread.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private static volatile boolean sServiceAvailable = true;
    private static volatile int sVideoDurationMillis = 60000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** Whether the device has the YouTube service, for tests. */
    public static void setServiceAvailable(boolean available) {
        sServiceAvailable = available;
    }

    /** How long every video of the stand-in lasts, for tests. */
    public static void setVideoDurationMillis(int durationMillis) {
        sVideoDurationMillis = durationMillis;
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sServiceAvailable) {
                    listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new Player(), false);
                } else {
                    listener.onInitializationFailure(YouTubePlayerSupportFragment.this, YouTubeInitializationResult.SERVICE_MISSING);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    /**
     * Never calls onBuffering, onStopped, onAdStarted or onError, which the real player reports
     * while buffering, on stopping, for ads and on failures.
     */
    private final class Player implements YouTubePlayer, Runnable {
        private PlaybackEventListener mPlaybackListener;
        private PlayerStateChangeListener mStateListener;
        private String mVideoId;
        private boolean mPlaying;
        private boolean mReleased;
        private int mPosition;
        private long mPlayingSince;

        /**
         * Unlike the real player, whose loadVideo starts playback once the video has loaded, this
         * one stops after onLoaded; nothing plays until play() is called.
         */
        @Override
        public void loadVideo(final String videoId) {
            if (mReleased) {
                return;
            }
            stopClock();
            mVideoId = null;
            mPosition = 0;
            if (mStateListener != null) {
                mStateListener.onLoading();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mReleased) {
                        return;
                    }
                    mVideoId = videoId;
                    if (mStateListener != null) {
                        mStateListener.onLoaded(videoId);
                    }
                }
            });
        }

        @Override
        public void play() {
            if (mReleased || mVideoId == null || mPlaying) {
                return;
            }
            mPlaying = true;
            mPlayingSince = SystemClock.uptimeMillis();
            mHandler.postDelayed(this, Math.max(getDurationMillis() - mPosition, 0));
            if (mStateListener != null && mPosition == 0) {
                mStateListener.onVideoStarted();
            }
            if (mPlaybackListener != null) {
                mPlaybackListener.onPlaying();
            }
        }

        @Override
        public void pause() {
            if (mPlaying) {
                stopClock();
                if (mPlaybackListener != null) {
                    mPlaybackListener.onPaused();
                }
            }
        }

        /** The end of the video. */
        @Override
        public void run() {
            stopClock();
            mPosition = getDurationMillis();
            if (mStateListener != null) {
                mStateListener.onVideoEnded();
            }
        }

        private void stopClock() {
            if (mPlaying) {
                mPosition = getCurrentTimeMillis();
                mPlaying = false;
                mHandler.removeCallbacks(this);
            }
        }

        @Override
        public boolean isPlaying() {
            return mPlaying;
        }

        @Override
        public void seekToMillis(int milliseconds) {
            if (mReleased || mVideoId == null) {
                return;
            }
            boolean wasPlaying = mPlaying;
            stopClock();
            mPosition = Math.max(0, Math.min(milliseconds, getDurationMillis()));
            if (mPlaybackListener != null) {
                mPlaybackListener.onSeekTo(mPosition);
            }
            if (wasPlaying) {
                mPlaying = true;
                mPlayingSince = SystemClock.uptimeMillis();
                mHandler.postDelayed(this, getDurationMillis() - mPosition);
            }
        }

        @Override
        public int getCurrentTimeMillis() {
            if (!mPlaying) {
                return mPosition;
            }
            return (int) Math.min(getDurationMillis(), mPosition + SystemClock.uptimeMillis() - mPlayingSince);
        }

        @Override
        public int getDurationMillis() {
            return mVideoId == null ? 0 : sVideoDurationMillis;
        }

        @Override
        public void release() {
            stopClock();
            mReleased = true;
        }

        /**
         * The real player switches into or out of fullscreen here; this stub keeps no fullscreen
         * state and changes nothing.
         */
        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        /**
         * The flags are dropped; the real player uses them to decide how it handles fullscreen,
         * such as orientation.
         */
        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mStateListener = listener;
        }
    }
}
