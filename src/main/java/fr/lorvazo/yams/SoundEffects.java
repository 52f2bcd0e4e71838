/*
 * Loads three sound clips into a SoundPool once, through a lazily created singleton. play takes
 * one of the three constants, which indexes both the loaded sound IDs and a volume for each sound.
 */
package fr.lorvazo.yams;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundEffects {

	public static final int BLOCAGE = 0;
	public static final int LANCER = 1;
	public static final int SELECTION = 2;
	private static int mSound[];
	private static float[] mVolume = { 0.2f, 0.5f, 0.2f };
	private SoundPool soundPool;
	private static SoundEffects instance = null;
	
	@SuppressWarnings("deprecation")
	private SoundEffects(Context context) {
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mSound = new int[] {
				soundPool.load(context, R.raw.blocage, 0),
				soundPool.load(context, R.raw.lancer, 0),
				soundPool.load(context, R.raw.selection, 0)
		};
	}
	
	public static SoundEffects getInstance(Context context) {
		if (instance == null) {
			instance = new SoundEffects(context);
		}
		return instance;
	}
	
	/**
	 * what must be 0 to 2; one volume is used for both channels, with priority 0, no loop and
	 * normal rate.
	 */
	public void play(int what) {
		soundPool.play(mSound[what], mVolume[what], mVolume[what], 0, 0, 1);
	}
}
