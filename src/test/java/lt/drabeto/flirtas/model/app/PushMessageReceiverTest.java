/*
 * Tests notification handling for incoming pushes. push() broadcasts a receive intent addressed to
 * user 3 and idles the main looper, so the receiver has run before assertions read the shadow
 * notification manager. The tests check the notification's text and actions, that a repeated push
 * id is ignored, and that the content intent opens Home on the pushed url. They also check that an
 * open conversation page in a resumed Home reloads the WebView instead of notifying.
 */
package lt.drabeto.flirtas.model.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.ui.activity.Home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageReceiverTest {

    /**
     * Used as the pushed url, as the url Home is expected to load, and as the page the last test
     * reports as open.
     */
    private static final String CONVERSATION = "https://www.dating.example/messages/get_list/17.html";

    private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // Pushes name user 3 as the recipient, so that user is logged in first; SiteJobsTest
        // checks a push for another user.
        mApp.login(3, "Ona", false);
    }

    /** A push as GCM delivers it, to user 3 from user 17; thumb may be null. */
    static void push(Context context, String id, String type, String thumb) {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("to", "3").putExtra("id", id).putExtra("type", type).putExtra("userId", "17").putExtra("thumb", thumb)
            .putExtra("title", "Jonas").putExtra("text", "Labas").putExtra("url", CONVERSATION));
        // Idling lets the receiver, and anything it posts to the main thread, finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newMessageIsNotifiedOnceWithReplyAndMarkAsRead() {
        push(mApp, "101", "newMessage", null);
        Notification notification = mNotifications.getNotification(0);
        assertEquals("Jonas", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Labas", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Labas", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Reply", notification.actions[0].title);
        assertEquals("Mark as read", notification.actions[1].title);

        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push(mApp, "101", "newMessage", null);
        push(mApp, "102", "newGift", null);
        assertEquals(0, mNotifications.size());
    }

    @Test
    public void notificationOpensHomeOnThePushedUrl() {
        push(mApp, "103", "newMessage", null);
        Intent content = shadowOf(mNotifications.getNotification(0).contentIntent).getSavedIntent();
        assertEquals(Home.class.getName(), content.getComponent().getClassName());

        // setup() runs create, start and resume, so the WebFragment has already loaded its url.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, content).setup();
        assertEquals(CONVERSATION, shadowOf(webView(home)).getLastLoadedUrl());
        // Tearing down unregisters the fragment's receiver in onPause and removes Home's login
        // listener in onDestroy, so neither outlives the test.
        home.pause().stop().destroy();
    }

    @Test
    public void openConversationHoldsTheNotificationBackAndReloads() {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class,
            new Intent(mApp, Home.class).putExtra("url", CONVERSATION)).setup();
        ShadowWebView webView = shadowOf(webView(home));
        // As the WebView does when the page starts loading.
        webView.getWebViewClient().onPageStarted(webView(home), CONVERSATION, null);

        push(mApp, "104", "newMessage", null);
        assertNull(mNotifications.getNotification(0));
        assertEquals(1, webView.getReloadInvocations());

        // Home's onPause marks the app paused, after which the same conversation no longer holds
        // the notification back.
        home.pause();
        push(mApp, "105", "newMessage", null);
        assertEquals("Jonas", mNotifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        home.stop().destroy();
    }

    static WebView webView(ActivityController<Home> home) {
        // Home puts the fragment in android.R.id.content, and WebFragment returns its WebView as
        // the whole view, so the WebView is the first child.
        ViewGroup content = home.get().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

}
