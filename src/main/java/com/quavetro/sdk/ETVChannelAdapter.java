package com.quavetro.sdk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.quavetro.sdk.youtube.ETVInitializationListener;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * ETVChannelAdapter maintains the data for a list of ETVVideoInfos.  Manages the fragments that display videos.
 */
@SuppressWarnings("WeakerAccess")
public final class ETVChannelAdapter extends FragmentStatePagerAdapter {
    /** Logging TAG for this class. */
    private static final String TAG = "EndlessChannelAdapter";
    /** ChannelInfo containing ordered list of VideoInfos, backing this adapter. */
    private ETVChannelInfo mChannelInfo;
    /** Weak reference to this adapter, used by the channel load listener so it does not keep the adapter alive. */
    private final WeakReference<ETVChannelAdapter> mSelf = new WeakReference<>(this);
    /** ArrayList of VideoInfo instances, contains one VideoInfo for each ETVVideoFragment in this adapter. */
    private final ArrayList<ETVVideoInfo> mVideos = new ArrayList<>();
    /** ArrayList of current WeakReferences to the Fragments managed by this ChannelAdapter. */
    private final ArrayList<WeakReference<Fragment>> mFragments = new ArrayList<>();
    /** ArrayList of current WeakReferences to the YouTubePlayers managed by this ChannelAdapter. */
    private final ArrayList<WeakReference<YouTubePlayer>> mYouTubePlayers = new ArrayList<>();
    /** True if we are previewing a video. */
    private volatile boolean mPreviewing = false;
    /** The index of the video that is being previewed. */
    private volatile int mPreviewPosition = -1;

    /**
     * Constructor for ChannelAdapter, simple does default base class initializations.
     * @param theFragmentManager Returned by calling getFragmentManager from the context.
     */
    public ETVChannelAdapter(FragmentManager theFragmentManager) {
        super(theFragmentManager);
    }

    /**
     * @copydoc FragmentPagerAdapter::getCount
     */
    @Override
    public int getCount() {
        return (mVideos != null)?mVideos.size():0;
    }

    /**
     * @copydoc FragmentPagerAdapter::getItem
     */
    @Override
    public Fragment getItem(int thePosition) {
        // Returns null for an out-of-range position. Otherwise it reuses the cached fragment for
        // the slot while it is still reachable and creates one only when the slot is empty or
        // collected. Each new fragment is stored back into mFragments at the same index.
        Fragment theFragment = null;
        if (thePosition >= 0 && thePosition < mVideos.size()) {
            ETVVideoFragment videoFragment;
            if (ETVClient.isDebugEnabled()) {
                Log.d(TAG, String.format("getItem: %d", thePosition));
            }
            // mFragments is rebuilt with one slot per video in setVideos, but the size check still
            // guards calls made before that.
            if (thePosition < mFragments.size() && mFragments.get(thePosition).get() != null) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "getItem: cached  p=" + thePosition);
                }

                theFragment = mFragments.get(thePosition).get();
            } else if (mVideos.get(thePosition).player == ETVVideoInfo.TYPE_YOUTUBE) {
                // YouTube-hosted video
                if (mVideos.get(thePosition).hasCheckedDirectData() && mVideos.get(thePosition).hasDirectData()) {
                    // A YouTube video whose direct data has been checked and found is played by
                    // ETVVideoFragment, like any non-YouTube video.
                    videoFragment = ETVVideoFragment.newInstance(thePosition, thePosition);
                    videoFragment.setVideoInfo(mVideos.get(thePosition));
                    mFragments.set(thePosition, new WeakReference<>(videoFragment));
                    theFragment = videoFragment;
                }else if (ETVClient.getInstance().isYouTubePlayerEnabled()) {
                    // Only the page at the channel's current position is initialized immediately.
                    // Other YouTube pages stay uninitialized until prepareAt or startAt finds no
                    // player for them.
                    YouTubePlayerSupportFragment ytFragment = YouTubePlayerSupportFragment.newInstance();
                    mFragments.set(thePosition, new WeakReference<>(ytFragment));
                    if (mChannelInfo.getCurrentPosition() == thePosition) {
                        if (ETVClient.isDebugEnabled()) {
                            Log.d(TAG, String.format("getItem: initializing YouTubePlayerFragment p=%s", thePosition));
                        }
                        //noinspection deprecation
                        ytFragment.initialize(ETVClient.getInstance().youTubeApiKey(),
                                                new ETVInitializationListener(this, thePosition));
                    }
                    theFragment = ytFragment;
                } else {
                    // Fallback used when the YouTube player is disabled, for example after errorAt
                    // turns it off.
                    theFragment = ETVWebViewPlayerFragment.newInstance(mVideos.get(thePosition));
                    mFragments.set(thePosition, new WeakReference<>(theFragment));
                }
            } else {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "getItem: initializing VideoFragment p=" + thePosition);
                }
                videoFragment = ETVVideoFragment.newInstance(thePosition, thePosition);
                videoFragment.setVideoInfo(mVideos.get(thePosition));
                mFragments.set(thePosition, new WeakReference<>(videoFragment));
                theFragment = videoFragment;
            }
        }

        return theFragment;
    }

    /**
     * Called when there is an error associated with a view in our view pager.
     * @param thePosition The position of the view that has an error.
     * @param theIsInitError True if the error is an initialization error, false otherwise.
     */
    public void errorAt(int thePosition, boolean theIsInitError) {

        if (ETVClient.getInstance().getDebugMode()) {
            Log.d(TAG, String.format("errorAt: position=%d", thePosition));
        }

        // getItem may create and cache a fragment here if the slot was empty. On an init error,
        // the YouTube player is disabled client-wide and the slot is emptied. The next getItem
        // then builds a web view player. The failed fragment is no longer in mFragments, so
        // getItemPosition reports POSITION_NONE for it after notifyDataSetChanged.
        if (theIsInitError && getItem(thePosition) instanceof YouTubePlayerSupportFragment) {
            ETVClient.getInstance().setYouTubePlayerEnabled(false);
            mFragments.set(thePosition, new WeakReference<Fragment>(null));
            notifyDataSetChanged();
        }

    }

    /**
     * Return the ETVVideoInfo for a view in the channel.
     * @param thePosition The position of the view of the video for which info is returned.
     * @return The ETVVideoInfo for the view specified by thePosition or null in the case of error.
     */
    protected ETVVideoInfo getVideo(int thePosition) {
        int videoCount = mVideos.size();
        // Returns null for an empty list or an out-of-range position.
        return (videoCount == 0 || thePosition < 0 || thePosition >= videoCount)?null:mVideos.get(thePosition);
    }

    /**
     * Set the ETVChannelInfo on this adapter, creating the VideoList on this adapter from ETVChannelInfo.
     * @param pChannelInfo The ETVChannelInfo instance to use to initialize this adapter.
     */
    public void setChannelInfo(ETVChannelInfo pChannelInfo) {
        mChannelInfo = pChannelInfo;
        // A loaded channel fills the lists now. Otherwise they stay as they were until the load
        // listener calls setVideos.
        if (mChannelInfo.isLoaded()) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "setChannelInfo: channel '" + mChannelInfo.getTitle() + "' is loaded");
            }

            setVideos();
        } else {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "setChannelInfo: channel '" + mChannelInfo.getTitle() + "' is not loaded");
            }

            mChannelInfo.setOnLoadedListener(new ETVChannelInfo.OnLoadedListener() {
                @Override
                public void loaded() {
                    // The listener holds the adapter only weakly. If the adapter is collected
                    // before loading ends, nothing is rebuilt.
                    ETVChannelAdapter channelAdapter = mSelf.get();
                    if (channelAdapter != null) {
                        channelAdapter.setVideos();
                    }
                }
            });
            ETVClient.getInstance().loadChannelConfiguration(mChannelInfo);
    }
    }

    /**
     * Rebuild the video, fragment and player lists of this adapter from the current channel info.
     */
    private void setVideos() {
        // The three lists are cleared and refilled together so index i refers to video i in each.
        // Fragment and player slots all start empty, so fragments created before the rebuild are
        // not reused.
        if (mChannelInfo != null) {
            mVideos.clear();
            mFragments.clear();
            mYouTubePlayers.clear();
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG,
                        "setVideos: " + mChannelInfo.getVideos().size() + " videos for channel '" +
                        mChannelInfo.getTitle() + "'");
            }

            for (ETVVideoInfo videoInfo : mChannelInfo.getVideos()) {
                mVideos.add(videoInfo);
                // Other methods bounds-check against mFragments and then index mYouTubePlayers and
                // mVideos with the same position. All three must stay the same size.
                mFragments.add(new WeakReference<Fragment>(null));
                mYouTubePlayers.add(new WeakReference<YouTubePlayer>(null));
            }
            if (mVideos.size() > 0) {
                // Each rebuild makes the first video the client's current video. An empty channel
                // leaves the current video unchanged.
                ETVClient.getInstance().setCurrentVideo(mVideos.get(0).getId());
            }
            // No change notification is sent when the client reports its context is no longer
            // alive.
            if (ETVClient.getInstance().isContextAlive()) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Getter for ChannelInfo.
     * @return The channel info visualized by this channel adapter, may be null.
     */
    public ETVChannelInfo getChannelInfo() {
        return mChannelInfo;
    }

    /**
     * Clear the preview state of this adapter, if a preview is active.
     */
    public void clearPreview() {
        // Does nothing when no preview is active.
        if (mPreviewPosition != -1 || mPreviewing) {
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "clearPreview: p=" + mPreviewPosition);
            }
            mPreviewing = false;
            mPreviewPosition = -1;
        }
    }

    /**
     * Release all media players managed by this adapter.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected void releaseAllMediaPlayers() {
        // Only fragments and players still reachable through their weak references are released.
        for (WeakReference<Fragment> fragmentRef : mFragments) {
            Fragment fragment = fragmentRef.get();
            if (fragment != null && fragment instanceof ETVVideoFragment) {
                    ((ETVVideoFragment) fragment).releaseMediaPlayer();
                }
            }

        for (WeakReference<YouTubePlayer> youTubePlayerRef : mYouTubePlayers) {
            YouTubePlayer youTubePlayer = youTubePlayerRef.get();
            if (youTubePlayer != null) {
                youTubePlayer.release();
            }
        }

    }

    /**
     * Return the position of the item specified by theMediaFragment, used internally to maintain and
     * restore current videos.
     *
     * @param theObject being checked for the presence of its video info in the adapter
     * @return The position of the theMediaFragment, or POSITION_NONE if it isn't in the adapter.
     */
    @Override
    public int getItemPosition(Object theObject) {
        // An ETVVideoFragment is kept while its video info is still in the list, matched with
        // equals. A YouTube fragment is kept only if that same instance is cached in mFragments.
        // Any other fragment, including web view players, is reported as POSITION_NONE.
        int itemPosition;
        ETVVideoInfo videoInfo = null;
        // With no videos, every existing page is reported as removed.
        if (mVideos.size() == 0) {
            itemPosition = POSITION_NONE;
        } else {
            if (theObject instanceof ETVVideoFragment) {
                videoInfo = ((ETVVideoFragment)theObject).getVideoInfo();
            }

            if (videoInfo != null) {
                itemPosition = (mVideos.indexOf(videoInfo) == -1)?POSITION_NONE:POSITION_UNCHANGED;
            } else if (theObject instanceof YouTubePlayerSupportFragment) {
                itemPosition = POSITION_NONE;
                for (WeakReference<Fragment> fragmentRef : mFragments) {
                    if (fragmentRef.get() == theObject) {
                        itemPosition = POSITION_UNCHANGED;
                        break;
                    }
                }
            } else {
                itemPosition = POSITION_NONE;
            }

        }

        return itemPosition;

    }

    /**
     * Return the ETVVideoInfo instance for the item at thePosition.
     *
     * @param thePosition The position (index) of the ETVVideoInfo to retrieve.
     * @return The ETVVideoInfo instance at thePosition or null if thePosition is out of range.
     */
    public ETVVideoInfo getVideoInfoAt(int thePosition) {
        return (thePosition < 0 || thePosition >= mVideos.size())?null:mVideos.get(thePosition);
    }

    /**
     * Returns the YouTubePlayer instance for the item at thePosition.
     *
     * @param thePosition The position (index) of the YouTubePlayer to retrieve.
     * @return The YouTubePlayer instance at thePosition or null.
     */
    public YouTubePlayer getYouTubePlayerAt(int thePosition) {
        // May return null when no player was set for the slot, it was released, or it has been
        // collected.
        return (thePosition < 0 || thePosition >= mYouTubePlayers.size())?
                    null:mYouTubePlayers.get(thePosition).get();
    }

    /**
     * Set the YouTubePlayer instance at thePosition; does nothing if thePosition is out of range.
     *
     * @param pPosition The position (index) of the YouTubePlayer to assigned.
     * @param pYouTubePlayer The youTubePlayer Object to hold at thePosition.
     */
    public void setPlayerAt(int pPosition, YouTubePlayer pYouTubePlayer) {
        if (pPosition >= 0 && pPosition < mYouTubePlayers.size()) {
            // Stored weakly, so this adapter does not keep the player alive.
            mYouTubePlayers.set(pPosition, new WeakReference<>(pYouTubePlayer));
        }
    }

    /**
     * Returns true if the component at pPosition is paused.
     * @param pPosition The position of the fragment to test.
     * @return True if the specified fragment is paused, false otherwise.
     */
    public boolean isPausedAt(int pPosition) {
        boolean isPaused = false;
        if (pPosition >= 0 && pPosition < mFragments.size()) {
            // getItem may create and cache a fragment for an empty slot, so this query can have
            // that side effect.
            Fragment fragment = getItem(pPosition);
            if (fragment != null) {
                if (fragment instanceof YouTubePlayerSupportFragment) {
                    YouTubePlayer youTubePlayer = mYouTubePlayers.get(pPosition).get();
                    // A YouTube page without a player reports false, not paused.
                    isPaused = youTubePlayer != null && !youTubePlayer.isPlaying();
                } else if (fragment instanceof ETVVideoFragment){
                    isPaused = ((ETVVideoFragment)fragment).isPaused();
                }
            }
        }

        return isPaused;
    }

    /**
     * Pause the player at thePosition.
     * @param pPosition The position of the player to pause.
     */
    public void pauseAt(int pPosition) {
        if (pPosition >= 0 && pPosition < mFragments.size()) {
            // getItem may create the fragment here, as in isPausedAt.
            Fragment fragment = getItem(pPosition);
            if (fragment != null) {
                if (fragment instanceof YouTubePlayerSupportFragment) {
                    YouTubePlayer youTubePlayer = mYouTubePlayers.get(pPosition).get();
                    if (youTubePlayer != null) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, "pauseAt: YTPF p=" + pPosition);
                        }

                        youTubePlayer.pause();
                    }
                } else if (fragment instanceof ETVVideoFragment) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "pauseAt: VF p=" + pPosition);
                    }
                    ((ETVVideoFragment)fragment).pauseMediaPlayer();
                } else if (fragment instanceof ETVWebViewPlayerFragment) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "pauseAt: WVPF p=" + pPosition);
                    }
                    ((ETVWebViewPlayerFragment)fragment).pauseWebViewPlayer();
                }
            }
        }
    }

    /**
     * Prepare/reset the player at thePosition.
     *
     * @param pPosition The position of the component to be prepared.
     */
    public void prepareAt(int pPosition) {
        // A YouTube page without a player is initialized here. One with a player tells the client
        // it is ready for playback before loading the video by externalId. Web view players are
        // not handled here.
        if (pPosition >= 0 && pPosition < mFragments.size()) {
            Fragment fragment = getItem(pPosition);
            if (fragment != null) {
                if (fragment instanceof YouTubePlayerSupportFragment) {
                    YouTubePlayer youTubePlayer = mYouTubePlayers.get(pPosition).get();
                    if (youTubePlayer == null) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, "prepareAt: YTPF no player p=" + pPosition);
                        }
                        ((YouTubePlayerSupportFragment)fragment)
                                .initialize(ETVClient.getInstance().youTubeApiKey(),
                                            new ETVInitializationListener(this, pPosition));
                    } else {
                        ETVClient.getInstance().readyForPlayback();
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, "prepareAt: YTPF p=" + pPosition);
                        }
                        youTubePlayer.loadVideo(mVideos.get(pPosition).externalId);
                    }
                } else if (fragment instanceof ETVVideoFragment) {
                    ((ETVVideoFragment)fragment).initMediaPlayer();
                }
            }
        }
    }

    /**
     * Preview video at position.
     *
     * @param pPosition The position in the channel/ChannelAdapter of the ETVVideoInfo/ETVVideoFragment to
     *                     preview.
     */
    public void previewAt(int pPosition) {
        // A repeated call for the position already being previewed does nothing, as does an
        // out-of-range position.
        if ((!mPreviewing || mPreviewPosition != pPosition) && pPosition >= 0 && pPosition < getCount()) {
            mPreviewing = true;
            mPreviewPosition = pPosition;
            if (ETVClient.getInstance().getDebugMode()) {
                Log.d(TAG, "previewAt: p=" + pPosition);
            }

            Fragment videoFragment = getItem(pPosition);
            // Only web view players need to be synchronized for a preview.
            if (videoFragment instanceof ETVWebViewPlayerFragment) {
                ((ETVWebViewPlayerFragment)videoFragment).synchronizeWebViewPlayer();
            }
        }
    }

    /**
     * Called refresh the screen for the fragment at pposition if necessary.
     *
     * @param pPosition The position of the view in this adapter that is shown first.
     */
    public void refreshAt(int pPosition) {
        if (pPosition >= 0 && pPosition < mFragments.size()) {
            // Any preview is cleared first. mFragments is read directly instead of calling
            // getItem, so no fragment is created here. Only a cached YouTube fragment is
            // restarted.
            clearPreview();
            Fragment displayedFragment = mFragments.get(pPosition).get();
            if (displayedFragment != null && displayedFragment instanceof YouTubePlayerSupportFragment) {
                startAt(pPosition);
            }

        }

    }

    /**
     * Release the player at thePosition.
     *
     * @param thePosition    The position of the component to be released.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void releaseAt(int thePosition) {
        if (thePosition >= 0 && thePosition < mFragments.size()) {
            Fragment fragment = getItem(thePosition);
            if (fragment != null) {
                if (fragment instanceof YouTubePlayerSupportFragment) {
                    YouTubePlayer youTubePlayer = mYouTubePlayers.get(thePosition).get();
                    if (youTubePlayer != null) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, "releaseAt: YTPF p=" + thePosition + " w=" + fragment.getView().getWidth()
                                + " h=" + fragment.getView().getHeight());
                        }
                        // The playback time is stored before release, and the slot is emptied so a
                        // later prepareAt or startAt initializes a new player.
                        mVideos.get(thePosition).setCurrentPosition(youTubePlayer.getCurrentTimeMillis());
                        youTubePlayer.release();
                        mYouTubePlayers.set(thePosition, new WeakReference<YouTubePlayer>(null));
                    }
                } else if (fragment instanceof ETVVideoFragment) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "releaseAt: VF p=" + thePosition);
                    }
                    ((ETVVideoFragment)fragment).releaseMediaPlayer();
                } else if (fragment instanceof ETVWebViewPlayerFragment) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "releaseAt: WVPF p=" + thePosition);
                    }
                    ((ETVWebViewPlayerFragment)fragment).releaseWebViewPlayer();
                }
            }
        }
    }

    /**
     * Rewind the player at thePosition to the beginning.
     *
     * @param thePosition    The position of the component to be rewound.
     */
    public void rewindAt(int thePosition) {
        if (thePosition >= 0 && thePosition < mFragments.size()) {
            Fragment fragment = getItem(thePosition);
            if (fragment != null) {
                // The stored position is reset even when the fragment has no player yet.
                mVideos.get(thePosition).setCurrentPosition(0);
                if (fragment instanceof YouTubePlayerSupportFragment) {
                    YouTubePlayer youTubePlayer = mYouTubePlayers.get(thePosition).get();
                    if (youTubePlayer != null) {
                        //noinspection ResourceType
                        youTubePlayer.seekToMillis(0);
                    }
                } else if (fragment instanceof ETVVideoFragment) {
                    ((ETVVideoFragment)fragment).rewind();
                } else if (fragment instanceof ETVWebViewPlayerFragment) {
                    ((ETVWebViewPlayerFragment) fragment).rewindWebViewPlayer();
                }
            }
        }
    }

    /**
     * Start the player at pPosition.
     *
     * @param pPosition The position in this ChannelAdapter of the component to start.
     * @param doTransition Passed on to ETVVideoFragment.start when a video fragment is started.
     */
    public void startAt(int pPosition, boolean doTransition) {
        if (pPosition >= 0 && pPosition < mFragments.size()) {
            Fragment fragment = getItem(pPosition);
            if (fragment != null) {
                if (fragment instanceof YouTubePlayerSupportFragment) {
                    YouTubePlayer youTubePlayer = mYouTubePlayers.get(pPosition).get();
                    // Without a player there is nothing to play, so the page is initialized
                    // instead.
                    if (youTubePlayer == null) {
                        if (ETVClient.getInstance().getDebugMode()) {
                            Log.d(TAG, "startAt: YTPF no player p=" + pPosition);
                        }
                        prepareAt(pPosition);
                    } else {
                        // No play call is made while the client is paused or while this player is
                        // already playing.
                        if (!ETVClient.getInstance().isPaused()) {
                            if (!youTubePlayer.isPlaying()) {
                                if (ETVClient.getInstance().getDebugMode()) {
                                    Log.d(TAG, "startAt: YTPF p=" + pPosition);
                                }
                                youTubePlayer.play();
                            }
                        }
                    }
                } else if (fragment instanceof ETVVideoFragment) {

                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, "startAt: ETVF p=" + pPosition + " a=" + doTransition);
                    }
                    // When an ad is ready, the preroll is played instead of starting the fragment,
                    // and doTransition is not used on that path.
                    if (ETVClient.getInstance().isAdReady()) {
                        ETVClient.getInstance().playPrerollAd((ETVVideoFragment) fragment);
                    } else {
                        ((ETVVideoFragment)fragment).start(doTransition);
                    }
                } else if (fragment instanceof ETVWebViewPlayerFragment) {
                    if (ETVClient.getInstance().getDebugMode()) {
                        Log.d(TAG, String.format("startAt: WVPF p=%d", pPosition));
                    }
                    ((ETVWebViewPlayerFragment)fragment).startWebViewPlayer();
                }
            }

        }

    }

    /**
     * Start the player at thePosition.  Defaults do transition flag to false.
     *
     * @param thePosition    The position in this ChannelAdapter of the component to start.
     */
    public void startAt(int thePosition) {
        startAt(thePosition, false);
    }

}
