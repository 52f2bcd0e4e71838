// Stand-in for Firebase Remote Config: values come from a fetch from the service, and nothing can
// be fetched here, so every key has none.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The fetched value of key, 0 when it has none: here every key. */
    public long getLong(String key) {
        return 0;
    }
}
