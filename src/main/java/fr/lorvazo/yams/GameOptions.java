/*
 * Keeps four on/off game settings (sound, animations, popups, helps), each backed by a boolean in
 * the default shared preferences and shown as an icon button. Tapping a button flips and saves its
 * setting, swaps the icon and tells every registered change listener. Pressing a button shows help
 * text describing what a tap would do, and the text is cleared again on release. Other classes
 * read the current values through getChecked using the public index constants.
 */
package fr.lorvazo.yams;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

public class GameOptions {

    public interface OnGameOptionChangeListener {
        void OnGameOptionChange(int option, Boolean checked);
    }

    /**
     * These indexes must match the order of the array built in the constructor.
     */
    public static final int SOUND = 0;
    public static final int ANIMATIONS = 1;
    public static final int POPUPS = 2;
    public static final int HELPS = 3;

    private ArrayList<OnGameOptionChangeListener> mListeners;

    private TextView mHelpText;

    private static final String OPTION_SOUND = "option_sound";
    private static final String OPTION_ANIMATIONS = "option_animations";
    private static final String OPTION_POPUPS = "option_popups";
    private static final String OPTION_HELPS = "option_helps";

    private GameOption[] mGameOptions;

    private SharedPreferences mSharedPreferences;

    GameOptions(Context context, View optionsView) {
        mHelpText = optionsView.findViewById(R.id.helpText);
        // The preferences must be set before the options are built, because each GameOption reads
        // its saved value from this field in its own constructor.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Every option defaults to on when its preference key has never been written.
        mGameOptions = new GameOption[]{
                new GameOption(context,
                        optionsView.findViewById(R.id.option_sound),
                        SOUND,
                        R.drawable.ic_notifications_grey600_24dp,
                        R.drawable.ic_notifications_off_grey600_24dp,
                        R.string.option_sound_on,
                        R.string.option_sound_off,
                        OPTION_SOUND,
                        true),
                new GameOption(context,
                        optionsView.findViewById(R.id.option_animations),
                        ANIMATIONS,
                        R.drawable.ic_videocam_grey600_24dp,
                        R.drawable.ic_videocam_off_grey600_24dp,
                        R.string.option_anims_on,
                        R.string.option_anims_off,
                        OPTION_ANIMATIONS,
                        true),
                new GameOption(context,
                        optionsView.findViewById(R.id.option_popups),
                        POPUPS,
                        R.drawable.ic_new_releases_grey600_24dp,
                        R.drawable.ic_not_interested_grey600_24dp,
                        R.string.option_popups_on,
                        R.string.option_popups_off,
                        OPTION_POPUPS,
                        true),
                new GameOption(context,
                        optionsView.findViewById(R.id.option_helps),
                        HELPS,
                        R.drawable.ic_info_grey600_24dp,
                        R.drawable.ic_info_outline_grey600_24dp,
                        R.string.option_helps_on,
                        R.string.option_helps_off,
                        OPTION_HELPS,
                        true),
        };
        mListeners = new ArrayList<>();
    }

    public Boolean getChecked(int index) {
        // index must be one of SOUND, ANIMATIONS, POPUPS or HELPS; any other value is outside the
        // four-entry array.
        return mGameOptions[index].mChecked;
    }

    public Integer addOptionChangeListener(OnGameOptionChangeListener listener) {
        if (mListeners.add(listener)) {
            // The returned handle is the listener's list position; removing an earlier entry
            // shifts later listeners down by one, so their handles then point one place further
            // along.
            return mListeners.size() - 1;
        } else {
            return null;
        }
    }

    public void removeOptionChangeListener(int index) {
        // Indexes at or beyond the list size are ignored.
        if (mListeners.size() > index) {
            mListeners.remove(index);
        }
    }

    /**
     * An inner class, so each option uses the enclosing instance's preferences, help text view and
     * listener list.
     */
    private class GameOption implements View.OnClickListener, View.OnTouchListener {
        Boolean mChecked;

        ImageButton mButton;
        String mPreference;
        int mResourceIconOn;
        int mResourceIconOff;
        int mResourceHelpOn;
        int mResourceHelpOff;
        Integer mIndex;
        Context mContext;

        GameOption(Context context,
                   ImageButton imageButton,
                   int index,
                   int resourceIconOn,
                   int resourceIconOff,
                   int resourceHelpOn,
                   int resourceHelpOff,
                   String preference,
                   Boolean defaultChecked) {
            mContext = context;
            mButton = imageButton;
            mResourceIconOn = resourceIconOn;
            mResourceIconOff = resourceIconOff;
            mResourceHelpOn = resourceHelpOn;
            mResourceHelpOff = resourceHelpOff;
            mPreference = preference;
            mIndex = index;
            if (mButton != null) {
                mButton.setOnClickListener(this);
                mButton.setOnTouchListener(this);
            }
            mChecked = mSharedPreferences.getBoolean(mPreference, defaultChecked);
            mButton.setImageResource(mChecked ? mResourceIconOn : mResourceIconOff);
        }

        @Override
        public void onClick(View v) {
            // Switch the options state
            mChecked = !mChecked;

            SharedPreferences.Editor sEditor = mSharedPreferences.edit();
            sEditor.putBoolean(mPreference, mChecked);
            // apply() updates the in-memory preferences at once and writes to storage in the
            // background.
            sEditor.apply();
            if (mButton != null) {
                mButton.setImageResource(mChecked ? mResourceIconOn : mResourceIconOff);
            }
            if (mHelpText != null) {
                mHelpText.setText("");
            }

            // Listeners get the option's index constant and its new state; null entries are
            // skipped.
            for (OnGameOptionChangeListener listener : mListeners) {
                if (listener != null) {
                    listener.OnGameOptionChange(mIndex, mChecked);
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mHelpText != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // While pressed, the text describes the result of a tap, so a checked
                        // option shows its "off" help; for example, sound on shows
                        // option_sound_off.
                        mHelpText.setText(mChecked ? mResourceHelpOff : mResourceHelpOn);
                        break;
                    // Moves keep the help text visible; release, cancel and any other action clear
                    // it.
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default:
                        mHelpText.setText("");
                        break;
                }
            }
            // Returning false leaves the event unconsumed, so the click handler still runs after
            // the touch.
            return false;
        }
    }
}
