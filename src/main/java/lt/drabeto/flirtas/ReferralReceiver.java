/*
 * Receives the install-referrer broadcast, stores the referrer for HotVibes.onCreate to read and
 * remove on a later start, and sends a screen-view hit carrying the referrer's campaign parameters
 * through the application's analytics tracker.
 */
package lt.drabeto.flirtas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        String referrer = bundle.getString("referrer");
        if (referrer != null) {
            SharedPreferences prefs = context.getSharedPreferences(BuildConst.PREFS_KEY, Context.MODE_PRIVATE);

            prefs.edit().putString(Const.PREFS_INSTALL_REFERRER, referrer).commit();

            // Relies on the application object being HotVibes, whose onCreate created the tracker.
            HotVibes application = (HotVibes) context.getApplicationContext();
            Tracker tracker = application.getTracker();
            tracker.setScreenName("");
            tracker.send(new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(referrer).build());
        }
    }

}
