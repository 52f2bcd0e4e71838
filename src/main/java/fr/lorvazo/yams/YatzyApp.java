/*
 * Application subclass holding the shared game options and one analytics tracker created on first
 * request. Synchronizing getTracker means concurrent first calls create only one tracker.
 */
package fr.lorvazo.yams;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class YatzyApp extends Application {

	private final String PROPERTY_ID = "UA-XXXXXXXX-X";

	public GameOptions mGameOptions = null;

	Tracker mTracker = null;
	
	public YatzyApp() {
		super();
	}
	
	synchronized Tracker getTracker() {
		if (mTracker == null) {		
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(PROPERTY_ID);
		}
		return mTracker;
	}
}
