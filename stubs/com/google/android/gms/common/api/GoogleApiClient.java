// Stand-in for Google Play services' GoogleApiClient (sign-in service): connects here, no Play services app.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final Set<Api> apis = new HashSet<>();
        private final Set<Scope> scopes = new HashSet<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        /** Throws IllegalStateException without any API, or when an API lacks a scope it needs. */
        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("addApi() must add at least one API");
            }
            for (Api api : apis) {
                if (!scopes.containsAll(api.requiredScopes)) {
                    throw new IllegalStateException(api + " needs scopes " + api.requiredScopes);
                }
            }
            return new GoogleApiClient(this);
        }
    }

    private final Handler handler;
    private final List<ConnectionCallbacks> callbacks;
    private final Set<Api> apis;
    private boolean connected;
    private final Runnable onConnect = this::onConnect;

    private GoogleApiClient(Builder builder) {
        handler = new Handler(builder.context.getMainLooper());
        callbacks = new ArrayList<>(builder.callbacks);
        apis = new HashSet<>(builder.apis);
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

    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }
}
