/*
 * Reads the min_ww_score long from the shared Firebase Remote Config instance; an absent key
 * yields 0.
 */
package fr.lorvazo.yams.helpers;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class RemoteConfig {

    public static long GetMinWorldWideScore() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return firebaseRemoteConfig.getLong("min_ww_score");
    }

}
