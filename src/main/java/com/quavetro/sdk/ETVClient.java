/*
 * Holds the SDK's state in one static instance, which initialize creates from the hosting
 * activity. setAppConfigurationUrl and then loadAppConfiguration fetch the app configuration map;
 * that map fills the channel list and supplies the more, share, thumbnail and YouTube values.
 * loadChannelConfiguration then fetches each channel's own configuration. The channel fragment
 * registers itself, and its pages report ready, pause, resume and advance through this class,
 * which updates its flags and forwards each event to the listener. Preroll ads go through YuMe:
 * AD_READY sets a flag, playPrerollAd opens YuMeViewer, and an end event closes it and starts the
 * waiting video fragment.
 */
package com.quavetro.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdSize;
import com.quavetro.sdk.tasks.ETVApiTask;
import com.quavetro.sdk.tasks.ETVSharePostTask;
import com.quavetro.sdk.youtube.EtvYouTubeDirectDataTask;
import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAppInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tv.freewheel.ad.AdManager;

/**
 * <code>ETVClient</code> is the SDK's singleton: it loads the app and channel configurations, keeps
 * the playback state of the channel on screen, and forwards every event to the
 * {@link ETVEventListener}.
 */
public class ETVClient implements YuMeAppInterface {
    private static final String TAG = "ETVClient";

    private static final String TYPEFACE = "Quicksand-Bold.ttf";

    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_CHANNELS = "channels";
    private static final String KEY_MORE_URL = "more_url";
    private static final String KEY_SHARE_URL = "share_url";
    private static final String KEY_THUMBNAIL_ROOT = "thumbnail_root";
    private static final String KEY_YOUTUBE_API_KEY = "youtube_api_key";

    /** Bitmap cache size in kilobytes. */
    private static final int BITMAP_CACHE_SIZE = 8 * 1024;

    /**
     * Set only by initialize; every static helper below checks it for null, so those helpers do
     * nothing before initialize.
     */
    private static ETVClient sInstance;

    /** Typeface of the SDK's views. */
    public Typeface mTypeface;

    /**
     * Held weakly because the client lives in a static field; every use checks get() for null.
     */
    private final WeakReference<FragmentActivity> mActivity;
    /**
     * Bound to the main looper so runOnUiThread can move callbacks onto the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final float mScreenDensity;
    private final int mScreenHeight;
    private final int mScreenWidth;
    private final LruCache<String, Bitmap> mBitmapCache = new LruCache<String, Bitmap>(BITMAP_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Example: a 100x100 ARGB_8888 bitmap is 40000 bytes and counts as 39 kilobytes.
            return bitmap.getByteCount() / 1024;
        }
    };

    private boolean mDebugMode = false;
    private ETVEventListener mEventListener;
    private boolean mFavoritesEnabled = false;
    private boolean mYouTubePlayerEnabled = true;
    private String mAppConfigurationUrl;
    /**
     * Starts as an empty map, so moreUrl and the other getters return null before the
     * configuration arrives instead of throwing.
     */
    private Map<String, Object> mAppConfiguration = new HashMap<String, Object>();
    private final ArrayList<ETVChannelInfo> mChannels = new ArrayList<ETVChannelInfo>();
    /** Channels whose configuration is on its way; a second request waits for that one. */
    private final Set<ETVChannelInfo> mLoadingChannels = new HashSet<ETVChannelInfo>();
    private volatile String mCurrentVideoId;
    private volatile boolean mStopped = false;

    /**
     * Starts as an empty reference, so get() returns null and the playback calls do nothing until
     * registerChannelFragment.
     */
    private WeakReference<ETVChannelFragment> mChannelFragment = new WeakReference<ETVChannelFragment>(null);
    private volatile boolean mPlaybackStarted = false;
    private volatile boolean mPaused = false;
    private volatile boolean mSharing = false;

    private volatile boolean mAdReady = false;
    private volatile boolean mAdPlaying = false;
    private WeakReference<ETVVideoFragment> mAdFragment = new WeakReference<ETVVideoFragment>(null);
    private AdLayout mAdView;

    private ETVClient(final FragmentActivity pActivity) {
        mActivity = new WeakReference<FragmentActivity>(pActivity);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        pActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        mScreenDensity = displayMetrics.density;
        mScreenHeight = displayMetrics.heightPixels;
        mScreenWidth = displayMetrics.widthPixels;
        try {
            // createFromAsset throws a RuntimeException when the font asset is missing; mTypeface
            // then stays null.
            mTypeface = Typeface.createFromAsset(pActivity.getAssets(), TYPEFACE);
        } catch (RuntimeException e) {
            Log.e(TAG, "ETVClient: no typeface", e);
        }
    }

    /**
     * Creates the client for this activity. The instance is set before YuMe starts, since YuMe reads
     * it while its class initializes.
     */
    public static void initialize(final FragmentActivity pActivity) {
        sInstance = new ETVClient(pActivity);
        YuMe.init(pActivity.getApplicationContext(), sInstance);
    }

    public static ETVClient getInstance() {
        return sInstance;
    }

    public static boolean isDebugEnabled() {
        return sInstance != null && sInstance.mDebugMode;
    }

    public static void onStart() {
        if (sInstance != null) {
            // isContextAlive reads mStopped, so between onStop and the next onStart the context
            // counts as not alive.
            sInstance.mStopped = false;
        }
    }

    public static void onStop() {
        if (sInstance != null) {
            sInstance.mStopped = true;
        }
    }

    public static void onPause() {
        if (sInstance != null) {
            YuMe.onPause();
        }
    }

    public static void onResume() {
        if (sInstance != null) {
            YuMe.onResume();
        }
    }

    /** True while a preroll ad's view is up. */
    public static boolean isWebViewActive() {
        return sInstance != null && sInstance.mAdPlaying;
    }

    public static void onBackPressed() {
        if (sInstance != null) {
            YuMe.onBackPressed();
        }
    }

    // configuration

    public void setAppConfigurationUrl(final String pUrl) {
        mAppConfigurationUrl = pUrl;
    }

    public void loadAppConfiguration() {
        ETVApiTask task = new ETVApiTask();
        task.setResponseHandler(new ETVApiTask.ApiResponseHandler() {
            @Override
            public void onApiResponse(Map<String, Object> pResponse) {
                appConfigurationReceived(pResponse);
            }

            @Override
            public void onApiError(Map<String, Object> pErrors) {
                if (mEventListener != null) {
                    mEventListener.appConfigurationFailed(pErrors);
                }
            }
        });
        // The response comes back through the handler above, where appConfigurationReceived
        // replaces the whole configuration.
        task.execute(mAppConfigurationUrl);
    }

    @SuppressWarnings("unchecked")
    private void appConfigurationReceived(final Map<String, Object> pConfiguration) {
        // The new map replaces the old one whole, so any key missing from the new response reads
        // as null afterwards.
        mAppConfiguration = pConfiguration;
        // The list is rebuilt in place, and getChannels returns this same ArrayList, so anyone
        // holding it sees the new contents.
        mChannels.clear();
        Object channels = pConfiguration.get(KEY_CHANNELS);
        // A missing or non-list channels value leaves the list empty; each element must be a map,
        // or the cast throws ClassCastException.
        if (channels instanceof List) {
            for (Object channel : (List<Object>) channels) {
                mChannels.add(new ETVChannelInfo((Map<String, Object>) channel));
            }
        }
        if (mEventListener != null) {
            mEventListener.appConfigurationLoaded();
        }
    }

    public ArrayList<ETVChannelInfo> getChannels() {
        return mChannels;
    }

    public String moreUrl() {
        // A missing key gives null, which hides the More tile in the grid; a value that is not a
        // string throws ClassCastException.
        return (String) mAppConfiguration.get(KEY_MORE_URL);
    }

    public String getThumbnailDownloadRoot() {
        return (String) mAppConfiguration.get(KEY_THUMBNAIL_ROOT);
    }

    public String youTubeApiKey() {
        return (String) mAppConfiguration.get(KEY_YOUTUBE_API_KEY);
    }

    public void loadChannelConfiguration(final ETVChannelInfo pChannel) {
        // Set.add returns false while the channel is already loading, so a second call returns at
        // once and gets no callback of its own.
        if (!mLoadingChannels.add(pChannel)) {
            return;
        }
        ETVApiTask task = new ETVApiTask();
        task.setResponseHandler(new ETVApiTask.ApiResponseHandler() {
            @Override
            public void onApiResponse(Map<String, Object> pResponse) {
                // Removed on success and on error alike, so a later call can request the channel
                // again.
                mLoadingChannels.remove(pChannel);
                // When load returns false, the channel records a load error and no channelPrepared
                // event fires.
                if (pChannel.load(pResponse)) {
                    if (mEventListener != null) {
                        mEventListener.channelPrepared(pChannel);
                    }
                } else {
                    pChannel.loadError();
                }
            }

            @Override
            public void onApiError(Map<String, Object> pErrors) {
                mLoadingChannels.remove(pChannel);
                pChannel.loadError();
            }
        });
        task.execute(pChannel.getConfigUrl());
    }

    /**
     * Looks for a direct stream of a YouTube video. The video is marked checked either way, and a
     * found stream becomes its video URL, so that {@link ETVVideoFragment} plays it.
     */
    public void youTubeDataOffer(final ETVVideoInfo pVideo, final int pOffer) {
        if (mDebugMode) {
            Log.v(TAG, "youTubeDataOffer: " + pOffer + " " + pVideo.getExternalId());
        }
        EtvYouTubeDirectDataTask task = new EtvYouTubeDirectDataTask();
        task.setCallback(new EtvYouTubeDirectDataTask.Callback() {
            @Override
            public void onComplete(String url) {
                // Marked checked whether or not a stream was found; when url is null the video
                // keeps its previous video URL.
                pVideo.setDirectDataChecked(true);
                if (url != null) {
                    pVideo.setDirectUrl(url);
                    pVideo.setVideoUrl(url);
                }
            }
        });
        task.execute(pVideo.getExternalId());
    }

    // settings and state

    public void setDebugMode(final boolean pDebugMode) {
        mDebugMode = pDebugMode;
    }

    public boolean getDebugMode() {
        return mDebugMode;
    }

    public void setEventListener(final ETVEventListener pEventListener) {
        mEventListener = pEventListener;
    }

    public void setFavoritesEnabled(final boolean pEnabled) {
        mFavoritesEnabled = pEnabled;
    }

    public boolean isFavoritesEnabled() {
        return mFavoritesEnabled;
    }

    public void setYouTubePlayerEnabled(final boolean pEnabled) {
        mYouTubePlayerEnabled = pEnabled;
    }

    public boolean isYouTubePlayerEnabled() {
        return mYouTubePlayerEnabled;
    }

    public float getScreenDensity() {
        return mScreenDensity;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public Bitmap retrieveBitmapFromCache(final String pUrl) {
        return mBitmapCache.get(pUrl);
    }

    public void storeBitmapInCache(final String pUrl, final Bitmap pBitmap) {
        mBitmapCache.put(pUrl, pBitmap);
    }

    public void setCurrentVideo(final String pVideoId) {
        mCurrentVideoId = pVideoId;
    }

    public boolean isCurrentVideo(final String pVideoId) {
        return pVideoId != null && pVideoId.equals(mCurrentVideoId);
    }

    /** True while the activity is there, not finishing and not stopped. */
    public boolean isContextAlive() {
        Activity activity = mActivity.get();
        return activity != null && !activity.isFinishing() && !mStopped;
    }

    // playback

    public void registerChannelFragment(final ETVChannelFragment pFragment) {
        // A newly registered fragment starts unpaused and not yet started, so the next
        // readyForPlayback starts it.
        mChannelFragment = new WeakReference<ETVChannelFragment>(pFragment);
        mPaused = false;
        mPlaybackStarted = false;
    }

    /**
     * Starts the channel's playback the first time a page is ready. Only a media-player page's play
     * is reported here: YouTube and web-view pages report their own.
     */
    public void readyForPlayback() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ETVChannelFragment fragment = mChannelFragment.get();
                // mPlaybackStarted makes this a one-shot per registered fragment: later ready
                // pages are ignored until registerChannelFragment resets the flag.
                if (!mPlaybackStarted && fragment != null) {
                    mPlaybackStarted = true;
                    fragment.startPlayback();
                    ETVChannelPager pager = getChannelPager();
                    // The pager's adapter must be an ETVChannelAdapter. played fires only when the
                    // current page is an ETVVideoFragment.
                    if (pager != null && ((ETVChannelAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()) instanceof ETVVideoFragment) {
                        played();
                    }
                }
            }
        });
    }

    public boolean hasPlaybackStarted() {
        return mPlaybackStarted;
    }

    public void played() {
        if (mEventListener != null) {
            mEventListener.videoPlayed(getCurrentVideo());
        }
    }

    public void paused(final boolean pPaused) {
        // Sets only the flag, with no overlay change or event; the no-argument paused below does
        // both.
        mPaused = pPaused;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public void paused() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This guard makes repeated pause reports produce one overlay update and one
                // videoPaused event; resumed works the same way.
                if (mPaused) {
                    return;
                }
                mPaused = true;
                ETVChannelFragment fragment = mChannelFragment.get();
                if (fragment != null) {
                    fragment.updateOverlay();
                    fragment.showOverlay();
                }
                if (mEventListener != null) {
                    mEventListener.videoPaused(getCurrentVideo());
                }
            }
        });
    }

    public void resumed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mPaused) {
                    return;
                }
                mPaused = false;
                ETVChannelFragment fragment = mChannelFragment.get();
                if (fragment != null) {
                    fragment.hideOverlay();
                }
                if (mEventListener != null) {
                    mEventListener.videoResumed(getCurrentVideo());
                }
            }
        });
    }

    public void requestRewind() {
        // Runs on the calling thread, unlike requestAdvance, which is moved to the UI thread.
        ETVChannelPager pager = getChannelPager();
        if (pager != null) {
            ((ETVChannelAdapter) pager.getAdapter()).rewindAt(pager.getCurrentItem());
        }
    }

    public void requestAdvance() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ETVChannelPager pager = getChannelPager();
                if (pager != null) {
                    pager.advance();
                }
            }
        });
    }

    /** Leaves the channel on screen for the channel grid. */
    public void changeChannel() {
        ETVChannelFragment fragment = mChannelFragment.get();
        if (fragment != null && fragment.getFragmentManager() != null) {
            // Popping the back stack removes the channel screen; the reference is cleared
            // afterwards, so later playback calls find no fragment.
            fragment.getFragmentManager().popBackStack();
        }
        mChannelFragment = new WeakReference<ETVChannelFragment>(null);
        if (mEventListener != null) {
            mEventListener.channelChanged();
        }
    }

    public void videoChanged(final ETVVideoInfo pPreviousVideo, final long pDirection) {
        if (mEventListener != null) {
            mEventListener.videoChanged(pPreviousVideo, pDirection);
        }
    }

    public void videoFavorited(final ETVVideoInfo pVideo) {
        pVideo.setFavorited(true);
        if (mEventListener != null) {
            mEventListener.videoFavorited(pVideo);
        }
    }

    public void videoUnfavorited(final ETVVideoInfo pVideo) {
        pVideo.setFavorited(false);
        if (mEventListener != null) {
            mEventListener.videoUnfavorited(pVideo);
        }
    }

    public void shareStarted() {
        shareStarted(getCurrentVideo());
    }

    /**
     * Posts the share to the share URL under a fresh key and offers the page link of that key to
     * the apps that can send text.
     */
    public void shareStarted(final ETVVideoInfo pVideo) {
        Activity activity = mActivity.get();
        if (pVideo == null || activity == null) {
            return;
        }
        // mSharing stays true until shareFinished is called; nothing in this method resets it.
        mSharing = true;
        String shareUrl = (String) mAppConfiguration.get(KEY_SHARE_URL);
        // A random UUID with its dashes removed gives a 32-character hex key; the same key goes
        // into the post and into the shared link.
        String key = UUID.randomUUID().toString().replace("-", "");
        new ETVSharePostTask((String) mAppConfiguration.get(KEY_APP_ID), pVideo, shareUrl, key).execute();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, pVideo.getTitle());
        // Example: title Cats, share URL S and key K give the text "Cats S/K.html".
        share.putExtra(Intent.EXTRA_TEXT, pVideo.getTitle() + " " + shareUrl + "/" + key + ".html");
        activity.startActivity(Intent.createChooser(share, pVideo.getTitle()));
        if (mEventListener != null) {
            mEventListener.videoShared(pVideo);
        }
    }

    public boolean isSharing() {
        return mSharing;
    }

    public void shareFinished() {
        mSharing = false;
    }

    public void sourceLogoClicked() {
        ETVVideoInfo video = getCurrentVideo();
        Activity activity = mActivity.get();
        if (video != null && video.getExternalUrl() != null && activity != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.getExternalUrl())));
        }
    }

    public void videoPrepared(final ETVVideoFragment pFragment) {
        if (mEventListener != null) {
            mEventListener.videoPrepared();
        }
        ETVVideoInfo video = pFragment.getVideoInfo();
        Activity activity = mActivity.get();
        // The FreeWheel ad context is set only when both the app's resource flag and the video's
        // own flag allow it.
        if (activity != null && activity.getResources().getBoolean(R.bool.etvclient_freewheel_enabled)
                && video != null && video.isFreeWheelEnabled()) {
            AdManager adManager = new AdManager(video.getFreeWheelNetworkId(), video.getFreeWheelServerUrl());
            pFragment.setAdContext(adManager.newContext(video.getFreeWheelProfileId(), video.getFreeWheelSiteSectionId()));
        }
    }

    // ads

    public ViewGroup generateAdView() {
        Activity activity = mActivity.get();
        // Returns null when the Amazon ads resource flag is off, so callers must handle having no
        // ad view.
        if (activity == null || !activity.getResources().getBoolean(R.bool.etvclient_amazon_ads_enabled)) {
            return null;
        }
        // Each call builds a new layout and replaces mAdView, so refreshAdView reloads only the
        // latest one.
        mAdView = new AdLayout(activity, AdSize.SIZE_300x250);
        mAdView.loadAd();
        return mAdView;
    }

    public void refreshAdView() {
        if (mAdView != null) {
            mAdView.loadAd();
        }
    }

    public boolean isAdReady() {
        return mAdReady;
    }

    public boolean isAdPlaying() {
        return mAdPlaying;
    }

    /** Shows the ready preroll ad in {@link YuMeViewer}; the fragment starts when the ad ends. */
    public void playPrerollAd(final ETVVideoFragment pFragment) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        // The fragment is held weakly until adEnded starts it; a fragment that is gone by then is
        // not started.
        mAdFragment = new WeakReference<ETVVideoFragment>(pFragment);
        mAdPlaying = true;
        YuMe.prepare();
        Intent intent = new Intent(activity, YuMeViewer.class);
        intent.putExtra(YuMe.SCREEN_WIDTH, mScreenWidth);
        intent.putExtra(YuMe.SCREEN_HEIGHT, mScreenHeight);
        activity.startActivity(intent);
    }

    @Override
    public void YuMeApp_EventListener(final YuMeAdBlockType pAdBlockType, final YuMeAdEvent pAdEvent, final String pEventInfo) {
        if (mDebugMode) {
            Log.d(TAG, "YuMeApp_EventListener: " + pAdEvent + " " + pEventInfo);
        }
        // AD_READY marks an ad as available; completed, error and stopped all end the ad the same
        // way; any other event is only logged in debug mode.
        switch (pAdEvent) {
            case AD_READY:
                mAdReady = true;
                break;
            case AD_COMPLETED:
            case AD_ERROR:
            case AD_STOPPED:
                adEnded();
                break;
            default:
                break;
        }
    }

    private void adEnded() {
        mAdPlaying = false;
        mAdReady = false;
        Context viewer = YuMe.getActivityContext();
        // The viewer is closed only when YuMe's current context is the YuMeViewer activity.
        if (viewer instanceof YuMeViewer) {
            ((YuMeViewer) viewer).finish();
        }
        ETVVideoFragment fragment = mAdFragment.get();
        // The reference is cleared before the fragment starts, so a second end event finds nothing
        // to start.
        mAdFragment = new WeakReference<ETVVideoFragment>(null);
        if (fragment != null) {
            fragment.start(true);
        }
    }

    // helpers

    private ETVVideoInfo getCurrentVideo() {
        ETVChannelFragment fragment = mChannelFragment.get();
        return fragment == null ? null : fragment.getCurrentVideo();
    }

    private ETVChannelPager getChannelPager() {
        ETVChannelFragment fragment = mChannelFragment.get();
        // The pager is null before the fragment's view exists and after that view is destroyed.
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        return (ETVChannelPager) fragment.getView().findViewById(R.id.channelPager);
    }

    /** Web-view and task callbacks may arrive off the UI thread. */
    private void runOnUiThread(final Runnable pRunnable) {
        // On the main thread the runnable runs at once, before this method returns; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pRunnable.run();
        } else {
            mHandler.post(pRunnable);
        }
    }
}
