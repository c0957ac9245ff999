// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * A client that always connects: connect() calls the connection callbacks back on the main thread.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private ConnectionCallbacks callbacks;

    private GoogleApiClient(Context context)
    {
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (callbacks != null)
                {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public static class Builder
    {
        private final GoogleApiClient client;

        public Builder(Context context)
        {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            client.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return client;
        }
    }
}
