/*
 * Tracks up to three rolls within a turn and shows each on an indicator image as not played,
 * playing or played. setIsPlaying starts the next roll and setPlayed marks it done, so setPlayed
 * needs at least one prior setIsPlaying. State is saved under keys built from a prefix and a
 * player index. restore sets only the counters, and setFixedTurn redraws the images for a given
 * count. playExtra lowers the count to allow one more roll.
 */
package fr.lorvazo.yams;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class Turns {
	private static final int MAX_TURNS = 3;
	private static final int[] indicatorResources = {
		R.id.turn1,
		R.id.turn2,
		R.id.turn3
	};
	private ImageView[] mImageView = new ImageView[indicatorResources.length];
	int mTurn;
	public Boolean isPlaying;
	
	Turns(Context context, View fragment) {
		for (int i = 0; i < indicatorResources.length; i++) {
			mImageView[i] = fragment.findViewById(indicatorResources[i]);
		}
		isPlaying = false;
	}

	public void saveState(Bundle savedInstanceState, String prefix, int playerIndex) {
		savedInstanceState.putInt(prefix+"turns" + playerIndex, mTurn);
		savedInstanceState.putBoolean(prefix+"turnsPlaying" + playerIndex, isPlaying);		
	}

	public void restore(Bundle savedInstanceState, String prefix, int playerIndex) {
		mTurn = savedInstanceState.getInt(prefix+"turns" + playerIndex);
		isPlaying = savedInstanceState.getBoolean(prefix+"turnsPlaying" + playerIndex);
	}

	public void restart() {
		isPlaying = false;
		mTurn = 0;
		for (ImageView im : mImageView) {
			im.setImageResource(R.drawable.turn_not_played);
		}
	}

	/**
	 * At the limit, the call does nothing. Otherwise the count rises and the matching indicator
	 * lights: from mTurn 1, it becomes 2 and index 1 shows playing.
	 */
	public void setIsPlaying() {
		if (mTurn >= MAX_TURNS) {
			return;
		}
		isPlaying = true;
		mTurn+=1;
		mImageView[mTurn-1].setImageResource(R.drawable.turn_playing);
	}
	
	public void setPlayed() {
		mImageView[mTurn-1].setImageResource(R.drawable.turn_played);
		isPlaying = false;
	}
	
	public Boolean isFinished() {
		return (mTurn >= MAX_TURNS);
	}

	public void playExtra() {
		mTurn-=1;		
	}

	/**
	 * Marks the first turn indicators as played and the rest as not played; turn 2 gives played,
	 * played, not played.
	 */
	public void setFixedTurn(int turn) {
		mTurn  = turn;
		for (int i = 0; i < mImageView.length; i++) {
			if (i < mTurn) {
				mImageView[i].setImageResource(R.drawable.turn_played);
			} else {
				mImageView[i].setImageResource(R.drawable.turn_not_played);
			}
		}		
	}
}
