// Stand-in for Google Play services analytics, which is not served here: the trackers it makes
// log their hits instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    /**
     * Takes the tracking id from the given string resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(mContext.getString(configResId));
    }

}
