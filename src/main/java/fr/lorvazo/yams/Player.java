/*
 * Groups one player's name, turn tracker and points sheet, and saves or restores them through a
 * Bundle. One constructor starts a fresh player. The other reads the name and the Turns and Points
 * state back under keys built from gameId and the player index. saveState writes the same keys, so
 * restoring needs the same gameId and index.
 */
package fr.lorvazo.yams;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class Player {

    public String mName;
    public Turns mTurns;
    public Points mPoints;

    private FragmentActivity mActivity;
    private Points.OnPointClickListener mParent;
    private Boolean mComputePoints;

    Player(FragmentActivity _activity, Points.OnPointClickListener parent, View rootView, Dice[] dices, String name, Boolean computePoints) {
        mActivity = _activity;
        mName = name;
        mParent = parent;
        mComputePoints = computePoints;

        mTurns = new Turns(mActivity, rootView);
        mPoints = new Points(mActivity, rootView, dices, mComputePoints);

        mPoints.setOnPointClickListener(mParent);
    }

    Player(FragmentActivity _activity, Points.OnPointClickListener parent, View rootView, Dice[] dices, Bundle savedInstanceState, String gameId, int index, Boolean computePoints) {
        mActivity = _activity;

        // Key format is gameId + "Player" + index + "Name"; a missing key leaves the name null.
        mName = savedInstanceState.getString(gameId + "Player" + index + "Name");
        mParent = parent;
        mComputePoints = computePoints;

        mTurns = new Turns(mActivity, rootView);
        mTurns.restore(savedInstanceState, gameId, index);
        mPoints = new Points(mActivity, rootView, dices, mComputePoints);
        mPoints.restore(rootView, savedInstanceState, gameId, index);

        // The click listener is attached only after the points have been restored.
        mPoints.setOnPointClickListener(mParent);
    }

    public void saveState(Bundle savedInstanceState, String gameId, int index) {
        savedInstanceState.putString(gameId + "Player" + index + "Name", mName);
        mTurns.saveState(savedInstanceState, gameId, index);
        mPoints.saveState(savedInstanceState, gameId, index);
    }
    public Boolean isFinished() {
        return mPoints.isFinished();
    }
}
