// Stand-in for Google Analytics' Tracker (plain stand-in): a tracker for one property id.
package com.google.android.gms.analytics;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    @Override
    public String toString() {
        return "Tracker " + trackingId;
    }
}
