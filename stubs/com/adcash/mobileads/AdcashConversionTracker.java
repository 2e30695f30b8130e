// Stand-in for the Adcash SDK, which is not served here: logs the app-open report under the tag
// "Adcash" instead of sending it.
package com.adcash.mobileads;

import android.content.Context;
import android.util.Log;

public class AdcashConversionTracker {

    public void reportAppOpen(Context context) {
        Log.d("Adcash", "reportAppOpen " + context.getPackageName());
    }

}
