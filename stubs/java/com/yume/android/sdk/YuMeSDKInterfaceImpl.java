/*
 * Stand-in for the YuMe video ad SDK (not served by any registry): the SDK itself.
 * The ad service is not rebuilt: no ad is ready unless a test's own call to setAdAvailable(true)
 * says one is. A shown ad is a plain view in the parent view that plays for adDurationMillis and
 * then reports AD_COMPLETED; stopping it or pressing back reports AD_STOPPED. Events reach the
 * listener on the main thread.
 */
package com.yume.android.sdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YuMeSDKInterfaceImpl {
    private static volatile boolean sAdAvailable = false;
    private static volatile int sAdDurationMillis = 5000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private YuMeAppInterface mListener;
    private FrameLayout mParentView;
    private TextView mAdView;

    /** Whether the ad server has an ad to give, for tests. */
    public static void setAdAvailable(boolean available) {
        sAdAvailable = available;
    }

    /** How long a shown ad plays, for tests. */
    public static void setAdDurationMillis(int durationMillis) {
        sAdDurationMillis = durationMillis;
    }

    public void YuMeSDK_Init(YuMeAdParams adParams, YuMeAppInterface listener) throws YuMeException {
        if (adParams == null || listener == null) {
            throw new YuMeException("YuMeSDK_Init: missing parameters or listener");
        }
        mListener = listener;
    }

    public void YuMeSDK_InitAd(YuMeAdBlockType adBlockType) throws YuMeException {
        if (mListener == null) {
            throw new YuMeException("YuMeSDK_InitAd: not initialized");
        }
        if (sAdAvailable) {
            report(adBlockType, YuMeAdEvent.AD_READY);
        }
    }

    public void YuMeSDK_SetParentView(FrameLayout parentView) throws YuMeException {
        mParentView = parentView;
    }

    public void YuMeSDK_ShowAd(final YuMeAdBlockType adBlockType) throws YuMeException {
        if (mAdView != null) {
            return;
        }
        if (!sAdAvailable) {
            throw new YuMeException("YuMeSDK_ShowAd: no ad available");
        }
        if (mParentView == null) {
            throw new YuMeException("YuMeSDK_ShowAd: no parent view");
        }
        sAdAvailable = false;
        mAdView = new TextView(mParentView.getContext());
        mAdView.setText("Ad");
        mAdView.setTextColor(Color.BLACK);
        mAdView.setTextSize(32);
        mAdView.setGravity(Gravity.CENTER);
        mAdView.setBackgroundColor(Color.rgb(255, 193, 7));
        mParentView.addView(mAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        report(adBlockType, YuMeAdEvent.AD_PLAYING);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                endAd(adBlockType, YuMeAdEvent.AD_COMPLETED);
            }
        }, sAdDurationMillis);
    }

    public void YuMeSDK_StopAd() throws YuMeException {
        endAd(YuMeAdBlockType.PREROLL, YuMeAdEvent.AD_STOPPED);
    }

    public void YuMeSDK_BackKeyPressed() throws YuMeException {
        endAd(YuMeAdBlockType.PREROLL, YuMeAdEvent.AD_STOPPED);
    }

    public void YuMeSDK_DeInit() throws YuMeException {
        mHandler.removeCallbacksAndMessages(null);
        if (mAdView != null && mAdView.getParent() != null) {
            mParentView.removeView(mAdView);
        }
        mAdView = null;
        mListener = null;
    }

    private void endAd(YuMeAdBlockType adBlockType, YuMeAdEvent adEvent) {
        if (mAdView == null) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        if (mAdView.getParent() != null) {
            mParentView.removeView(mAdView);
        }
        mAdView = null;
        report(adBlockType, adEvent);
    }

    private void report(final YuMeAdBlockType adBlockType, final YuMeAdEvent adEvent) {
        final YuMeAppInterface listener = mListener;
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.YuMeApp_EventListener(adBlockType, adEvent, adEvent.name());
                }
            });
        }
    }
}
