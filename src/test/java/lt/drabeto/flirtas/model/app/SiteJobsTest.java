/*
 * Runs the app's calls to the site against an in-process SiteServer. The server is created once
 * and kept in a static field, so its messages, registration ids, photos and request log build up
 * across tests. setUp makes AsyncTask background work run at once on the calling thread, so a
 * task's network call completes inside the action that starts it and only its main-thread result
 * waits for idle(). It also makes BitmapFactory return null for invalid data. Every test logs user
 * 3 in through login(), then checks server state, stored preferences and notifications.
 */
package lt.drabeto.flirtas.model.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.R;
import lt.drabeto.flirtas.model.HUser;
import lt.drabeto.flirtas.ui.activity.DialogReply;
import lt.drabeto.flirtas.ui.activity.Home;
import site.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that call the site, against the stand-in server in stubs/site.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {

    private static SiteServer sServer;

    private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();
    private ShadowNotificationManager mNotifications;
    private Bitmap mPhoto;

    @Before
    public void setUp() throws Exception {
        // Static and created once, so later tests see data that earlier ones left; counts are
        // therefore compared against a baseline.
        if (sServer == null) {
            sServer = new SiteServer();
        }
        // Background parts of AsyncTasks run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device says null for a file that is missing or no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** User 3 logs in on the site: the WebView keeps the session cookie and the page tells the app. */
    private void login() {
        // The cookie is set for the site's URL so API calls carry the web session; the request log
        // later shows it as user[3].
        CookieManager.getInstance().setCookie(Const.URL, "session=" + sServer.login(3));
        mApp.login(3, "Ona", false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A registration id counts as dropped only when both the server and the stored preference have
     * lost it.
     */
    private void assertRegistrationDropped(String regId) {
        assertFalse(sServer.registrationIds.contains(regId));
        assertFalse(mApp.getPrefs().contains(BuildConst.PREFS_GCM_REGID));
    }

    private void register(String regId) {
        sServer.registrationIds.add(regId);
        mApp.savePreference(BuildConst.PREFS_GCM_REGID, regId);
    }

    @Test
    public void logoutAndAPushForAnotherUserDropTheRegistrationId() {
        login();
        register("reg-1");
        mApp.logout();
        // Logout is expected to clear the site's cookie as well.
        assertNull(CookieManager.getInstance().getCookie(Const.URL));
        assertRegistrationDropped("reg-1");

        register("reg-2");
        // A push addressed to user 8 while user 3 is logged in is expected to drop the
        // registration too.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("to", "8"));
        idle();
        assertRegistrationDropped("reg-2");
    }

    @Test
    public void markAsReadActionMarksTheSendersMessagesAndCancels() throws Exception {
        login();
        SiteServer.Message message = new SiteServer.Message(17, 3, "Labas");
        sServer.messages.add(message);
        PushMessageReceiverTest.push(mApp, "201", "newMessage", null);
        Notification notification = mNotifications.getNotification(0);

        // A hand-built intent with only the notification id is expected to change nothing; only
        // the notification's own action marks the message read.
        mApp.sendBroadcast(new Intent(BuildConst.BROADCAST_ACTION_MARK_AS_READ).putExtra(Const.NOTIFICATION_ID, 0));
        idle();
        assertFalse(message.read);
        assertNotNull(mNotifications.getNotification(0));

        // actions[1] is Mark as read, as PushMessageReceiverTest checks; send() fires its
        // PendingIntent.
        notification.actions[1].actionIntent.send();
        idle();
        assertTrue(message.read);
        assertNull(mNotifications.getNotification(0));
    }

    @Test
    public void replyDialogSendsTheTypedTextAndCancels() {
        login();
        PushMessageReceiverTest.push(mApp, "202", "newMessage", null);
        Intent reply = shadowOf(mNotifications.getNotification(0).actions[0].actionIntent).getSavedIntent();
        DialogReply dialog = Robolectric.buildActivity(DialogReply.class, reply).setup().get();
        assertEquals("Jonas", ((TextView) dialog.findViewById(R.id.reply_user_name)).getText().toString());
        assertEquals("Labas", ((TextView) dialog.findViewById(R.id.reply_user_message)).getText().toString());

        int stored = sServer.messages.size();
        // With the field empty, the click must neither post a message nor close the dialog.
        dialog.findViewById(R.id.reply_send).performClick();
        assertEquals(stored, sServer.messages.size());
        assertFalse(dialog.isFinishing());

        ((EditText) dialog.findViewById(R.id.reply_message)).setText("Ačiū");
        dialog.findViewById(R.id.reply_send).performClick();
        // The AsyncTask ran inline, so the server already holds the reply when performClick
        // returns, as the first message after the earlier count.
        SiteServer.Message sent = sServer.messages.get(stored);
        assertEquals(3, sent.from);
        assertEquals(17, sent.to);
        assertEquals("Ačiū", sent.text);
        assertNull(mNotifications.getNotification(0));
        assertTrue(dialog.isFinishing());
    }

    private void loadPhoto(boolean force) {
        // Reset so that a load which reports null, or never reports, leaves mPhoto null.
        mPhoto = null;
        new HUser.LoadUserPhotoTask(mApp, force) {
            @Override
            public void onPhotoLoaded(Bitmap photo) {
                mPhoto = photo;
            }
        }.execute();
        idle();
    }

    private static int served(String request) {
        int count = 0;
        for (String line : sServer.requests) {
            if (line.startsWith(request)) count++;
        }
        return count;
    }

    @Test
    public void loginWithHomeOpenDownloadsThePhotoOnceWhileItsIdIsUnchanged() {
        sServer.photos.put(3, 42);
        // Home is open before login so its login listener starts the photo load, and WebFragment
        // has set the user agent that API calls send.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        // Earlier tests may have fetched this file from the shared server, so the count before
        // login is the baseline.
        int downloads = served("GET /files/42_w50h50.jpg");
        login();
        idle();

        String path = HotVibes.FILE_STORAGE + "photo_42.jpg";
        assertTrue(new File(path).isFile());
        assertEquals(path, mApp.getLoggedInUser().getPhotoThumb());
        assertEquals(path, mApp.getPrefs().getString(BuildConst.PREFS_USER_PHOTO, null));
        // The API call carried the web session and the WebView's user agent.
        String agent = PushMessageReceiverTest.webView(home).getSettings().getUserAgentString();
        assertEquals(1, served("GET /files/get_photo/w50h50 {} user[3] agent[" + agent + "]"));
        home.pause().stop().destroy();

        // Across login and both loads the file is fetched only once, because photo id 42 stays the
        // same; the unforced load is expected to return the stored 50-pixel photo and the forced
        // one null.
        loadPhoto(false);
        assertEquals(50, mPhoto.getWidth());
        loadPhoto(true);
        assertNull(mPhoto);
        assertEquals(downloads + 1, served("GET /files/42_w50h50.jpg"));
    }

    @Test
    public void pushThumbIsDownloadedAndBecomesTheLargeIcon() {
        login();
        PushMessageReceiverTest.push(mApp, "203", "newMessage", Const.URL + "/files/17_w50h50.jpg");

        // The pushed thumb is expected to be saved under a hex file name in the thumbs folder and
        // used as the notification's large icon.
        assertTrue(new File(HotVibes.FILE_THUMBS + "20ef8770e1526bae0f7e1b2ecbd58cf2.png").isFile());
        assertNotNull(mNotifications.getNotification(0).getLargeIcon());
    }

}
