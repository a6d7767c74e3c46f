/*
 * Builds a full-size overlay that starts invisible and holds three groups of controls: a top row
 * with home and play buttons, a right-hand column with the source logo and the title, and a bottom
 * row with rewind, share and, when favorites are enabled, a favorite toggle. All sizes come from
 * the screen size reported by the ETVClient singleton, minus the space taken by a medium rectangle
 * ad scaled by screen density. Each button click is forwarded to the ETVClient singleton.
 * updateVideoInfo later fills the logo, title, background and favorite state from an ETVVideoInfo,
 * reaching those views through weak references that the init step stores.
 */
package com.quavetro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.quavetro.sdk.tasks.ETVDownloadImageTask;
import com.google.android.gms.ads.AdSize;

import java.lang.ref.WeakReference;

/**
 * Layout for controls displayed over player containing status information.
 * <p/>
 */
public class ETVVideoOverlay extends RelativeLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "ETVVideoOverlay";

    /**
     * One listener is shared by every overlay. It checks the client for null before notifying it,
     * and updateVideoInfo attaches it to the logo only for videos that have an external URL.
     */
    private static final OnClickListener mSourceLogoClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            final ETVClient client = ETVClient.getInstance();
            if (client != null) {
                client.sourceLogoClicked();
            }
        }
    };

    /**
     * Set once in initVideoOverlay and read in updateVideoInfo; they stay null if init returned
     * early for a null context, which updateVideoInfo checks before reading them.
     */
    private WeakReference<ImageView> mVideoImage;

    private WeakReference<TextView> mVideoTitle;

    /**
     * Holds a null referent when favorites are disabled, so get() returns null instead of the
     * field itself being null.
     */
    private WeakReference<ViewSwitcher> mVideoFavorited;

    public ETVVideoOverlay(final Context pContext) {
        super(pContext);
        initVideoOverlay();
    }

    public ETVVideoOverlay(final Context pContext, final AttributeSet pAttrSet) {
        super(pContext, pAttrSet);
        initVideoOverlay();
    }

    public ETVVideoOverlay(final Context pContext, final AttributeSet pAttrSet, final int pDefStyle) {
        super(pContext, pAttrSet, pDefStyle);
        initVideoOverlay();
    }

    /**
     * Each of the three constructors calls this, so an overlay built in code or inflated from XML
     * gets the same view tree.
     */
    private void initVideoOverlay() {
        if (getContext() == null) {
            return;
        }
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The overlay starts hidden; this method never makes it visible.
        this.setVisibility(INVISIBLE);

        // Space left beside a medium rectangle ad
        final int buttonScaleHeight = (ETVClient.getInstance().getScreenHeight() - (int) (AdSize.MEDIUM_RECTANGLE.getHeight() * ETVClient.getInstance()
                        .getScreenDensity()) - 40);
        // Worked example with a 1280x720 screen at density 2 and the 300x250 medium rectangle:
        // width is 1280 - 600 - 40 = 640 and height is 720 - 500 - 40 = 180.
        final int buttonScaleWidth = (ETVClient.getInstance().getScreenWidth() - (int) (AdSize.MEDIUM_RECTANGLE
                        .getWidth() * ETVClient.getInstance().getScreenDensity()) - 40);

        // The top buttons take the smaller of one sixth of the screen height and the space left
        // beside the ad; with the numbers above, 720 / 6 = 120 is below 180, so they are 120 px
        // square.
        final int topLevelButtonMaxSize = ETVClient.getInstance().getScreenHeight() / 6;
        int topLevelButtonSize = 0;
        if (topLevelButtonMaxSize < buttonScaleHeight) {
            topLevelButtonSize = topLevelButtonMaxSize;
        } else {
            topLevelButtonSize = buttonScaleHeight;
        }

        final RelativeLayout topControlsContainer = new RelativeLayout(getContext());
        final RelativeLayout.LayoutParams topControlsLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
        // Margins of 20 px on the left, top and right; none at the bottom.
        topControlsLayoutParams.setMargins(10 * 2, 10 * 2, 10 * 2, 0);
        topControlsContainer.setLayoutParams(topControlsLayoutParams);
        this.addView(topControlsContainer);

        final ImageView playButton = new ImageView(getContext());
        playButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_play));
        playButton.setScaleType(ScaleType.FIT_XY);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The play button only resumes playback and does not change the overlay's
                // visibility here.
                ETVClient.getInstance().resumed();
            }
        });
        final RelativeLayout.LayoutParams playButtonLayoutParams = new RelativeLayout.LayoutParams(topLevelButtonSize, topLevelButtonSize);
        // The play button is pinned right. The home button gets no rule, so RelativeLayout places
        // it at the top left of the same container.
        playButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        playButton.setLayoutParams(playButtonLayoutParams);
        topControlsContainer.addView(playButton);

        final ImageView homeButton = new ImageView(getContext());
        homeButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_home));
        homeButton.setScaleType(ScaleType.FIT_XY);
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                ETVClient.getInstance().changeChannel();
            }
        });
        final RelativeLayout.LayoutParams homeButtonLayoutParams = new RelativeLayout.LayoutParams(topLevelButtonSize, topLevelButtonSize);
        homeButton.setLayoutParams(homeButtonLayoutParams);
        topControlsContainer.addView(homeButton);

        final LinearLayout infoControlsContainer = new LinearLayout(getContext());
        // The info column uses the same width as the space beside the ad, is aligned right and is
        // centered vertically in the overlay.
        final RelativeLayout.LayoutParams infoControlsLayoutParams = new RelativeLayout.LayoutParams(buttonScaleWidth, LayoutParams.WRAP_CONTENT);
        infoControlsLayoutParams.setMargins(0, 0, 10 * 2, 0);
        infoControlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        infoControlsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        infoControlsContainer.setLayoutParams(infoControlsLayoutParams);
        infoControlsContainer.setPadding(10 * 2, 10 * 2, 10 * 2, 10 * 2);
        infoControlsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        infoControlsContainer.setOrientation(LinearLayout.VERTICAL);
        this.addView(infoControlsContainer);

        final ETVChannelLogoImageView channelLogo = new ETVChannelLogoImageView(getContext());
        // The logo is a square a quarter of the column width, for example 640 / 4 = 160 px.
        final LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(buttonScaleWidth / 4, buttonScaleWidth / 4);
        logoLayoutParams.setMargins(10 * 2, 10 * 2, 10 * 2, 10 * 2);
        channelLogo.setLayoutParams(logoLayoutParams);
        channelLogo.setScaleType(ScaleType.CENTER_CROP);
        infoControlsContainer.addView(channelLogo);
        // A weak reference lets updateVideoInfo reach this view without the overlay holding it
        // strongly.
        mVideoImage = new WeakReference<ImageView>(channelLogo);

        final TextView titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTypeface(ETVClient.getInstance().mTypeface);
        titleView.setTextColor(Color.WHITE);
        infoControlsContainer.addView(titleView);
        mVideoTitle = new WeakReference<TextView>(titleView);

        final LinearLayout bottomControlsContainer = new LinearLayout(getContext());
        final RelativeLayout.LayoutParams bottomControlsLayoutParams = new RelativeLayout.LayoutParams(buttonScaleWidth, LayoutParams.WRAP_CONTENT);
        bottomControlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bottomControlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomControlsLayoutParams.setMargins(0, 0, 10 * 2, 10 * 2);
        bottomControlsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomControlsContainer.setOrientation(LinearLayout.HORIZONTAL);
        bottomControlsContainer.setLayoutParams(bottomControlsLayoutParams);
        this.addView(bottomControlsContainer);

        int bottomLevelButtonSize = 0;
        // The bottom buttons take the smaller of one fifth of the column width and the top button
        // size; with 640 px, 640 / 5 = 128 is larger than 120, so they are 120 px.
        if (buttonScaleWidth / 5 < topLevelButtonSize) {
            bottomLevelButtonSize = buttonScaleWidth / 5;
        } else {
            bottomLevelButtonSize = topLevelButtonSize;
        }

        final ImageView rewindButton = new ImageView(getContext());
        rewindButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_rewind));
        final LinearLayout.LayoutParams rewindButtonLayoutParams = new LinearLayout.LayoutParams(bottomLevelButtonSize, bottomLevelButtonSize);
        rewindButton.setLayoutParams(rewindButtonLayoutParams);
        rewindButton.setScaleType(ScaleType.FIT_XY);
        rewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                final ETVClient client = ETVClient.getInstance();
                // Rewind is requested first and playback is then resumed, so one tap both rewinds
                // and restarts the video.
                client.requestRewind();
                client.resumed();
            }
        });
        bottomControlsContainer.addView(rewindButton);

        final ImageView shareButton = new ImageView(getContext());
        shareButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_share));
        final LinearLayout.LayoutParams shareButtonLayoutParams = new LinearLayout.LayoutParams(bottomLevelButtonSize, bottomLevelButtonSize);
        shareButton.setLayoutParams(shareButtonLayoutParams);
        shareButton.setScaleType(ScaleType.FIT_XY);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                ETVClient.getInstance().shareStarted();
            }
        });
        bottomControlsContainer.addView(shareButton);
        // The switcher's child order is the contract: child 0 is the not-favorited icon and child
        // 1 the favorited one. Both updateVideoInfo and its click handler rely on these indices.
        if (ETVClient.getInstance().isFavoritesEnabled()) {
            final ViewSwitcher favoritingSwitcher = new ViewSwitcher(getContext());
            final ImageView favoriteButton = new ImageView(getContext());
            favoriteButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_like));
            // Both icons reuse the share button's params, so the toggle matches the other bottom
            // buttons in size.
            favoriteButton.setLayoutParams(shareButtonLayoutParams);
            favoriteButton.setScaleType(ScaleType.FIT_XY);
            final ImageView favoritedButton = new ImageView(getContext());
            favoritedButton.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_action_liked));
            favoritedButton.setLayoutParams(shareButtonLayoutParams);
            favoritedButton.setScaleType(ScaleType.FIT_XY);
            favoritingSwitcher.addView(favoriteButton);
            favoritingSwitcher.addView(favoritedButton);
            mVideoFavorited = new WeakReference<ViewSwitcher>(favoritingSwitcher);
            bottomControlsContainer.addView(favoritingSwitcher);
        } else {
            mVideoFavorited = new WeakReference<ViewSwitcher>(null);
        }
    }

    /**
     * Does nothing for a null video or when the views were never built; it also stops if the logo
     * or title view has already been collected.
     */
    protected void updateVideoInfo(final ETVVideoInfo videoInfo) {
        if (videoInfo == null || mVideoTitle == null || mVideoImage == null) {
            return;
        }
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, String.format("updateVideoInfo: %s", videoInfo.getTitle()));
        }

        final ImageView videoImage = mVideoImage.get();
        final TextView videoTitle = mVideoTitle.get();
        // When favorites are disabled this get() returns null, and the favorite block below is
        // skipped.
        final ViewSwitcher videoFavorited = mVideoFavorited.get();
        if (videoImage == null || videoTitle == null) {
            return;
        }
        // A positive resource id wins. Otherwise the logo is downloaded from its URL, which may be
        // null. The image's tag names the video shown, so a download for an earlier video that
        // finishes later is dropped.
        videoImage.setTag(videoInfo);
        // The context and its resources must be present before a drawable can be loaded from the
        // resource id.
        if (videoInfo.getLogoResource() > 0 && getContext() != null && getContext().getResources() != null) {
            videoImage.setImageDrawable(getContext().getResources().getDrawable(videoInfo.getLogoResource()));
        } else {
            final ETVDownloadImageTask videoImageDownloader = new ETVDownloadImageTask(videoImage, videoImage, videoInfo);
            videoImageDownloader.execute(videoInfo.getLogoUrl());
        }
        // The listener is cleared when there is no external URL, so a logo does not keep the click
        // handler left from a previous video.
        if (videoInfo.getExternalUrl() != null) {
            videoImage.setOnClickListener(mSourceLogoClickListener);
        } else {
            videoImage.setOnClickListener(null);
        }
        // YouTube videos get the opaque background color; every other player type gets the default
        // overlay color.
        if (videoInfo.getPlayer() == ETVVideoInfo.TYPE_YOUTUBE) {
            this.setBackgroundResource(R.color.channel_overlay_opaque_background);
        } else {
            this.setBackgroundResource(R.color.channel_overlay_background);
        }

        videoTitle.setText(videoInfo.getTitle());
        if (videoFavorited != null) {
            // Both fades last 100 ms. The old icon accelerates out and the new one decelerates in.
            final AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(100);
            fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
            final AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(100);
            fadeInAnimation.setInterpolator(new DecelerateInterpolator());
            videoFavorited.setOutAnimation(fadeOutAnimation);
            videoFavorited.setInAnimation(fadeInAnimation);
            // The listener captures this call's videoInfo and is installed again on every update,
            // so clicks always report the video shown now. Tapping child 0 moves to child 1 and
            // reports a favorite; tapping child 1 moves back and reports an unfavorite.
            final OnClickListener favoriteClicked = new OnClickListener() {
                public void onClick(final View v) {
                    if (v instanceof ViewSwitcher) {
                        if (((ViewSwitcher) v).getDisplayedChild() == 0) {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.v(TAG, "favorited: id=" + videoInfo.getId());
                            }
                            ((ViewSwitcher) v).showNext();
                            ETVClient.getInstance().videoFavorited(videoInfo);
                        } else {
                            if (ETVClient.getInstance().getDebugMode()) {
                                Log.v(TAG, "unfavorited: id=" + videoInfo.getId());
                            }
                            ((ViewSwitcher) v).showPrevious();
                            ETVClient.getInstance().videoUnfavorited(videoInfo);
                        }
                    }
                }
            };
            // The initial icon comes from the video's stored favorited flag: child 1 when it is
            // favorited, child 0 when it is not.
            if (videoInfo.getFavorited()) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "updateVideoInfo: favorited");
                }
                videoFavorited.setDisplayedChild(1);
            } else {
                videoFavorited.setDisplayedChild(0);
            }
            videoFavorited.setOnClickListener(favoriteClicked);
        }
    }
}
