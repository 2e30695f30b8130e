/*
 * Handles taps on notification action buttons: the mark-as-read action posts the sender's user ID
 * to the server in the background, and every action with a valid user ID dismisses the
 * notification.
 */
package lt.drabeto.flirtas.model.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiRequest;

public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NotificationActionReceiver: onReceive: extras["+intent.getExtras()+"]");
        final int userId = intent.getIntExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, -1);
        // Without a positive user ID nothing is sent and the notification stays.
        if (userId <= 0) {
            Log.d("userId not defined!");
        } else {
            if (intent.getAction().equals(BuildConst.BROADCAST_ACTION_MARK_AS_READ)) {
                // Runs on an AsyncTask so the network call stays off the main thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        new HApiRequest(Const.URL + "/messages/mark_as_read")
                            .setCallMethod(ApiRequest.ApiRequestMethod.POST)
                            .addRequestParam("userID", userId)
                            .execute();
                        return null;
                    }
                }.execute();
            }

            NotificationManagerCompat nManager = NotificationManagerCompat.from(context.getApplicationContext());
            // PushMessageReceiver stores the type ordinal, its posting ID, in NOTIFICATION_ID; a
            // missing extra falls back to 0.
            nManager.cancel(intent.getIntExtra(Const.NOTIFICATION_ID, 0));
        }
    }
}
