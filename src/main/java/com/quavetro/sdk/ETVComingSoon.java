/*
 * Builds a vertical, centered view in code: a square channel logo 150 dp wide with a large white
 * title below it. updateChannelInfo fills both from a channel and can be called again as the
 * channel's state changes. Once the channel is loaded with an empty video list, the title is
 * replaced by the coming-soon text.
 */
package com.quavetro.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavetro.sdk.tasks.ETVDownloadImageTask;

/**
 * Shows the logo and title of a channel until its playback starts. A loaded channel without videos
 * says that it is coming soon.
 */
public class ETVComingSoon extends LinearLayout {
    private static final String COMING_SOON = "Coming soon";
    private static final int LOGO_SIZE_DP = 150;

    private final ImageView mLogo;
    private final TextView mTitle;

    public ETVComingSoon(final Context pContext) {
        this(pContext, null);
    }

    public ETVComingSoon(final Context pContext, final AttributeSet pAttrSet) {
        super(pContext, pAttrSet);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.color.coming_soon_background);
        // swallow touches so the pager below stays still until playback starts
        setClickable(true);

        // Converts dp to pixels: at a density of 2.0 the logo is 300 by 300 pixels.
        int logoSize = (int) (LOGO_SIZE_DP * getResources().getDisplayMetrics().density);
        mLogo = new ETVChannelLogoImageView(pContext);
        mLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mLogo, new LayoutParams(logoSize, logoSize));

        mTitle = new TextView(pContext);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(24);
        if (ETVClient.getInstance() != null) {
            // The client's typeface is used only when the client exists; otherwise the title keeps
            // TextView's default typeface.
            mTitle.setTypeface(ETVClient.getInstance().mTypeface);
        }
        addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void updateChannelInfo(final ETVChannelInfo pChannelInfo) {
        if (pChannelInfo.getLogoResource() > 0) {
            mLogo.setImageResource(pChannelInfo.getLogoResource());
        } else {
            // With no logo resource, the logo is downloaded from the channel's logo URL.
            new ETVDownloadImageTask(mLogo).execute(pChannelInfo.getLogoUrl());
        }
        // The coming-soon text applies only once the channel is loaded; a channel not yet loaded
        // shows its title, even with no videos.
        if (pChannelInfo.isLoaded() && pChannelInfo.getVideos().isEmpty()) {
            mTitle.setText(COMING_SOON);
        } else {
            mTitle.setText(pChannelInfo.getTitle());
        }
    }
}
