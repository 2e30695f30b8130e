/*
 * Turns incoming Google Cloud Messaging data messages into system notifications for the signed-in
 * user. A message for a different user is dropped and the registration ID is invalidated. A
 * message whose ID was already seen, or whose type is unknown, is ignored. New-message
 * notifications get reply and mark-as-read actions and are skipped while the app shows that
 * sender's conversation. Each notification is posted under its type's ordinal, so a newer one of
 * the same type replaces it, and it is posted again once a missing sender thumbnail has
 * downloaded.
 */
package lt.drabeto.flirtas.model.app;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.R;
import lt.drabeto.flirtas.ui.activity.DialogReply;
import lt.drabeto.flirtas.ui.activity.Home;
import lt.drabeto.flirtas.ui.fragment.WebFragment;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.util.MD5;
import lt.drabeto.lib.util.VFileUtils;

public class PushMessageReceiver extends BroadcastReceiver {

    /**
     * Set through setAppIsPaused; while true, new-message notifications are shown whatever page
     * the web view last loaded.
     */
    private static boolean sAppIsPaused;
    /**
     * Loaded lazily on the first onReceive and then reused by this receiver instance.
     */
    private SharedPreferences mPrefs;

    public enum NotificationType {
        newMessage,
        newQuickieYes,
        newQuickieMatch,
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mPrefs == null) {
            mPrefs = context.getSharedPreferences(BuildConst.PREFS_KEY, Context.MODE_PRIVATE);
        }
        Log.d("=== received notification..");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Only data messages are handled; other GCM message types do nothing.
        if (gcm.getMessageType(intent).equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
            Bundle data = intent.getExtras();
            Log.d("--> data: " + data);
            int currUserId = mPrefs.getInt(BuildConst.PREFS_USER_ID, -1);
            // A missing recipient becomes 0, meaning the message is shown to whoever is signed in.
            int recipientId = data.getString(Const.GCM_NOTIFICATION_RECIPIENT) == null ? 0 : Integer.valueOf(data.getString(Const.GCM_NOTIFICATION_RECIPIENT));
            if (recipientId == 0 || currUserId == recipientId) {
                try {
                    int messageId = Integer.valueOf(data.getString(Const.GCM_NOTIFICATION_ID));
                    // Drops a message whose ID was already handled; if the ID is missing or not a
                    // number, the exception is logged and handling goes on.
                    if (HotVibes.hasMessageAlreadyBeenReceived(messageId)) {
                        Log.d("Will not parse this push message, because it was already displayed before (server must have multiple different registration_ids of this device)");
                        return;
                    }
                }catch (Exception e) {
                    Log.d("Failed to compare messageId: ", e);
                }
                final NotificationType type;
                try {
                    // valueOf throws on a null or unknown type name, which ends handling with no
                    // notification.
                    type = NotificationType.valueOf(data.getString(Const.GCM_NOTIFICATION_TYPE));
                } catch (Exception e) {
                    Log.d("Unknown notificationType: [" + data.getString(Const.GCM_NOTIFICATION_TYPE) + "]");
                    return;
                }

                Log.d("notification: type[" + type + "] data[" + data.toString() + "]");

                final Intent nIntent = new Intent(context, Home.class);
                // Home receives the type ordinal and, when present, the URL to open.
                nIntent.putExtra("type", type.ordinal());
                if (data.containsKey(Const.GCM_NOTIFICATION_URL)) {
                    nIntent.putExtra("url", data.getString(Const.GCM_NOTIFICATION_URL));
                }

                final NotificationManagerCompat nManager = NotificationManagerCompat.from(context);
                final NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setLights(Color.YELLOW, 2000, 5000)
                    .setSmallIcon(R.drawable.ic_stat_main);

                final String nTitle = data.getString(Const.GCM_NOTIFICATION_TITLE);
                if (nTitle != null) {
                    nBuilder.setContentTitle(nTitle);
                }
                final String nText = data.getString(Const.GCM_NOTIFICATION_TEXT);
                if (nText != null) {
                    nBuilder.setContentText(nText);
                }

                // Only newMessage adds actions and priority; the quickie types keep the base
                // notification.
                switch (type) {
                    case newMessage:
                        Log.d("send BROADCAST_GOT_NEW_MESSAGE..");
                        context.sendBroadcast(new Intent(BuildConst.BROADCAST_GOT_NEW_MESSAGE).putExtra("userId", data.getString(Const.GCM_NOTIFICATION_USERID)));
                        int userId = Integer.valueOf(data.getString(Const.GCM_NOTIFICATION_USERID));
                        String currUrl = WebFragment.getCurrentUrl();
                        Log.d("newMessage: currUrl[" + currUrl + "] userId["+userId+"] userName["+nTitle+"] context["+context+"] context["+context+"]");
                        // The conversation counts as open when the current URL ends with
                        // /messages.html or /messages/get_list/<sender id>.html, e.g.
                        // .../messages/get_list/42.html for sender 42; then nothing is shown
                        // unless the app is paused.
                        if (sAppIsPaused || currUrl == null || !currUrl.matches(".*/messages(?:/get_list/"+data.getString(Const.GCM_NOTIFICATION_USERID)+")?.html$")) {
                            nBuilder.setTicker(nTitle + ": " + nText);
                            // Both actions use request code 1 with FLAG_UPDATE_CURRENT, so their
                            // pending intents carry the latest message's extras; the
                            // NOTIFICATION_ID extra lets NotificationActionReceiver cancel this
                            // notification.
                            nBuilder.addAction(android.R.drawable.ic_menu_send, context.getResources().getString(R.string.label_reply),
                                PendingIntent.getActivity(context, 1,
                                    new Intent(context, DialogReply.class)
                                        .putExtra(Const.NOTIFICATION_ID, type.ordinal())
                                        .putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, userId)
                                        .putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_NAME, nTitle)
                                        .putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_MESSAGE, nText),
                                    PendingIntent.FLAG_UPDATE_CURRENT))
                                .addAction(android.R.drawable.ic_menu_view, context.getResources().getString(R.string.label_mark_as_read),
                                    PendingIntent.getBroadcast(context, 1,
                                        new Intent(BuildConst.BROADCAST_ACTION_MARK_AS_READ)
                                            .putExtra(Const.NOTIFICATION_ID, type.ordinal())
                                            .putExtra(Const.NOTIFICATION_ACTION_REPLY_USER_ID, userId),
                                        PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA))
                                .setPriority(Notification.PRIORITY_HIGH);
                        } else {
                            Log.d("newMessage: do not display the notification");
                            // Do not display notification it the message comes from the conversation that is currently being viewed
                            return;
                        }
                        break;
                    case newQuickieYes:
                        break;
                    case newQuickieMatch:
                        break;
                }

                // The expanded view shows the full message text.
                NotificationCompat.Style nStyle = new NotificationCompat.BigTextStyle().bigText(nText);
                final String nThumb = data.getString(Const.GCM_NOTIFICATION_THUMB);
                // Large icons are added only on API level 11 and above.
                if (nThumb != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Thumbnails are cached under the MD5 of their URL, so a repeated URL reuses
                    // the file on disk.
                    final String thumbPath = HotVibes.FILE_THUMBS + MD5.encode(nThumb) + ".png";
                    Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
                    if (thumb == null) {
                        Log.d("will download a thumb..");
                        // The download finishes after the notification below is posted; the
                        // callback then posts again under the same ID with the large icon,
                        // replacing the version without it.
                        new VFileUtils.FileDownloadTask(nThumb, thumbPath, new VFileUtils.FileDownloadListener() {
                            @Override
                            public void onDownloadFinished(DownloadResult result) {
                                Log.d("* downloadedFile: result[" + result + "] remotePath[" + nThumb + "]");
                                if (result != DownloadResult.OK) {
                                    Log.d("Thumb download failed: result[" + result + "] path[" + thumbPath + "] remoteUrl[" + nThumb + "]");
                                } else {
                                    final Bitmap thumb = BitmapFactory.decodeFile(thumbPath);
                                    if (thumb != null) {
                                        nBuilder.setLargeIcon(thumb);
                                        nManager.notify(type.ordinal(), nBuilder.build());
                                    }
                                }
                            }
                        }).execute();
                    } else {
                        Log.d("thumb is already downloaded");
                        nBuilder.setLargeIcon(thumb);
                    }
                }

                nBuilder.setStyle(nStyle);
                nBuilder.setContentIntent(PendingIntent.getActivity(context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                // Posts right away, with the cached thumbnail if there was one.
                nManager.notify(type.ordinal(), nBuilder.build());

                // Sets the result code reported back for an ordered broadcast.
                setResultCode(Activity.RESULT_OK);
            } else {
                Log.d("This push notification was not intended for this user.. currUserId[" + currUserId + "] recipientId[" + recipientId + "]");
                // Receiving another user's message makes the app invalidate this device's
                // registration ID.
                HotVibes.invalidateGCMRegId(context);
            }
        }
    }

    public static void setAppIsPaused(boolean paused) {
        sAppIsPaused = paused;
    }

}
