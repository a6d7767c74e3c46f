/*
 * Draws a translucent white band that sweeps from left to right over and over. start and cancel
 * only change the volatile mRunning flag and post the UI work to the view's queue, so either can
 * be called from any thread. While the bar is running, onDraw keeps the animation going by
 * scheduling its own redraw every 30 ms.
 */
package com.quavetro.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bar that sweeps across the video while it loads. It is started and cancelled from any thread.
 */
public class ETVLoadingBarView extends View {
    private static final long SWEEP_DURATION = 1200;
    private static final long FRAME_DELAY = 30;

    private final Paint mPaint = new Paint();
    private volatile boolean mRunning = false;
    private long mStartTime;

    public ETVLoadingBarView(final Context pContext) {
        this(pContext, null);
    }

    public ETVLoadingBarView(final Context pContext, final AttributeSet pAttrSet) {
        super(pContext, pAttrSet);
        mPaint.setColor(Color.argb(96, 255, 255, 255));
    }

    /** Shows the running bar at the given height in pixels. */
    public void start(final int pHeight) {
        mRunning = true;
        post(new Runnable() {
            @Override
            public void run() {
                // A cancel that comes between start and this runnable wins, and the bar is not
                // shown.
                if (!mRunning) {
                    return;
                }
                ViewGroup.LayoutParams params = getLayoutParams();
                if (params != null && params.height != pHeight) {
                    params.height = pHeight;
                    setLayoutParams(params);
                }
                mStartTime = System.currentTimeMillis();
                setVisibility(VISIBLE);
                invalidate();
            }
        });
    }

    /** Stops and hides the bar. */
    public void cancel() {
        mRunning = false;
        post(new Runnable() {
            @Override
            public void run() {
                // A start that comes after this cancel but before this runnable keeps the bar
                // visible.
                if (!mRunning) {
                    setVisibility(GONE);
                }
            }
        });
    }

    @Override
    protected void onDraw(final Canvas pCanvas) {
        super.onDraw(pCanvas);
        if (!mRunning) {
            return;
        }
        // Example: 300 ms after start, progress is 300 / 1200 = 0.25; at 1500 ms it wraps back to
        // 0.25.
        float progress = ((System.currentTimeMillis() - mStartTime) % SWEEP_DURATION) / (float) SWEEP_DURATION;
        float barWidth = getWidth() / 4f;
        // left runs from minus barWidth up to the full width, so the bar enters past the left edge
        // and leaves past the right; with width 400, barWidth 100 and progress 0.25, left is 25.
        float left = progress * (getWidth() + barWidth) - barWidth;
        pCanvas.drawRect(left, 0, left + barWidth, getHeight(), mPaint);
        // The loop ends on its own once mRunning is false, because the early return above skips
        // this call.
        postInvalidateDelayed(FRAME_DELAY);
    }
}
