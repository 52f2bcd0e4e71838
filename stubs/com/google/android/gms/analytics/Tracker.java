// Stand-in for Google Analytics' Tracker (plain stand-in): a tracker for one property id.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
