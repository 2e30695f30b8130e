// Stand-in for Google Play services analytics: logs each hit under the tag "Tracker" instead of
// sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        Log.d("Tracker", mTrackingId + " autoActivityTracking[" + enabled + "]");
    }

    public void enableExceptionReporting(boolean enabled) {
        Log.d("Tracker", mTrackingId + " exceptionReporting[" + enabled + "]");
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", mTrackingId + " hit screen[" + mScreenName + "] " + hit);
    }

}
