/*
 * Models one on-screen die: it holds its face value and a fixed flag, draws the face into an
 * ImageView, and marks a fixed die with a grey filter plus a separate marker view. A throw goes
 * through setNewValue, then redraw, which disables taps. Redraw either plays a per-position
 * animation ending on the new face, or draws the face at once. Both paths end in
 * onAnimationFinished, which re-enables taps and reports the zero-based die index to the thrown
 * listener. Taps toggle the fixed flag and notify the click listener; saveState and restoreState
 * keep the flags and value in a Bundle under position-based keys.
 */
package fr.lorvazo.yams;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import fr.lorvazo.yams.helpers.CustomAnimationDrawable;

public class Dice implements View.OnClickListener, CustomAnimationDrawable.OnAnimationFinishedListener {
    public interface OnDiceClickListener {
        void onDiceClick();
    }

    public interface OnThrownListener {
        void onThrown(Integer diceNumber);
    }

    /**
     * Each colour channel becomes about a third of R+G+B plus 10 and alpha is kept, so the face
     * turns grey; a pure red pixel (255,0,0) becomes roughly (94,94,94).
     */
    private static float[] colorMatrix = {
            0.33f, 0.33f, 0.33f, 0, 10, // R
            0.33f, 0.33f, 0.33f, 0, 10, // G
            0.33f, 0.33f, 0.33f, 0, 10, // B
            0, 0, 0, 1, 0 // A
    };
    private static ColorFilter bwClorFilter = new ColorMatrixColorFilter(colorMatrix);
    private static float brightness = 10;
    private OnDiceClickListener mClickListener;
    /**
     * Indexed by face value minus one, so values must stay within 1..6.
     */
    private final static int diceResource[] = {
            R.drawable.de1,
            R.drawable.de2,
            R.drawable.de3,
            R.drawable.de4,
            R.drawable.de5,
            R.drawable.de6,
    };

    /**
     * Indexed by mPosition minus one, so a die's position must be 1..5 whenever it is redrawn with
     * animations on.
     */
    private final static int animationResource[] = {
            R.drawable.animation1,
            R.drawable.animation2,
            R.drawable.animation3,
            R.drawable.animation4,
            R.drawable.animation5,
    };
    private ImageView mView;
    private ImageView mFix;
    private Boolean mIsEnabled;
    Boolean mFixed;
    Integer mCurrentValue;
    private int mPosition;
    private OnThrownListener mListener;
    private Context mContext;
    private GameOptions mGameOptions = null;
    private SoundEffects mSoundEffects;

    /**
     * The game options come from the application object and are shared with every other reader;
     * sound effects come from a shared SoundEffects instance.
     */
    Dice(Context context,
         ImageView imageView,
         ImageView fixView,
         Integer position) {
        mView = imageView;
        mFix = fixView;
        mContext = context;
        if (mContext != null) {
            mGameOptions = ((YatzyApp) mContext.getApplicationContext()).mGameOptions;
        }
        mFixed = false;
        mPosition = position;
        mView.setOnClickListener(this);
        mSoundEffects = SoundEffects.getInstance(context);
        mFix.setVisibility(View.INVISIBLE);
        mCurrentValue = 1;
        mIsEnabled = true;
    }

    public void saveState(Bundle outState) {
        // Keys embed the position, so die 3 writes "dice3Fixed", "dice3Value" and "dice3Enabled";
        // restoreState must be given the same position to read them back.
        outState.putBoolean("dice" + mPosition + "Fixed", mFixed);
        outState.putInt("dice" + mPosition + "Value", mCurrentValue);
        outState.putBoolean("dice" + mPosition + "Enabled", mIsEnabled);
    }

    public void restoreState(Bundle inState, int position) {
        mPosition = position;
        mCurrentValue = inState.getInt("dice" + mPosition + "Value");
        mFixed = inState.getBoolean("dice" + mPosition + "Fixed");
        mIsEnabled = inState.getBoolean("dice" + mPosition + "Enabled");
        // Only the flags, value and tap handling are restored here; the face and marker are
        // repainted only when restore() is called.
        mView.setOnClickListener(mIsEnabled ? this : null);
    }

    public void setOnThrownListener(OnThrownListener listener) {
        mListener = listener;
    }

    public void setOnDiceClickListener(OnDiceClickListener listener) {
        mClickListener = listener;
    }

    public void setNewValue() {
        if (mView == null) {
            return;
        }
        // Math.random() lies in [0,1), so the floor of six times it is 0..5 and the result is
        // 1..6; for example 0.99 gives 5.94, floor 5, value 6.
        mCurrentValue = (int) (Math.floor(Math.random() * 6) + 1);
        redraw();
    }

    public void setNewValue(int newValue) {
        if (mView == null) {
            return;
        }
        mCurrentValue = newValue;
        redraw();
    }

    public void restore() {
        if (mView == null) {
            return;
        }
        // Repaints value and fixed state without animation or listeners, e.g. after restoreState.
        mFix.setVisibility(mFixed ? View.VISIBLE : View.INVISIBLE);
        mView.setBackgroundResource(diceResource[mCurrentValue - 1]);
        // mutate() gives this view its own drawable state, so the colour filter does not spread to
        // other views that use the same face resource.
        mView.getBackground().mutate();
        mView.getBackground().setColorFilter(mFixed ? bwClorFilter : null);
    }

    private void redraw() {
        // Disable the click
        mView.setOnClickListener(null);
        mView.getBackground().mutate();
        // Hide the fix marker while redrawing
        mFix.setVisibility(View.INVISIBLE);
        if (mGameOptions.getChecked(GameOptions.ANIMATIONS)) {
            if (mGameOptions.getChecked(GameOptions.SOUND)) {
                if (mSoundEffects != null) {
                    mSoundEffects.play(SoundEffects.LANCER);
                }
            }
            // Copies the position's throw animation and adds the rolled face as a final 1 ms
            // frame, so the animation stops showing the new value.
            CustomAnimationDrawable diceAnimation = new CustomAnimationDrawable(
                    (AnimationDrawable) mContext.getResources()
                            .getDrawable(animationResource[mPosition - 1]));
            diceAnimation.addFrame(
                    mContext.getResources()
                            .getDrawable(diceResource[mCurrentValue - 1]), 1);

            mView.setBackgroundDrawable(diceAnimation);
            diceAnimation.setOnAnimationFinishedListener(this);
            diceAnimation.start();
        } else {
            // Not using animation
            mView.setBackgroundResource(diceResource[mCurrentValue - 1]);
            mView.getBackground().mutate();
            if (mFixed) {
                mView.getBackground().setColorFilter(bwClorFilter);
                mFix.setVisibility(View.VISIBLE);
            } else {
                mView.getBackground().setColorFilter(null);
                mFix.setVisibility(View.INVISIBLE);
            }
            // Called directly so the no-animation path re-enables taps and notifies the thrown
            // listener just as the animated path does.
            onAnimationFinished();
        }
    }

    @Override
    public void onClick(View view) {
        if (mGameOptions.getChecked(GameOptions.SOUND)) {
            if (mSoundEffects != null) {
                mSoundEffects.play(SoundEffects.BLOCAGE);
            }
        }
        // The grey filter and the marker always follow the flag after a tap, and the click
        // listener is told after the visuals change.
        mFixed = !mFixed;
        if (mFixed) {
            mView.getBackground().setColorFilter(bwClorFilter);
            mFix.setVisibility(View.VISIBLE);
        } else {
            mView.getBackground().setColorFilter(null);
            mFix.setVisibility(View.INVISIBLE);
        }
        if (mClickListener != null) {
            mClickListener.onDiceClick();
        }
    }

    @Override
    public void onAnimationFinished() {
        // The listener is reattached after every throw, whatever mIsEnabled holds.
        mView.setOnClickListener(this);
        // A die that stays fixed gets its marker and grey face back once thrown
        if (mFixed) {
            restore();
        }
        if (mListener != null) {
            // Listeners receive the zero-based index, so the die at position 1 reports 0.
            mListener.onThrown(mPosition - 1);
        }
    }

    public void setEnabled(Boolean enabled) {
        mIsEnabled = enabled;
        // A null listener makes taps on the die do nothing until it is enabled again.
        mView.setOnClickListener(enabled ? this : null);
    }

    public void setEnabledForce(Boolean enabled) {
        mIsEnabled = enabled;
        mView.setOnClickListener(enabled ? this : null);
    }

}
