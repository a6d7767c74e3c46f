/*
 * Shows one video of a channel pager. It owns a player, attaches it to a SurfaceView once the
 * surface exists, and shows a thumbnail while video is not playing. Playback is asynchronous:
 * initMediaPlayer prepares the stream, and onPrepared either seeks back to a saved position (the
 * decision then finishes in onSeekComplete) or decides right away. Both paths start playback only
 * when the client reports this as the current, unpaused video with no ad and a live surface.
 * Pausing stores the position in the video info, so a new player resumes from there; completion
 * releases the player and advances the pager.
 */
package com.quavetro.sdk;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.quavetro.sdk.tasks.ETVDownloadImageTask;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IConstants;

/**
 * <code>ETVVideoFragment</code> contains an {@link android.media.MediaPlayer} and a SurfaceView. It's managed by the {@link ETVChannelPager}.
 */
public class ETVVideoFragment extends Fragment {
    private static final String TAG = "ETVVideoFragment";

    /**
     * How long, in milliseconds, the badge bar stays shown before its auto-hide timer calls
     * hideBugs.
     */
    private static final int BUG_DURATION = 6000;
    /**
     * Start offset in milliseconds added to the pop-out animation when hideBugs is asked to delay,
     * as it is after a click on the badge bar.
     */
    private static final int BUG_POP_OUT_DELAY = 300;
    private static final int DEFAULT_VIDEO_INDEX = 0;
    /**
     * Upper bound for mRetryCount. The error listener rebuilds the player at most this many times
     * for I/O failures.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Bundle keys written by newInstance. onCreateView reads VIDEO_INDEX to pick the video from
     * the pager's adapter.
     */
    public static final String CHANNEL_INDEX = "channelIndex";
    public static final String VIDEO_INDEX = "videoIndex";

    /**
     * Null whenever no player exists. initMediaPlayer builds a player only when this is null, so
     * each release path must set it back to null for playback to restart.
     */
    private ETVMediaPlayer mMediaPlayer;
    private final WeakReference<ETVVideoFragment> mSelf = new WeakReference<>(this);
    private IAdContext fwAdContext;
    private IConstants fwConstants;
    /**
     * Starts as a reference to null, so get() returns null until onCreateView stores the pager.
     * The completion listener relies on this to choose between advancing the pager and pausing the
     * client.
     */
    private WeakReference<ETVChannelPager> mChannel = new WeakReference<>(null);

    private ETVVideoInfo mVideoInfo;
    /**
     * Set true in surfaceCreated and false in surfaceDestroyed on the UI thread. It is volatile
     * because start reads it on its worker thread before attaching the display.
     */
    private volatile boolean mHasActiveHolder = false;
    /**
     * Set in onStop and cleared in onStart, so onStart rebuilds the player only on the way back
     * from a stop and not on the first start.
     */
    private volatile boolean mReturningFromStop = false;
    /**
     * Counts I/O error retries. Only the error listener increments it, and nothing in this class
     * resets it.
     */
    private int mRetryCount = 0;
    /**
     * One slot each for quartiles 1, 2 and 3 of the running video. Slots keep their Timer after
     * cancellation, and startTimers replaces them with new Timer objects because a cancelled Timer
     * cannot schedule again.
     */
    private Timer[] mWatchTimers = new Timer[3];
    /**
     * Tracks whether the badge bar is shown or showing. showBugs and hideBugs each return early
     * when the flag already has the wanted value, so repeated calls start no second animation.
     */
    private boolean mBugsVisible = false;

    /**
     * Creates an instance of this <code>Fragment</code> for a particular <code>ETVChannel</code> and video position.
     *
     * @param pChannelIndex The index of the <code>ETVChannel</code> in the associated {@link ETVChannelPager}.
     * @param pVideoIndex   The position of the <code>ETVVideo</code> in the associated <code>ETVChannel</code>.
     * @return A new instance of this <code>Fragment</code>.
     */
    public static ETVVideoFragment newInstance(int pChannelIndex, int pVideoIndex) {
        // The indices travel in the arguments Bundle rather than in fields, so the framework can
        // restore them when it recreates the fragment.
        ETVVideoFragment videoFragment = new ETVVideoFragment();
        Bundle args = new Bundle();
        args.putInt(CHANNEL_INDEX, pChannelIndex);
        args.putInt(VIDEO_INDEX, pVideoIndex);
        videoFragment.setArguments(args);

        return videoFragment;
    }

    /**
     * Caches the ad constants alongside the context. Every later setVideoState call is guarded by
     * fwAdContext != null, so a null context turns all ad state reports off, and fwConstants is
     * then left unset.
     */
    protected void setAdContext(IAdContext adContext) {
        fwAdContext = adContext;
        if (adContext != null) {
            fwConstants = adContext.getConstants();
        }
    }

    /**
     * Sets the <code>ETVVideoInfo</code> object for this <code>Fragment</code>.
     *
     * @param videoInfo <code>ETVVideoInfo</code> object containing the video related info.
     */
    public void setVideoInfo(ETVVideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }

    /**
     * Initiates an <code>MediaPlayer</code> for this video.
     */
    protected void initMediaPlayer() {
        ETVVideoFragment self = mSelf.get();
        // Does nothing while a player already exists. Repeated calls from onCreateView, onStart,
        // start and the retry path therefore never create a second player.
        if (self != null && mMediaPlayer == null) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "initMediaPlayer: title=" + mVideoInfo.title);
                Log.d(TAG, "initMediaPlayer: url=" + mVideoInfo.videoUrl);
            }

            mMediaPlayer = new ETVMediaPlayer();
            // Listeners are registered before the data source is set, so no callback from
            // preparation can be missed.
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "initMediaPlayer: preparing title=" + mVideoInfo.title);
            }
            try {
                Random generator = new Random();
                // A random query parameter is appended, so each new player asks for a different
                // URL for the same video.
                mMediaPlayer.setDataSource(mVideoInfo.videoUrl + "?t=" + generator.nextInt(Integer.MAX_VALUE));
                // Returns at once. isPrepared stays false until mOnPreparedListener runs, and that
                // listener decides whether playback begins.
                mMediaPlayer.prepareAsync(); // prepare async to not block main thread
            } catch (Exception ex) {
                // On failure the partly built player is released and the field set back to null.
                // initMediaPlayer can then build a fresh one on its next call.
                Log.e(TAG, "initMediaPlayer: ", ex);
                // The next start builds a new player.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Quartile timers are cancelled first, so no badge pops in while the fragment is not in
        // the foreground.
        cancelTimers();
        // Pausing is only attempted on a prepared player. pauseMediaPlayer checks this too, and an
        // unprepared player has no position worth saving.
        if (mMediaPlayer != null && mMediaPlayer.isPrepared()) {
            pauseMediaPlayer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "onStart");
        }
        // The player is rebuilt only for the video the client marks as current. Neighbouring pages
        // stay without a player until they become current.
        if (mReturningFromStop && ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.v(TAG, "onStart: returning from something else");
            }
            initMediaPlayer();
        }
        mReturningFromStop = false;
    }

    @Override
    public void onStop() {
        // The player is kept while sharing or while an ad plays, since both leave the fragment
        // stopped only for a while. onResume then restarts playback after sharing without
        // preparing again.
        if (!ETVClient.getInstance().isSharing() && !ETVClient.getInstance().isAdPlaying()) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.v(TAG, "onStop: releasing player");
            }
            releaseMediaPlayer();
        }
        // Set even when the player was kept. onStart's initMediaPlayer call is then a no-op,
        // because the player field is still non-null.
        mReturningFromStop = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "onDestroy");
        }
        // Releasing here pauses a prepared player first, which saves its position in mVideoInfo
        // before the player is reset and freed.
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "onDetach");
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.video_fragment, container, false);
        // The container is expected to be the ETVChannelPager itself, since the pager is what
        // inflates its pages. A null container returns the bare layout with no player and no
        // surface callback.
        final ETVChannelPager channel = (ETVChannelPager)container;
        int videoIndex = getArguments() == null ? DEFAULT_VIDEO_INDEX : getArguments().getInt(VIDEO_INDEX, DEFAULT_VIDEO_INDEX);

        if (ETVClient.getInstance().getDebugMode()) {
            Log.d(TAG, "onCreateView: p=" + videoIndex);
        }
        if (channel == null) {
            Log.d(TAG, "onCreateView: no channel?");
            return view;
        }
        // An existing live pager reference is kept, so only the first view creation, or one after
        // the pager was collected, stores a new one.
        if (mChannel == null || mChannel.get() == null) {
            mChannel = new WeakReference<>(channel);
        }
        // Video info set beforehand through setVideoInfo takes precedence. Otherwise the video at
        // the argument index is taken from the pager's adapter.
        if (mVideoInfo == null) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "onCreateView: getting video p=" + videoIndex);
            }
            ETVChannelAdapter channelAdapter = (ETVChannelAdapter)channel.getAdapter();
            if (channelAdapter != null) {
                setVideoInfo(channelAdapter.getVideo(videoIndex));
            }
        }
        // Only the current video starts preparing here, so its stream can load while the surface
        // is still being created. Other pages prepare later through start or onStart.
        if (ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
            initMediaPlayer();
        }
        if (view == null) {
            return view;
        }
        SurfaceView surfaceView = (SurfaceView)view.findViewById(R.id.vfSurfaceView);
        if (surfaceView == null) {
            surfaceView = new SurfaceView(container.getContext());
            view.addView(surfaceView);
        }
        if (surfaceView.getHolder() != null) {
            // Registering the callback is what later brings the player and the surface together.
            // surfaceCreated attaches the display and may start playback, and surfaceDestroyed
            // detaches it.
            surfaceView.getHolder().addCallback(mSurfaceCallback);
        }
        final LinearLayout bugContainer = (LinearLayout)view.findViewById(R.id.vfBugBar);
        if (bugContainer != null) {
            initializeBugContainer(bugContainer);
        }

        ImageView thumbnail = (ImageView)view.findViewById(R.id.vfThumbnailView);
        if (thumbnail != null) {
            // The thumbnail loads in the background. When it finishes, drawStill makes it visible
            // unless the video is already playing.
            ETVDownloadImageTask thumbnailDownloader = new ETVDownloadImageTask(thumbnail);
            ETVDownloadImageTask.Callback callback = new ETVDownloadImageTask.Callback() {
                @Override
                public void downloadComplete() {
                    ETVVideoFragment self = mSelf.get();
                    if (self != null) {
                        self.drawStill();
                    }
                }

                @Override
                public void downloadCanceled() { }
            };
            thumbnailDownloader.setCallback(callback);
            thumbnailDownloader.execute(mVideoInfo.getThumbnailUrl());
        }
        return view;
    }

    private void initializeBugContainer(final LinearLayout bugContainer) {
        // With favorites enabled, a click favorites the video and flips the switcher to its second
        // image. Otherwise both images become the share icon and a click starts sharing.
        if (ETVClient.getInstance().isFavoritesEnabled()) {
            bugContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ETVVideoFragment videoFragment = mSelf.get();
                    if (videoFragment != null) {
                        ETVClient.getInstance().videoFavorited(videoFragment.getVideoInfo());
                        ViewSwitcher vs = (ViewSwitcher)bugContainer.findViewById(R.id.vfFavoriteBug);
                        if (vs != null) {
                            vs.showNext();
                        }
                        // Passing true delays the pop-out by BUG_POP_OUT_DELAY, so the flipped
                        // favorite image is on screen before the bar shrinks away.
                        videoFragment.hideBugs(true);
                    }
                }
            });
        } else {
            ViewSwitcher bug = (ViewSwitcher)bugContainer.findViewById(R.id.vfFavoriteBug);
            if (bug != null) {
                // Child 0 is the off image and child 1 the on image, the same order showBugs
                // relies on when it resets the switcher.
                ImageView off = (ImageView)bug.getChildAt(0);
                ImageView on = (ImageView)bug.getChildAt(1);
                if (off != null && on != null) {
                    off.setImageResource(R.drawable.ic_action_share);
                    on.setImageResource(R.drawable.ic_action_share);
                }
            }
            bugContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ETVVideoFragment videoFragment = mSelf.get();
                    if (videoFragment != null) {
                        ETVClient.getInstance().shareStarted(videoFragment.getVideoInfo());
                        videoFragment.hideBugs(true);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a share ends the sharing state first. Playback restarts only if the
        // client is not globally paused and this page is the current video.
        if (ETVClient.getInstance().isSharing()) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.v(TAG, String.format("onResume: finished sharing, paused=%s", Boolean.toString(ETVClient.getInstance().isPaused())));
            }
            ETVClient.getInstance().shareFinished();
            if (!ETVClient.getInstance().isPaused() && ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
                start();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Gets the <code>ETVVideoInfo</code> object associated with this <code>Fragment</code>.
     *
     * @return The <code>ETVVideoInfo</code> object.
     */
    public ETVVideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    /**
     * Seeks to the beginning of the video.
     */
    public void rewind() {
        // A seek needs a prepared player. The seek then finishes in mOnSeekCompleteListener, which
        // decides whether playback resumes.
        if (mMediaPlayer != null && mMediaPlayer.isPrepared()) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.v(TAG, "rewind");
            }
            mMediaPlayer.seekTo(0);
        }
    }

    /**
     * Starts the video.
     */
    public void start() {
        start(false);
    }

    /**
     * Starts the video.
     *
     * @param pAnimate True to animate the video loading bar, false otherwise.
     */
    public void start(boolean pAnimate) {
        // Without a view there is no surface or thumbnail to work with, so nothing starts, not
        // even player creation.
        if (getView() == null) {
            return;
        }
        RelativeLayout relativeLayout = (RelativeLayout)getView().findViewById(R.id.vfLayout);
        final ETVLoadingBarView lbv = (ETVLoadingBarView)getView().findViewById(R.id.vfLoadingView);
        // The loading bar is sized from the layout height. surfaceCreated starts it the same way
        // with the surface frame height.
        if (pAnimate && lbv != null && relativeLayout != null) {
            lbv.start(relativeLayout.getHeight());
        }
        // When no player exists, one is created and begins preparing. The worker thread below then
        // finds it unprepared and returns, and mOnPreparedListener calls start again once it is
        // ready.
        if (mMediaPlayer == null) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "start: no media player vt=" + mVideoInfo.title);
            }
            initMediaPlayer();
        }
        // Attaching the display and starting run off the UI thread. The thumbnail fade is posted
        // back to the UI thread. The thread keeps the player and view of this call, because the UI
        // thread may release the player or lose the view meanwhile.
        final ETVMediaPlayer player = mMediaPlayer;
        final View fragmentView = getView();
        if (player == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The display is attached again here in case the player was created after
                // surfaceCreated ran. Otherwise frames would have no surface to draw on.
                if (mHasActiveHolder) {
                    SurfaceView sv = (SurfaceView)fragmentView.findViewById(R.id.vfSurfaceView);
                    player.setDisplay(sv.getHolder());
                }
                // Playback cannot begin before preparation ends. The return leaves the loading bar
                // running until the prepared or seek-complete listener calls start again.
                if (!player.isPrepared()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "start: not prepared vt=" + mVideoInfo.title);
                    }
                    return;
                }
                if (lbv != null) {
                    lbv.cancel();
                }
                player.start();
                // The quartile timers are scheduled from the player's position right after
                // starting. With a saved position, quartiles already passed are skipped.
                startTimers();
                if (fwAdContext != null) {
                    fwAdContext.setVideoState(fwConstants.VIDEO_STATE_PLAYING());
                }
                View view = getView();
                if (view == null) {
                    return;
                }
                final ImageView thumbnailView = (ImageView)view.findViewById(R.id.vfThumbnailView);
                // An already hidden thumbnail needs no fade. This keeps restarts, such as after a
                // seek, from animating again.
                if (thumbnailView == null || thumbnailView.getVisibility() == View.INVISIBLE) {
                    return;
                }
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(300);
                alphaAnimation.setInterpolator(new LinearInterpolator());
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        thumbnailView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                // runOnUiThread needs an Activity, so a view whose context is not a
                // FragmentActivity keeps its thumbnail and loses only the fade.
                if (view.getContext() == null || !(view.getContext() instanceof FragmentActivity)) {
                    return;
                }
                ((FragmentActivity)view.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        thumbnailView.startAnimation(alphaAnimation);
                    }
                });
            }
        }).start();
    }

    /**
     * Pauses the video.
     */
    public void pauseMediaPlayer() {
        // Needs a prepared player and video info, since the position is written into mVideoInfo.
        // Calls that do not meet this change nothing.
        if (mMediaPlayer != null && mVideoInfo != null && mMediaPlayer.isPrepared()) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.v(TAG, String.format("pauseMediaPlayer: vt=%s", mVideoInfo.title));
            }
            cancelTimers();
            mMediaPlayer.pause();
            // The saved position is what onPrepared later seeks to. A pause before release is how
            // a rebuilt player resumes where it stopped, for example 45000 ms in.
            mVideoInfo.currentPosition = mMediaPlayer.getCurrentPosition();
            if (fwAdContext != null) {
                fwAdContext.setVideoState(fwConstants.VIDEO_STATE_PAUSED());
            }
        }
    }

    public boolean isPaused() {
        // A player that is missing, unprepared or in the middle of a seek counts as not paused,
        // even though it is not playing.
        return (mMediaPlayer != null && mMediaPlayer.isPrepared() && !mMediaPlayer.isSeeking() && !mMediaPlayer.isPlaying());
    }

    /**
     * Displays the video thumbnail.
     */
    public void drawStill() {
        if (getView() == null) {
            return;
        }
        // The thumbnail is shown unless a prepared player is actually playing. Hiding it again is
        // left to the fade in start.
        if (mMediaPlayer == null || !mMediaPlayer.isPrepared() || !mMediaPlayer.isPlaying()) {
            getView().findViewById(R.id.vfThumbnailView).setVisibility(View.VISIBLE);
        }
    }

    private void resetLoadingBars() {
        if (ETVClient.getInstance().getDebugMode()) {
            // getArguments() is read without a null check here, unlike in onCreateView.
            Log.d(TAG, "resetLoadingBars: p=" + getArguments().getInt(VIDEO_INDEX));
        }
        if (getView() != null) {
            ETVLoadingBarView loadingBarView = (ETVLoadingBarView)getView().findViewById(R.id.vfLoadingView);
            if (loadingBarView != null) {
                loadingBarView.cancel();
            }
        }
    }

    protected void releaseMediaPlayer() {
        // The loading bar and watch timers are stopped before the player goes away, so no quartile
        // timer fires for a released player.
        resetLoadingBars();
        cancelTimers();
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPrepared()) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "releaseMediaPlayer: p=" + getArguments().getInt(VIDEO_INDEX));
                }
                // Pausing first stores the position and reports the paused state to the ad
                // context. reset and release follow whether or not the player was prepared.
                pauseMediaPlayer();
            }

            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    protected void hideBugs(boolean delayAnimation) {
        if (!mBugsVisible) {
            return;
        }
        // The flag is cleared before the view checks, so a hide without a view still counts as
        // hidden and a later showBugs can pop in again.
        mBugsVisible = false;
        if (getView() == null) {
            return;
        }
        final LinearLayout bugContainer = (LinearLayout)getView().findViewById(R.id.vfBugBar);
        if (bugContainer == null) {
            return;
        }
        if (getActivity() == null || getActivity().getApplicationContext() == null) {
            return;
        }
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "hideBugs");
        }
        final ScaleAnimation popOut = (ScaleAnimation)AnimationUtils.loadAnimation(
                getActivity().getApplicationContext(), R.anim.bug_pop_out);
        // hideBugs can be called from the auto-hide Timer thread, so all view and animation work
        // is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any running pop-in is cleared first, so the pop-out replaces it and does not
                // queue behind it.
                bugContainer.clearAnimation();
                // When the animation resource loads as null, the bar is hidden at once. Otherwise
                // it is hidden in onAnimationEnd, so the pop-out stays visible until it finishes.
                if (popOut == null) {
                    bugContainer.setVisibility(View.INVISIBLE);
                } else {
                    if (delayAnimation) {
                        popOut.setStartOffset(BUG_POP_OUT_DELAY);
                    }
                    popOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            bugContainer.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                    });
                    bugContainer.startAnimation(popOut);
                }
            }
        });
    }

    protected void cancelTimers() {
        for (Timer watchTimer : mWatchTimers) {
            if (watchTimer != null) {
                watchTimer.cancel();
            }
        }
    }

    protected void showBugs() {
        // A favorited video never shows the badge bar. This check runs before the flag is touched,
        // so the flag stays false.
        if (mVideoInfo.getFavorited()) {
            return;
        }

        if (mBugsVisible) {
            return;
        }

        // Set before the view checks, so a call made while the view or activity is gone counts as
        // shown and schedules no auto-hide.
        mBugsVisible = true;
        if (getView() == null) {
            return;
        }
        final LinearLayout bugContainer = (LinearLayout)getView().findViewById(R.id.vfBugBar);
        if (bugContainer == null) {
            return;
        }

        if (getActivity() == null || getActivity().getApplicationContext() == null) {
            return;
        }
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "showBugs");
        }
        final ViewSwitcher bug = (ViewSwitcher)bugContainer.findViewById(R.id.vfFavoriteBug);
        // The animation is loaded on the calling thread, often a Timer thread, and only started on
        // the UI thread below.
        final ScaleAnimation popIn = (ScaleAnimation)AnimationUtils.loadAnimation(
                getActivity().getApplicationContext(), R.anim.bug_pop_in);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bug != null) {
                    ImageView off = (ImageView)bug.getChildAt(0);
                    // When child 0 is next, the switcher is currently on child 1, the on image
                    // left by a favorite click. showNext flips it back to off before the bar pops
                    // in.
                    if (off != null && off.equals(bug.getNextView())) {
                        bug.showNext();
                    }
                }
                bugContainer.setVisibility(View.VISIBLE);
                if (popIn != null) {
                    bugContainer.startAnimation(popIn);
                }
            }
        });
        // Auto-hide after BUG_DURATION. This Timer is not kept in mWatchTimers, so cancelTimers
        // does not stop it. It ends its own thread once it has run.
        final Timer bugTimer = new Timer();
        bugTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the Timer's thread after this single run.
                bugTimer.cancel();
                ETVVideoFragment videoFragment = mSelf.get();
                if (videoFragment != null) {
                    videoFragment.hideBugs(false);
                }
            }
        }, BUG_DURATION);
    }

    protected void startTimers() {
        // Duration and position come from the player, so an unprepared or missing player schedules
        // nothing.
        if (mMediaPlayer == null || !mMediaPlayer.isPrepared()) {
            return;
        }
        // Old timers are cancelled first, so restarting after a pause or seek never leaves two
        // timers for the same quartile.
        cancelTimers();
        // The split uses integer division. A 120000 ms video gives 30000, so quartile marks fall
        // at 30000, 60000 and 90000 ms; a duration of 0 or -1 gives 0, and no mark is ahead of the
        // position.
        int interval = mMediaPlayer.getDuration() / 4;
        for (int i = 0; i < mWatchTimers.length; i++) {
            final int quartile = i + 1;
            int time = interval * quartile;
            // Only marks still ahead are scheduled. At position 45000 of that 120000 ms video,
            // quartile 1 is skipped, quartile 2 fires in 15000 ms and quartile 3 in 45000 ms.
            if (mMediaPlayer.getCurrentPosition() < time) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "startTimers: scheduling quartile " + quartile);
                }
                mWatchTimers[i] = new Timer();
                mWatchTimers[i].schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, "startTimers: quartile " + quartile + " completed");
                        }
                        ETVVideoFragment videoFragment = mSelf.get();
                        // Only quartiles 1 and 3 show the badge bar. Quartile 2 is scheduled and
                        // logged but triggers nothing more.
                        if (videoFragment != null && (quartile == 1 || quartile == 3)) {
                            videoFragment.showBugs();
                        }
                    }
                }, Math.max(time - mMediaPlayer.getCurrentPosition(), 0));
            }
        }
    }

    private final SurfaceHolder.Callback mSurfaceCallback
            = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // ignore this
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            final ETVVideoFragment self = mSelf.get();
            // A holder without a valid surface cannot take a display, so the callback returns
            // without setting mHasActiveHolder.
            if (self == null ||
                    holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
                return;
            }
            mHasActiveHolder = true;
            // Only the current video shows the loading bar, sized from the surface frame height.
            if (ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {  // animate the loading spinner for the active video
                if (self.getView() != null) {
                    ETVLoadingBarView lbv = (ETVLoadingBarView)self.getView().findViewById(R.id.vfLoadingView);
                    if (lbv != null && holder.getSurfaceFrame() != null) {
                        lbv.start(holder.getSurfaceFrame().height());
                    }
                }
            }
            // Pages without a player just show their thumbnail. Their player is created later
            // through start or onStart.
            if (mMediaPlayer == null) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "surfaceCreated: no mediaPlayer vt=" + mVideoInfo.title);
                }
                self.drawStill();
            } else {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "surfaceCreated: attaching mediaPlayer vt=" + mVideoInfo.title);
                }
                // The display is attached before any state check, so a player that starts later
                // through a listener already has the surface.
                mMediaPlayer.setDisplay(holder);
                if (!mMediaPlayer.isPrepared()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "surfaceCreated: not prepared vt=" + mVideoInfo.title);
                    }
                    self.drawStill();
                } else if (mMediaPlayer.isPreparing()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "surfaceCreated: preparing vt=" + mVideoInfo.title);
                    }
                    self.drawStill();
                } else if (mMediaPlayer.isSeeking()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "surfaceCreated: seeking vt=" + mVideoInfo.title);
                    }
                    self.drawStill();
                } else if (!ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "surfaceCreated: not current video vt=" + mVideoInfo.title);
                    }
                    self.drawStill();
                } else if (ETVClient.getInstance().isPaused()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "surfaceCreated: global paused vt=" + mVideoInfo.title);
                    }
                    // A global pause also stops the loading bar that was just started above for
                    // the current video.
                    self.resetLoadingBars();
                    self.drawStill();
                } else if (ETVClient.getInstance().isAdPlaying()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "surfaceCreated: ad active vt=" + mVideoInfo.title);
                    }
                    self.drawStill();
                } else {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "surfaceCreated: starting vt=" + mVideoInfo.title);
                    }
                    self.start(true);
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ETVVideoFragment self = mSelf.get();
            if (self == null) {
                return;
            }
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "surfaceDestroyed:");
            }
            // Cleared first, so a listener running after this point does not start playback
            // without a surface.
            mHasActiveHolder = false;
            if (mMediaPlayer != null) {
                // Pausing saves the position before the surface goes. The display is then set to
                // null, so the player does not keep a destroyed surface.
                pauseMediaPlayer();
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mOnCompletionListener
            = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            ETVVideoFragment self = mSelf.get();
            if (self == null) {
                return;
            }
            // The saved position is reset to 0, so if this video is prepared again it starts from
            // the beginning without a seek.
            self.mVideoInfo.currentPosition = 0;
            // The finished player is released at once and the field cleared. A replay has to go
            // through initMediaPlayer again.
            self.mMediaPlayer.reset();
            self.mMediaPlayer.release();
            self.mMediaPlayer = null;
            if (self.fwAdContext != null) {
                self.fwAdContext.setVideoState(self.fwConstants.VIDEO_STATE_COMPLETED());
            }
            // With the player gone, drawStill shows the thumbnail over the last frame.
            drawStill();
            ETVChannelPager channelPager = mChannel.get();
            // When the pager is no longer reachable, the client is paused. Otherwise the pager
            // moves on to its next video.
            if (channelPager == null) {
                ETVClient.getInstance().paused(true);
            } else {
                channelPager.advance();
            }
        }
    };

    private final MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener
            = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            ETVVideoFragment self = mSelf.get();
            if (self == null || mMediaPlayer == null) {
                return;
            }
            // The seeking flag is cleared before deciding, so isPaused and surfaceCreated see the
            // player as settled from here on.
            mMediaPlayer.setSeeking(false);
            // This chain matches onPrepared's. A seek by itself restarts nothing unless the video
            // is current, the client is not paused, no ad plays and a surface is attached.
            if (!ETVClient.getInstance().isCurrentVideo(mVideoInfo.getId())) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "onSeekComplete: not current video vt=" + mVideoInfo.title);
                }
            } else if (ETVClient.getInstance().isPaused()) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "onSeekComplete: global pauseMediaPlayer vt=" + mVideoInfo.title);
                }
                self.resetLoadingBars();
            } else if (ETVClient.getInstance().isAdPlaying()) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "onSeekComplete: ad active vt=" + mVideoInfo.title);
                }
            } else if (!mHasActiveHolder) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "onSeekComplete: no surface vt=" + mVideoInfo.title);
                }
            } else {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "onSeekComplete: starting stream vt=" + mVideoInfo.title);
                }
                // After the first playback, the client is told a video played and this one starts.
                // Before that, the loading bar stops and the client is told this video is ready,
                // so the start is left to the client.
                if (ETVClient.getInstance().hasPlaybackStarted()) {
                    ETVClient.getInstance().played();
                    self.start();
                } else {
                    self.resetLoadingBars();
                    ETVClient.getInstance().readyForPlayback();
                }
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener
            = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "onError: what=" + what + " extra=" + extra + " vt=" + mVideoInfo.title);
            }
            // Only I/O failures, read from the extra code, are retried. Every other error is only
            // logged.
            if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.e(TAG, "onError: failed to get remote movie");
                }
                ETVVideoFragment videoFragment = mSelf.get();
                if (videoFragment == null) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "onError: really?");
                    }
                } else if (videoFragment.mRetryCount < MAX_RETRY_COUNT) {
                    // The counter rises before the retry. With MAX_RETRY_COUNT at 3, the fourth
                    // I/O failure of this fragment is no longer retried.
                    videoFragment.mRetryCount++;
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "onError: retrying " + videoFragment.mRetryCount + " of " + MAX_RETRY_COUNT);
                    }
                    // release pauses first and saves the position, so the new player's onPrepared
                    // seeks back to it. start then finds the player unprepared and leaves the
                    // actual start to the listeners.
                    videoFragment.releaseMediaPlayer();
                    videoFragment.initMediaPlayer();
                    videoFragment.start();
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener for this error.
            return true;
        }
    };

    private final MediaPlayer.OnPreparedListener mOnPreparedListener
            = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            final ETVVideoFragment self = mSelf.get();
            if (self == null) {
                Log.e(TAG, "No Fragment reference.");
                return;
            }
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "onPrepared: vt=" + mVideoInfo.title);
            }
            // The prepared flag is set before the client is notified, so the client can already
            // pause or query the fragment inside videoPrepared.
            self.mMediaPlayer.setPrepared(true);
            // The duration is copied into the video info here, the first point where the player
            // can report it.
            self.mVideoInfo.setDuration(mMediaPlayer.getDuration());
            ETVClient.getInstance().videoPrepared(self);
            // A saved position means this player replaces one that was paused or released. The
            // seek is issued, and mOnSeekCompleteListener makes the start decision once it
            // completes.
            if (self.mVideoInfo.currentPosition > 0) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "onPrepared: seeking vt=" + self.mVideoInfo.title);
                }
                self.mMediaPlayer.seekTo(self.mVideoInfo.currentPosition);
            } else {
                // Each branch leaves the prepared player idle except the last two. Those start
                // playback, or mark the video ready and wait, only when it is current, not paused,
                // ad free and has a surface.
                if (!ETVClient.getInstance().isCurrentVideo(self.mVideoInfo.getId())) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "onPrepared: not current video vt=" + mVideoInfo.title);
                    }
                } else if (ETVClient.getInstance().isPaused()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "onPrepared: global paused vt=" + mVideoInfo.title);
                    }
                    self.resetLoadingBars();
                } else if (ETVClient.getInstance().isAdPlaying()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "onPrepared: ad vt=" + mVideoInfo.title);
                    }
                } else if (!mHasActiveHolder) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "onPrepared: no surface vt=" + mVideoInfo.title);
                    }
                } else if (ETVClient.getInstance().hasPlaybackStarted()) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "onPrepared: starting vt=" + mVideoInfo.title);
                    }
                    ETVClient.getInstance().played();
                    self.start();
                } else {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "onPrepared: waiting for coming soon vt=" + mVideoInfo.title);
                    }
                    self.resetLoadingBars();
                    ETVClient.getInstance().readyForPlayback();
                }
            }
        }
    };

}
