// Stand-in for Google Play Games' Games (sign-in service): leaderboards and achievements kept in memory.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** One player's data per process, as one server: it outlives clients and sign-outs. */
public final class Games {
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Api API = new Api();

    public static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    /** Bundle: leaderboard id -> best score (long). */
    public static final String EXTRA_LEADERBOARD_SCORES = "leaderboard_scores";
    /** ArrayList<String>: unlocked achievement ids, in unlock order. */
    public static final String EXTRA_UNLOCKED_ACHIEVEMENTS = "unlocked_achievements";

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static final class Leaderboards {
        private static final Map<String, Long> best = new HashMap<>();

        /** int as the callers pass it (Kotlin does not widen Int to Long). */
        public static void submitScore(GoogleApiClient client, String leaderboardId, int score) {
            synchronized (best) {
                best.merge(leaderboardId, (long) score, Math::max);
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            Bundle scores = new Bundle();
            synchronized (best) {
                for (Map.Entry<String, Long> e : best.entrySet()) {
                    scores.putLong(e.getKey(), e.getValue());
                }
            }
            return new Intent(ACTION_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_SCORES, scores);
        }
    }

    public static final class Achievements {
        private static final Set<String> unlocked = new LinkedHashSet<>();

        public static void unlock(GoogleApiClient client, String achievementId) {
            synchronized (unlocked) {
                unlocked.add(achievementId);
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            synchronized (unlocked) {
                return new Intent(ACTION_ACHIEVEMENTS)
                        .putStringArrayListExtra(EXTRA_UNLOCKED_ACHIEVEMENTS, new ArrayList<>(unlocked));
            }
        }
    }
}
