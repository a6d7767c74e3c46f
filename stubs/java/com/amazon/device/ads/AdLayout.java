/*
 * Stand-in for the Amazon Mobile Ads SDK's ad view. The ad service is not rebuilt: each loadAd()
 * shows a plain numbered placeholder ad in the view.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdLayout extends FrameLayout {
    private final AdSize mAdSize;
    private final TextView mAdView;
    private int mLoadCount;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        mAdSize = adSize;
        mAdView = new TextView(context);
        mAdView.setGravity(Gravity.CENTER);
        mAdView.setTextColor(Color.BLACK);
        mAdView.setBackgroundColor(Color.rgb(255, 224, 130));
        addView(mAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean loadAd() {
        mLoadCount++;
        mAdView.setText("Ad " + mAdSize.getWidth() + "x" + mAdSize.getHeight() + " #" + mLoadCount);
        return true;
    }

    /** How many ads this view has loaded. */
    public int getLoadCount() {
        return mLoadCount;
    }
}
