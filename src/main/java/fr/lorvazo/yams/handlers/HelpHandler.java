/*
 * Schedules delayed help alerts for the dice screen. Game actions post or cancel two message kinds
 * on this Handler, and if no cancelling action comes within five seconds, handleMessage calls the
 * matching HelpInterface method. Messages run on the looper of the thread that built the handler.
 */
package fr.lorvazo.yams.handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class HelpHandler extends Handler {

    private static final int MESSAGE_DICE_CLICKED = 1;
    private static final int MESSAGE_DICE_ROLLED = 2;

    public interface HelpInterface {
        void onDiceClickedAlert();
        void onDiceRolledAlert();
    }

    private HelpInterface mListener;

    public HelpHandler(HelpInterface listener) {
        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_DICE_CLICKED:
                // A later click posts a new message without removing earlier ones, so an older
                // click skips the alert while a newer one is still queued. Clicks at 0 s and 2 s
                // give one alert, at 7 s.
                if (!hasMessages(MESSAGE_DICE_CLICKED)) {
                    Log.d("Yatzy", "Call dice clic alert");
                    mListener.onDiceClickedAlert();
                }
                break;
            case MESSAGE_DICE_ROLLED:
                Log.d("Yatzy", "Call dice rolled alert");
                mListener.onDiceRolledAlert();
                break;
        }
    }

    public void actionDiceClicked() {
        Log.d("Yatzy", "action dice clicked");
        removeMessages(MESSAGE_DICE_ROLLED);
        sendMessageDelayed(Message.obtain(this, MESSAGE_DICE_CLICKED), 5000);
    }

    public void actionSwipe() {
        removeMessages(MESSAGE_DICE_CLICKED);
    }

    public void actionDiceRolled() {
        removeMessages(MESSAGE_DICE_CLICKED);
        sendMessageDelayed(Message.obtain(this, MESSAGE_DICE_ROLLED), 5000);
    }

    public void actionCombinationSelected() {
        clean();
    }

    public void clean() {
        removeMessages(MESSAGE_DICE_ROLLED);
        removeMessages(MESSAGE_DICE_CLICKED);
    }

}
