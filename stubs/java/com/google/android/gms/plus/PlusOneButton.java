/*
 * Stand-in for the Google +1 button: a plain "+1" button that, once initialized, starts a view of
 * its URL for the request code it was given.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class PlusOneButton extends Button {
    private String mUrl;
    private int mRequestCode;

    public PlusOneButton(Context context) {
        this(context, null);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setEnabled(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The real button starts the Google+ +1 flow for the URL; here the URL is only
                // opened with ACTION_VIEW.
                if (mUrl != null && getContext() instanceof Activity) {
                    ((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)), mRequestCode);
                }
            }
        });
    }

    public void initialize(String url, int requestCode) {
        mUrl = url;
        mRequestCode = requestCode;
        setEnabled(url != null);
    }
}
