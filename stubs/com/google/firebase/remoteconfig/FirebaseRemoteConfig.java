// Stand-in for Firebase Remote Config: values come from a fetch from the service, and nothing can
// be fetched here, so every key has none.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, Long> fetched = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The fetched value of key, 0 when it has none. */
    public long getLong(String key) {
        Long value = fetched.get(key);
        return value == null ? 0 : value;
    }
}
