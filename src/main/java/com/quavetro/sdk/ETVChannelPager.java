package com.quavetro.sdk;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

/**
 * The <code>ETVChannelPager</code> manages rendering of a channel and enabling
 * transitions between raw videos.
 */
public class ETVChannelPager extends ViewPager {
    /** Default x motion position (no motion yet). */
    private static final float DEFAULT_INITIAL_X     = -1.0f;
    /** Default y motion position (no motion yet). */
    private static final float DEFAULT_INITIAL_Y     = -1.0f;

    private static final String TAG = "ETVChannelPager";

    /** Reference to context information. */
    private final WeakReference<Context>    mContext;
    /** Initial event's x position. */
    private float                           mInitialX            = DEFAULT_INITIAL_X;
    /** Initial event's y position. */
    private float                           mInitialY            = DEFAULT_INITIAL_Y;
    /** Minimum movement for tracking the user's swipe motion. */
    private int                             mTouchSlop;

    /**
     * Creates a new <code>ETVChannelPager</code> object.
     *
     * @param   pContext    Application context
     */
    public ETVChannelPager(Context pContext) {
        super(pContext);
        // The context is held weakly; initChannelPager reads it only during construction.
        mContext = new WeakReference<Context>(pContext);
        initChannelPager();
    }

    /**
     * Creates a new <code>ETVChannelPager</code> object.
     *
     * @param   pContext    Application context
     * @param   pAttributeSet   Attribute set for the new object
     */
    public ETVChannelPager(Context pContext, AttributeSet pAttributeSet) {
        super(pContext, pAttributeSet);
        mContext = new WeakReference<Context>(pContext);
        initChannelPager();
    }

    /**
     * Advance to the next video in the channel.
     */
    public void advance() {
        ETVChannelAdapter channelAdapter = (ETVChannelAdapter) getAdapter();
        if (channelAdapter != null) {
            // On the last item, advancing moves to the next channel instead of a next video.
            // Without an adapter nothing happens.
            if (getCurrentItem() < (channelAdapter.getCount() - 1)) {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "advance: next video");
                }

                setCurrentItem(getCurrentItem() + 1, true);
            } else {
                if (ETVClient.getInstance().getDebugMode()) {
                    Log.d(TAG, "advance: next channel");
                }

                ETVClient.getInstance().changeChannel();
            }
        }
    }

    /**
     * Initialize the channel pager.
     *
     * <ol>
     * <li>If there is a function-valid set of context data, initialize the channel pager.</li>
     * <li>Get the touch slope to use for the configuration.</li>
     * </ol>
     */
    private void initChannelPager() {
        Context context = mContext.get();
        if (context != null) {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
            // If the context was already cleared, mTouchSlop stays 0, and then any horizontal
            // movement counts as a drag.
            mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(viewConfiguration);
        }
    }

    /**
     * Intercepts touch events on the view.
     *
     * <ol>
     * <li>Handle the touch event based upon the event's action.</li>
     * <li>Pass the action up to the parent class as appropriate.</li>
     * </ol>
     *
     * @param   pEvent  Incoming motion event to handle
     *
     * @return  <code>true</code> if the motion event was handled, or <code>false</code> otherwise
     *
     * @see android.view.View#onTouchEvent(MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        if (ETVClient.getInstance().getDebugMode()) {
            Log.v(TAG, "onTouchEvent");
        }

        boolean returnValue = false;
        ETVChannelAdapter channelAdapter = (ETVChannelAdapter) getAdapter();

        // -1 marks "no gesture started". This seeds the start point when a move arrives without a
        // preceding ACTION_DOWN.
        if (mInitialX == DEFAULT_INITIAL_X) {
            mInitialX = pEvent.getX();
        }
        if (mInitialY == DEFAULT_INITIAL_Y) {
            mInitialY = pEvent.getY();
        }
        final float xDistance = Math.abs(pEvent.getX() - mInitialX);
        final float xDelta    = pEvent.getX() - mInitialX;
        final float yDistance = Math.abs(pEvent.getY() - mInitialY);
        final float yDelta    = pEvent.getY() - mInitialY;

        int pagerPosition = getCurrentItem();

        if (channelAdapter != null) {
            // The mask strips the pointer index bits so multi-touch actions still match these
            // cases.
            switch (pEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mInitialX = pEvent.getX();
                    mInitialY = pEvent.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mInitialX = DEFAULT_INITIAL_X;
                    mInitialY = DEFAULT_INITIAL_Y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Past the slop, the neighbour in the drag direction is previewed. Dragging
                    // left (negative delta) previews the next item, and the bounds checks prevent
                    // previewing beyond either end.
                    if (xDistance >= mTouchSlop) {
                        if ((xDelta < 0.0f) && (pagerPosition < (channelAdapter.getCount() - 1))) {
                            channelAdapter.previewAt(pagerPosition + 1);
                        } else if ((xDelta > 0.0f) && (pagerPosition > 0)) {
                            channelAdapter.previewAt(pagerPosition - 1);
                        }
                    }
                    break;
                // A release within the slop on both axes counts as a tap and pauses playback.
                case MotionEvent.ACTION_UP:
                    // see if we trip the touch slop value
                    if ((xDistance < mTouchSlop) && (yDistance < mTouchSlop)) {
                        // only pause if not already paused
                        if (!channelAdapter.isPausedAt(getCurrentItem())) {
                            channelAdapter.pauseAt(getCurrentItem());
                            ETVClient.getInstance().paused();
                        }
                    }
                    // The start point is reset so the next gesture measures from its own
                    // ACTION_DOWN.
                    mInitialX = DEFAULT_INITIAL_X;
                    mInitialY = DEFAULT_INITIAL_Y;
                    break;
            }

            // Every event still reaches ViewPager so paging works. Without an adapter the event is
            // not handled and false is returned.
            returnValue = super.onTouchEvent(pEvent);
        }

        return returnValue;
    }
}
