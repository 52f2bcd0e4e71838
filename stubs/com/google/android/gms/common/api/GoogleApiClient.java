// Stand-in for Google Play services' GoogleApiClient (sign-in service): connects here, no Play services app.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * In this stub the API and the scope are ignored, unlike Play services, whose builder
         * records them to decide what the client connects to.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Handler handler;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;
    private final Runnable onConnect = this::onConnect;

    private GoogleApiClient(Builder builder) {
        handler = new Handler(builder.context.getMainLooper());
        callbacks = new ArrayList<>(builder.callbacks);
    }

    /** Connects on the main thread, then tells each ConnectionCallbacks there. */
    public void connect() {
        if (!connected) {
            handler.removeCallbacks(onConnect);
            handler.post(onConnect);
        }
    }

    private void onConnect() {
        connected = true;
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(null);
        }
    }

    /** Disconnects, cancelling a connection not yet made. */
    public void disconnect() {
        handler.removeCallbacks(onConnect);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
