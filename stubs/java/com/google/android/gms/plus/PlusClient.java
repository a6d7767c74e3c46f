/*
 * Stand-in for the Google+ sign-in client. Sign-in is a service that is not rebuilt here: on a
 * device with Play services, connect() reports a connection on the main thread; without them it
 * reports the failure.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlusClient implements GooglePlayServicesClient {
    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    private PlusClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public void connect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                if (status == ConnectionResult.SUCCESS) {
                    // A real client connects only once an account is signed in and otherwise
                    // reports a failure carrying a sign-in resolution; here Play services being
                    // present is enough.
                    mConnected = true;
                    mCallbacks.onConnected(null);
                } else {
                    mFailedListener.onConnectionFailed(new ConnectionResult(status, null));
                }
            }
        });
    }

    public void disconnect() {
        if (mConnected) {
            mConnected = false;
            mCallbacks.onDisconnected();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public static class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mCallbacks;
        private final OnConnectionFailedListener mFailedListener;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mContext = context;
            mCallbacks = callbacks;
            mFailedListener = failedListener;
        }

        public PlusClient build() {
            return new PlusClient(this);
        }
    }
}
