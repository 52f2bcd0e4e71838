/*
 * Copy of an AnimationDrawable that reports when playback ends. The constructor copies every
 * frame, its duration and the one-shot flag, and start schedules the listener callback after the
 * summed frame durations.
 */
package fr.lorvazo.yams.helpers;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public class CustomAnimationDrawable extends AnimationDrawable {

    public interface OnAnimationFinishedListener {
        public void onAnimationFinished();
    }

    private OnAnimationFinishedListener mListener = null;

    private android.os.Handler mAnimationHandler;


    public CustomAnimationDrawable(AnimationDrawable aniDrawable) {
        for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++) {
            Drawable frame = aniDrawable.getFrame(i);
            int duration = aniDrawable.getDuration(i);
            addFrame(frame, duration);
        }
        setOneShot(aniDrawable.isOneShot());
    }

    public void setOnAnimationFinishedListener(OnAnimationFinishedListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        // A Handler built here posts to the calling thread's Looper, so start needs a thread that
        // has one. Each start posts its own callback, and nothing here cancels it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if(mListener != null) {
                    mListener.onAnimationFinished();
                }

            }
        }, totalDuration());
    }

    /**
     * Sum of the frame durations in milliseconds, e.g. frames of 100, 100 and 150 give 350.
     */
    private int totalDuration() {
        int iDuration = 0;

        for (int i = 0; i < getNumberOfFrames(); i++) {
            iDuration += getDuration(i);
        }

        return iDuration;
    }
}
