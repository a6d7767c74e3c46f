package com.quavetro.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdSize;

import java.lang.ref.WeakReference;

/**
 * <code>ETVChannelFragment</code> manages the rendering of a given channel.
 */
public class ETVChannelFragment extends Fragment {

    /** Logging tag. */
    private static final String TAG = "ETVChannelFragment";

    /** Alpha to apply for the channel overlay when hidden (fully transparent). */
    private static final float CHANNEL_OVERLAY_ALPHA_HIDDEN = 0.0f;
    /** Alpha to apply for the channel overlay when shown (fully opaque). */
    private static final float CHANNEL_OVERLAY_ALPHA_SHOWN  = 1.0f;

    /** Duration in milliseconds for the overlay hiding animation. */
    private static final long CHANNEL_OVERLAY_HIDE_DURATION = 200;

    /** Duration in milliseconds for the overlay showing animation. */
    private static final long CHANNEL_OVERLAY_SHOW_DURATION = 200;

    /** Active instance of {@link ETVChannelAdapter} for the channel. */
    private ETVChannelAdapter mChannelAdapter;

    /** Info for the channel being rendered. */
    private ETVChannelInfo mChannelInfo;

    /** Weak reference to this object. */
    private final WeakReference<ETVChannelFragment> mSelf = new WeakReference<ETVChannelFragment>(this);

    /**
     * Create a new <code>ETVChannelFragment</code> object.
     *
     * @param   pChannelInfo    Channel data to use to load the correct videos
     * @param   pFragmentManager    Instance of <code>FragmentManager</code> controlling
     *                              this fragment
     */
    public ETVChannelFragment(final FragmentManager pFragmentManager, final ETVChannelInfo pChannelInfo) {
        // The instance is retained across activity recreation (see below), so this adapter and
        // channel info outlive any single view and are rebound in each onCreateView.
        mChannelInfo = pChannelInfo;
        mChannelAdapter = new ETVChannelAdapter(pFragmentManager);

        // An already loaded channel feeds the adapter at once. Otherwise the listener is
        // registered before the load is requested, so even a load that completes during
        // loadChannelConfiguration still reaches it.
        if (pChannelInfo.isLoaded()) {
            mChannelAdapter.setChannelInfo(pChannelInfo);
        } else {
            mChannelInfo.setOnLoadedListener(new ETVChannelInfo.OnLoadedListener() {
                @Override
                public void loaded() {
                    // The callback reaches the fragment through mSelf and does nothing once that
                    // reference is cleared.
                    ETVChannelFragment self = mSelf.get();
                    if (self != null) {
                        self.mChannelAdapter.setChannelInfo(pChannelInfo);
                        // The load can finish before onCreateView has run. In that case there is
                        // no view yet, and onCreateView updates the coming-soon view itself when
                        // it finds the channel loaded.
                        if (self.getView() != null) {
                            ETVComingSoon comingSoon = (ETVComingSoon) self.getView().findViewById(R.id.channelComingSoon);
                            if (comingSoon != null) {
                                comingSoon.updateChannelInfo(pChannelInfo);
                            }
                        }
                    }
                }
            });
            ETVClient.getInstance().loadChannelConfiguration(mChannelInfo);
        }

        // The retained instance keeps mChannelAdapter, and with it any media players, alive until
        // onDestroy.
        setRetainInstance(true);
        ETVClient.getInstance().registerChannelFragment(this);
    }

    /**
     * Logs the call when in debug mode.
     *
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(final Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);

        if (ETVClient.getInstance().getDebugMode()) {
            Log.d(TAG, "onActivityCreated:");
        }
    }

    /**
     * Catches calls to create the view for this fragment and instantiates the correct
     * layout.  Responsible for setting up listeners for {@link ETVChannelPager} and updating
     * view components.
     *
     * @param   pLayoutInflater Instance of <code>LayoutInflater</code> to create views
     * @param   pContainer  Parent view
     * @param   pSavedInstanceState Saved instance state, if any
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(final LayoutInflater pLayoutInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = pLayoutInflater.inflate(R.layout.channel_fragment, pContainer, false);
        if (view != null) {
            ETVChannelPager channelPager = (ETVChannelPager) view.findViewById(R.id.channelPager);
            if (channelPager != null) {
                channelPager.setAdapter(mChannelAdapter);
                // getCurrentPosition clamps into the video range, and gives 0 for an empty
                // channel.
                channelPager.setCurrentItem(mChannelInfo.getCurrentPosition());
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "onCreateView: cp=" + mChannelInfo.getCurrentPosition());
                }

                channelPager.setOnPageChangeListener(new ETVVideoChangeListener(mChannelAdapter, channelPager));

                ETVVideoOverlay channelOverlay = (ETVVideoOverlay) view.findViewById(R.id.channelOverlay);
                // The overlay starts with the info of whichever video the pager was just
                // positioned on.
                channelOverlay.updateVideoInfo(mChannelAdapter.getVideo(channelPager.getCurrentItem()));

                RelativeLayout.LayoutParams adViewParams = null;
                // An AdLayout gets a fixed 300x250 size scaled by screen density; at density 2.0
                // that is 600x500 px. Any other ad view wraps its content.
                ViewGroup adView = ETVClient.getInstance().generateAdView();
                if ((adView != null) && (adView instanceof AdLayout)) {
                    adViewParams = new RelativeLayout.LayoutParams(
                            (int) (AdSize.SIZE_300x250.getWidth()  * ETVClient.getInstance().getScreenDensity()),
                            (int) (AdSize.SIZE_300x250.getHeight() * ETVClient.getInstance().getScreenDensity()));
                } else {
                    adViewParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                }
                adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                adViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // These margins are raw pixels and are not density-scaled: 20 px from the left and
                // 20 px from the bottom.
                adViewParams.setMargins(20,  0,  0,  20);
                if (adView != null) {
                    channelOverlay.addView(adView, adViewParams);
                }
            }

            // Only a loaded channel is pushed here; an unloaded one is pushed later by the load
            // listener in the constructor.
            ETVComingSoon comingSoon = (ETVComingSoon) view.findViewById(R.id.channelComingSoon);
            if ((comingSoon != null) && mChannelInfo.isLoaded()) {
                comingSoon.updateChannelInfo(mChannelInfo);
            }
        }

        return view;
    }

    /**
     * Triggered when destroying this fragment.
     *
     * <ol>
     * <li>Releases any held media players maintained by the active
     * {@link ETVChannelAdapter}.</li>
     * </ol>
     *
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "onDestroy");
        }

        // Players are released before the superclass teardown, because the retained adapter is the
        // only holder of them.
        mChannelAdapter.releaseAllMediaPlayers();
        super.onDestroy();
    }

    /**
     * Triggered when detaching this fragment from the parent activity.
     *
     * <ol>
     * <li>Forwards the method call to the parent class (no-op).</li>
     * </ol>
     *
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "onDetach");
        }

        super.onDetach();
    }

    /**
     * Returns the currently-visible {@link ETVVideoInfo} instance.
     *
     * @return  {@link ETVVideoInfo} instance for the current video
     */
    protected ETVVideoInfo getCurrentVideo() {
        // This is null when there is no view or no pager.
        ETVVideoInfo retInfo = null;

        if (getView() != null) {
            ETVChannelPager channelPager = (ETVChannelPager) getView().findViewById(R.id.channelPager);
            if (channelPager != null) {
                retInfo = mChannelAdapter.getVideo(channelPager.getCurrentItem());
            }
        }

        return retInfo;
    }

    /**
     * Hides the "coming soon" view.
     */
    protected void hideComingSoon() {
        if (getView() != null) {
            ETVComingSoon comingSoon = (ETVComingSoon) getView().findViewById(R.id.channelComingSoon);
            if (comingSoon != null) {
                comingSoon.setVisibility(RelativeLayout.GONE);
            }
        }
    }

    /**
     * Hide the current channel overlay display.
     */
    protected void hideOverlay() {
        if (getView() != null) {
            ETVChannelPager channelPager = (ETVChannelPager) getView().findViewById(R.id.channelPager);
            if (channelPager != null) {
                // Hiding the overlay also starts playback of the current item, before the fade
                // begins.
                mChannelAdapter.startAt(channelPager.getCurrentItem());

                final RelativeLayout channelOverlay = (RelativeLayout) getView().findViewById(R.id.channelOverlay);
                if (channelOverlay != null) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(CHANNEL_OVERLAY_ALPHA_SHOWN, CHANNEL_OVERLAY_ALPHA_HIDDEN);

                    alphaAnimation.setDuration(CHANNEL_OVERLAY_HIDE_DURATION);
                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Visibility becomes GONE only after the fade, so the fade stays
                            // visible. Afterwards the overlay takes no layout space or touches.
                            channelOverlay.setVisibility(RelativeLayout.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // no-op
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // no-op
                        }
                    });

                    channelOverlay.startAnimation(alphaAnimation);
                }
            }
        }
    }

    /**
     * Does nothing.
     */
    protected void notifyComingSoon() {

    }

    /**
     * Show the channel overlay.
     */
    protected void showOverlay() {
        if (getView() != null) {
            RelativeLayout channelOverlay = (RelativeLayout) getView().findViewById(R.id.channelOverlay);
            if (channelOverlay != null) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.v(TAG, "showOverlay");
                }

                // The ad is refreshed and the overlay made VISIBLE before animating, because a
                // GONE view would not draw the fade-in. The fade starts from alpha 0, so the
                // overlay does not flash fully opaque.
                ETVClient.getInstance().refreshAdView();
                channelOverlay.setVisibility(RelativeLayout.VISIBLE);

                AlphaAnimation alphaAnimation = new AlphaAnimation(CHANNEL_OVERLAY_ALPHA_HIDDEN, CHANNEL_OVERLAY_ALPHA_SHOWN);
                alphaAnimation.setDuration(CHANNEL_OVERLAY_SHOW_DURATION);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                channelOverlay.startAnimation(alphaAnimation);
            }
        }
    }

    /**
     * Starts playback at the current position for this channel.
     *
     * @return  <code>true</code> if the playback was started, <code>false</code> otherwise
     */
    protected boolean startPlayback() {
        boolean retValue = false;

        if (getView() != null) {
            hideComingSoon();

            ETVChannelPager channelPager = (ETVChannelPager) getView().findViewById(R.id.channelPager);
            if (channelPager != null) {
                if (mChannelAdapter.getVideo(channelPager.getCurrentItem()).getPlayer() == ETVVideoInfo.TYPE_YOUTUBE) {
                    mChannelAdapter.startAt(channelPager.getCurrentItem());
                } else {
                    mChannelAdapter.startAt(channelPager.getCurrentItem());
                }
                // The result is true whenever the pager exists, independent of what startAt does.
                retValue = true;
            }
        }

        return retValue;
    }

    /**
     * Updates the current visible information panel.
     */
    protected void updateOverlay() {
        if (getView() != null) {
            ETVVideoOverlay channelOverlay = (ETVVideoOverlay) getView().findViewById(R.id.channelOverlay);
            if (channelOverlay != null) {
                // getCurrentVideo may pass null here when the pager is missing.
                channelOverlay.updateVideoInfo(getCurrentVideo());
            }
        }
    }

    /**
     * Returns the channel this fragment is managing.
     *
     * @return  {@link ETVChannelInfo} instance for the current channel
     */
    protected ETVChannelInfo getChannelInfo() {
        return mChannelInfo;
    }
}
