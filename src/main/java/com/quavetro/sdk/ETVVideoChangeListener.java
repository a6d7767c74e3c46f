/*
 * Keeps the client's current video and the channel's saved position in step with the pager. When a
 * page is selected, it records the video being left, releases that page, stores the new position
 * in the channel info, makes the new video current, and reports the move with its direction. It
 * then starts the new page unless playback is paused. When scrolling settles, it refreshes the
 * page in view.
 */
package com.quavetro.sdk;

import android.support.v4.view.ViewPager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * <code>ETVVideoChangeListener</code> follows the pages of an {@link ETVChannelPager}: it releases
 * the video left, makes the selected one current and starts it.
 */
public class ETVVideoChangeListener implements ViewPager.OnPageChangeListener {
    private static final String TAG = "ETVVideoChangeListener";

    private final WeakReference<ETVChannelAdapter> mChannelAdapter;
    private final WeakReference<ETVChannelPager> mChannelPager;
    /**
     * Holds the last page handled, because onPageSelected is given only the new position.
     */
    private int mCurrentPosition;

    public ETVVideoChangeListener(final ETVChannelAdapter pChannelAdapter, final ETVChannelPager pChannelPager) {
        mChannelAdapter = new WeakReference<ETVChannelAdapter>(pChannelAdapter);
        mChannelPager = new WeakReference<ETVChannelPager>(pChannelPager);
        mCurrentPosition = pChannelPager.getCurrentItem();
        // A reopened channel shows the page it was left on: that page's video is the current one.
        ETVVideoInfo video = pChannelAdapter.getVideoInfoAt(mCurrentPosition);
        if (video != null) {
            // ETVClient.initialize must already have run; a null instance throws here and in the
            // methods below.
            ETVClient.getInstance().setCurrentVideo(video.getId());
        }
    }

    @Override
    public void onPageSelected(final int pPosition) {
        ETVChannelAdapter channelAdapter = mChannelAdapter.get();
        // Selecting the page that is already current does nothing, so its video is not released
        // and restarted.
        if (channelAdapter == null || pPosition == mCurrentPosition) {
            return;
        }
        if (ETVClient.getInstance().getDebugMode()) {
            Log.d(TAG, "onPageSelected: " + mCurrentPosition + " -> " + pPosition);
        }
        int previousPosition = mCurrentPosition;
        // Read before releaseAt and before mCurrentPosition moves, so the event reports the page
        // that was left.
        ETVVideoInfo previousVideo = channelAdapter.getVideoInfoAt(previousPosition);
        channelAdapter.releaseAt(previousPosition);
        mCurrentPosition = pPosition;
        if (channelAdapter.getChannelInfo() != null) {
            channelAdapter.getChannelInfo().setCurrentPosition(pPosition);
        }
        ETVVideoInfo video = channelAdapter.getVideoInfoAt(pPosition);
        if (video != null) {
            ETVClient.getInstance().setCurrentVideo(video.getId());
        }
        // The direction is the difference in position: from 3 to 4 gives 1, from 3 to 2 gives -1,
        // and a jump of several pages gives a larger value.
        ETVClient.getInstance().videoChanged(previousVideo, pPosition - previousPosition);
        // While paused, the new page becomes current but is not started.
        if (!ETVClient.getInstance().isPaused()) {
            channelAdapter.startAt(pPosition, true);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int pState) {
        ETVChannelAdapter channelAdapter = mChannelAdapter.get();
        ETVChannelPager channelPager = mChannelPager.get();
        // Refreshes only once the pager is at rest, so dragging and settling states trigger
        // nothing.
        if (pState == ViewPager.SCROLL_STATE_IDLE && channelAdapter != null && channelPager != null) {
            channelAdapter.refreshAt(channelPager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrolled(final int pPosition, final float pPositionOffset, final int pPositionOffsetPixels) {
        // nothing to do while the pages move
    }
}
