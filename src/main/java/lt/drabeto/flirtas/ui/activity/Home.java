/*
 * Launcher activity that puts a WebFragment in the content area, loading the intent's url extra
 * when present and the site root otherwise. A login listener registered on the application in
 * onCreate keeps the action bar icon in step with the login state. onDestroy removes it by the id
 * the application returned. onResume and onPause tell PushMessageReceiver whether this screen is
 * in the foreground.
 */
package lt.drabeto.flirtas.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.model.HUser;
import lt.drabeto.flirtas.model.app.PushMessageReceiver;
import lt.drabeto.flirtas.ui.fragment.WebFragment;

/**
 * The launcher screen. Shows the site, or the url a notification carries, and the logged-in
 * user's photo as the action bar icon.
 */
public class Home extends Activity {

    private HotVibes mApp;
    private int mLoginListenerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (HotVibes) getApplication();

        // The listener covers later changes; the check below covers a user who was already logged
        // in before this screen was created.
        mLoginListenerId = mApp.addUserLoginStateListener(new HUser.LoginStateListener(mApp) {
            @Override
            protected void onUserLoggedIn() {
                loadUserPhoto();
            }

            @Override
            protected void onUserLoggedOut() {
                // On logout the icon returns to the app's launcher icon.
                getActionBar().setIcon(getApplicationInfo().icon);
            }
        });
        if (mApp.isUserLoggedIn()) {
            loadUserPhoto();
        }

        // Only on a fresh start; after recreation the fragment manager restores the existing
        // WebFragment, and replacing it would reload the intent's url.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra("url");
            getFragmentManager().beginTransaction()
                .replace(android.R.id.content, WebFragment.newInstance(url != null ? url : Const.URL))
                .commit();
        }
    }

    private void loadUserPhoto() {
        // The false argument is the force flag that SiteJobsTest exercises; the callback sets the
        // loaded photo as the action bar icon.
        new HUser.LoadUserPhotoTask(mApp, false) {
            @Override
            public void onPhotoLoaded(Bitmap photo) {
                getActionBar().setIcon(new BitmapDrawable(getResources(), photo));
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PushMessageReceiver.setAppIsPaused(false);
    }

    @Override
    protected void onPause() {
        PushMessageReceiver.setAppIsPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mApp.removeUserLoginStateListener(mLoginListenerId);
        super.onDestroy();
    }

}
