/*
 * Static accessors over the app's default SharedPreferences for player slots, rating,
 * notification, sign-out, ad-removal and extra flags. Per-player keys append the slot index to a
 * prefix, e.g. slot 2 uses player_present_2 and player_name_2. getPresentPlayers reads slots 0 to
 * MAX_PLAYERS - 1. Setters write through apply, which updates the in-memory values at once and
 * saves to disk in the background.
 */
package fr.lorvazo.yams.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.lorvazo.yams.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Preferences {

    private static final String PLAYER_PRESENT = "player_present_";
    /**
     * Bounds the slot loop in getPresentPlayers; slots at or above this value are never listed.
     */
    public static final int MAX_PLAYERS = 6;
    private static final String PLAYER_NAME = "player_name_";
    private static final String HAS_NOTED = "hasnoted";
    private static final String ADS_REMOVED = "ads_removed";
    private static final String JULIUS_REWARD_201505 = "julius201505";
    private static final String RECEIVE_NOTIFICATION = "notify_game";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String REGISTERED_APP_VERSION = "appVersion";
    private static final String EXTRA_CLICKED = "extra_clicked";
    private static final String EXPLICIT_GOOGLE_SIGNOUT = "explicit_google_signout";


    /**
     * id is not range-checked, so any integer forms a key.
     */
    public static Boolean getPlayerPresent(Context ctx, int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Before anything is saved, only slot 0 counts as present, so a fresh install has one
        // player.
        Boolean defaultPresent = (id == 0) ? true : false;
        return prefs.getBoolean(PLAYER_PRESENT + id, defaultPresent);
    }

    /**
     * Returns names in slot order and skips absent slots; with slots 0 and 3 present, the list has
     * two names.
     */
    public static ArrayList<String> getPresentPlayers(Context ctx) {
        ArrayList<String> playerNames = new ArrayList<>();
        for (int i = 0; i < MAX_PLAYERS; ++i) {
            if(getPlayerPresent(ctx, i)) {
                playerNames.add(getPlayerName(ctx, i));
            }
        }
        return playerNames;
    }

    public static Boolean firstPlayerSet(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A value under the plain nickname key also counts, matching the fallback getPlayerName
        // uses for slot 0.
        String old_nick = prefs.getString("nickname", null);
        String n_nick = prefs.getString(PLAYER_NAME + 0, null);
        return ((old_nick != null) || (n_nick != null));
    }

    public static void setPlayerPresent(Context ctx, int id, Boolean p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PLAYER_PRESENT + id, p);
        editor.apply();
    }

    public static String getPlayerName(Context ctx, int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String defaultName;
        if (id > 0) {
            // The default number is one-based: slot 2 is shown with 3 in the default_player_name
            // format.
            defaultName = String.format(ctx.getResources().getString(R.string.default_player_name), id + 1);
        } else {
            // Slot 0 falls back to the nickname key, and then to the default name numbered 1.
            defaultName = getOldNickname(ctx);
        }
        return prefs.getString(PLAYER_NAME + id, defaultName);
    }

    private static String getOldNickname(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getString("nickname", String.format(ctx.getResources().getString(R.string.default_player_name), 1));
    }

    public static void setPlayerName(Context ctx, int id, String n) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PLAYER_NAME + id, n);
        editor.apply();
    }

    public static Boolean getHasNoted(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(HAS_NOTED, false);
    }

    public static void setHasNoted(Context ctx, Boolean p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(HAS_NOTED, p);
        editor.apply();
    }

    /**
     * Notifications are off until a value is stored.
     */
    public static Boolean getReceiveNotification(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(RECEIVE_NOTIFICATION, false);
    }

    public static void setReceiveNotification(Context ctx, Boolean p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(RECEIVE_NOTIFICATION, p);
        editor.apply();
    }

    public static Boolean getExplicitGoogleSignout(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Defaults to true when nothing has been stored.
        return prefs.getBoolean(EXPLICIT_GOOGLE_SIGNOUT, true);
    }

    public static void setExplicitGoogleSignout(Context ctx, Boolean p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(EXPLICIT_GOOGLE_SIGNOUT, p);
        editor.apply();
    }

    public static Boolean getAdsRemoved(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Ads count as removed when the ads_removed flag is set, or when the reward flag is set
        // and juliusInPeriod still holds. Once that period ends, only the first flag matters.
        return (prefs.getBoolean(JULIUS_REWARD_201505, false) && juliusInPeriod())
                || prefs.getBoolean(ADS_REMOVED, false);
    }

    public static void setAdsRemoved(Context ctx, Boolean p) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ADS_REMOVED, p);
        editor.apply();
    }

    /**
     * Only ever stores true; nothing here clears the reward flag.
     */
    public static void setJuliusReward(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(JULIUS_REWARD_201505, true);
        editor.apply();
    }

    public static Boolean getJuliusReward(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(JULIUS_REWARD_201505, false);
    }

    /**
     * True while the current time is before the fixed end date, which is parsed in the default
     * time zone. A parse failure yields false, which turns off the reward branch of getAdsRemoved.
     */
    private static Boolean juliusInPeriod() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = "2015-06-15";
        try {
            Date endDate = format.parse(dateString);
            Date nextDate = new Date();
            return endDate.compareTo(nextDate) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static Boolean getExtraClicked(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(EXTRA_CLICKED, false);
    }

    /**
     * Like setJuliusReward, this can only set the flag to true.
     */
    public static void setExtraClicked(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(EXTRA_CLICKED, true);
        editor.apply();
    }

}
