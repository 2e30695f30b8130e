/*
 * Drives the application object that Robolectric creates for each test. restart() builds a second
 * instance over the same base context, so the preferences and files the first instance saved are
 * what the second one's onCreate finds. Assertions check stored preferences and log output
 * captured by ShadowLog instead of network traffic. The last test checks that CountUpdate's
 * element ids and getByElementId map back and forth.
 */
package lt.drabeto.flirtas;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lt.drabeto.flirtas.model.HUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotVibesTest {

    private final HotVibes mApp = (HotVibes) RuntimeEnvironment.getApplication();

    /** A second start of the app, as after the process was killed. */
    private HotVibes restart() {
        // attachBaseContext is protected, so it is called by reflection; onCreate runs only after
        // the context is attached, as on a real start.
        HotVibes app = new HotVibes();
        ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
            ReflectionHelpers.ClassParameter.from(Context.class, mApp.getBaseContext()));
        app.onCreate();
        return app;
    }

    @Test
    public void startPreparesFoldersRestoresTheUserAndReportsAdcashOnce() {
        // Checked before the test changes anything, so these come from the first start alone.
        assertTrue(new File(HotVibes.FILE_STORAGE, ".nomedia").exists());
        assertTrue(new File(HotVibes.FILE_THUMBS, ".nomedia").exists());

        mApp.login(5, "Ona", true);
        // Saved before the restart so the restarted onCreate finds this referrer; the test expects
        // one report logged and the referrer removed.
        mApp.savePreference(Const.PREFS_INSTALL_REFERRER, "utm_source=adcash&utm_medium=cpi");
        HotVibes restarted = restart();
        assertEquals("Ona", restarted.getLoggedInUser().getNickName());
        assertTrue(restarted.getLoggedInUser().isVip());
        assertEquals(1, ShadowLog.getLogsForTag("Adcash").size());
        assertFalse(restarted.getPrefs().contains(Const.PREFS_INSTALL_REFERRER));

        // A third start finds no stored referrer, so the report count is expected to stay at 1.
        restart();
        assertEquals(1, ShadowLog.getLogsForTag("Adcash").size());
    }

    @Test
    public void installReferrerIsStoredAndSentAsCampaign() {
        mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=other&utm_campaign=spring"));
        // The broadcast is delivered through the main looper, so it must be idled before the prefs
        // and log are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=other&utm_campaign=spring", mApp.getPrefs().getString(Const.PREFS_INSTALL_REFERRER, null));
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        // Only the newest hit under that tag is checked.
        assertTrue(hits.get(hits.size() - 1).msg.contains("utm_campaign=spring"));
    }

    @Test
    public void loginAndLogoutSaveClearAndTellListeners() {
        final List<String> told = new ArrayList<String>();
        mApp.addUserLoginStateListener(new Listener(told, "always"));
        // The true flag registers a listener that the test expects to hear only the next change:
        // the login but not the logout.
        mApp.addUserLoginStateListener(new Listener(told, "once"), true);

        mApp.login(7, "Jonas", false);
        assertEquals(7, mApp.getPrefs().getInt(BuildConst.PREFS_USER_ID, -1));
        assertEquals("Jonas", mApp.getLoggedInUser().getNickName());

        mApp.logout();
        assertFalse(mApp.isUserLoggedIn());
        assertFalse(mApp.getPrefs().contains(BuildConst.PREFS_USER_ID));
        assertFalse(mApp.getPrefs().contains(BuildConst.PREFS_USER_NAME));
        // Listeners are expected to be told in registration order, with the one-shot listener gone
        // after its first call.
        assertEquals("[always:true, once:true, always:false]", told.toString());
    }

    /**
     * Records each callback as name:state in the shared list so the order across listeners can be
     * compared.
     */
    private class Listener extends HUser.LoginStateListener {
        private final List<String> mTold;
        private final String mName;

        Listener(List<String> told, String name) {
            super(mApp);
            mTold = told;
            mName = name;
        }

        @Override
        protected void onUserLoggedIn() {
            mTold.add(mName + ":true");
        }

        @Override
        protected void onUserLoggedOut() {
            mTold.add(mName + ":false");
        }
    }

    @Test
    public void countUpdateMapsToMenuEntriesAndBack() {
        for (Const.CountUpdate update : Const.CountUpdate.values()) {
            // Round trip for every value: getByElementId must invert getElementId.
            assertEquals(update, Const.CountUpdate.getByElementId(update.getElementId()));
        }
        assertEquals(R.id.sliding_menu_messages, Const.CountUpdate.newMessages.getElementId());
        // An id that belongs to no entry, here a string resource, is expected to map to null.
        assertNull(Const.CountUpdate.getByElementId(R.string.app_name));
    }

}
