/*
 * Application subclass owning process-wide state: storage paths, the preferences file, the
 * logged-in user and a map of login-state listeners. onCreate derives external-storage paths,
 * restores a saved user, installs a default HTTPS socket factory built from a bundled keystore,
 * starts analytics and consumes a saved install referrer. login and logout persist or clear the
 * user keys and notify every registered listener; logout also asks the server in the background to
 * drop the push registration id.
 */
package lt.drabeto.flirtas;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.adcash.mobileads.AdcashConversionTracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javolution.util.FastMap;

import lt.drabeto.flirtas.model.HUser;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiRequest;
import lt.drabeto.lib.network.api.ApiResponse;

@SuppressLint("CommitPrefEdits")
public class HotVibes extends Application {

	/**
	 * Static so other classes can read them without a context; they stay null until onCreate runs.
	 */
	public static String FILE_CONTAINER;
	public static String FILE_STORAGE;
	public static String FILE_CACHE;
	public static String FILE_THUMBS;

	private HUser mUser;
	private SharedPreferences mPrefs;
	private FastMap<Integer, HUser.LoginStateListener> mAuthStateListeners;
	private Tracker mTracker;
	/**
	 * Post-incremented, so the first listener gets id 0 and ids are not reused within a process.
	 */
	private int mLastListenerId = 0;

	/**
	 * Keeps only the single most recent message id, starting at 0.
	 */
	private static int sPreviouslyReceivedMessageId = 0;

	public HotVibes() {
		super();

		mAuthStateListeners = new FastMap<Integer, HUser.LoginStateListener>();

	}

	@Override
	public void onCreate () {
		super.onCreate();

		FILE_CONTAINER = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + this.getPackageName() + File.separator;
		FILE_STORAGE = FILE_CONTAINER + "files" + File.separator;
		FILE_CACHE = FILE_CONTAINER + "cache" + File.separator;
		FILE_THUMBS = FILE_CACHE + "thumbs" + File.separator;
		mPrefs = this.getSharedPreferences(BuildConst.PREFS_KEY, Context.MODE_PRIVATE);

		// Only when an id key exists; loadUserData additionally requires a saved name.
		if (mPrefs.contains(BuildConst.PREFS_USER_ID)) {
			loadUserData();
		}

		// mkdirs returns true only when it created the directory, so the .nomedia marker is
		// written only on first creation; a failure to write it is ignored.
		if (new File(FILE_STORAGE).mkdirs()) {
			try {
				new File(FILE_STORAGE, ".nomedia").createNewFile();
			} catch (IOException ignored) {}
		}

		if (new File(FILE_THUMBS).mkdirs()) {
			try {
				new File(FILE_THUMBS, ".nomedia").createNewFile();
			} catch (IOException ignored) {}
		}

		// Loads the raw "trusted" BKS keystore and makes its certificates the trust anchors for
		// HttpsURLConnection instances created afterwards; on any failure the error is logged and
		// the existing default factory stays.
		try {
			KeyStore keyStore = KeyStore.getInstance("BKS");
			keyStore.load(this.getResources().openRawResource(R.raw.trusted), "YOUR_KEYSTORE_PASSWORD".toCharArray());

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(keyStore);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		} catch (Exception ex) {
			Log.e("Failed to setup SSL trust manager: ", ex);
		}

		CookieSyncManager.createInstance(getApplicationContext());

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		mTracker = analytics.newTracker(R.string.analytics_acc_id);

		mTracker.enableAutoActivityTracking(true);
		mTracker.enableExceptionReporting(true);

		// The "?" prefix lets the stored referrer parse as a query string, e.g.
		// "utm_source=adcash&utm_medium=x" yields utm_source "adcash"; the key is then removed, so
		// each stored referrer is acted on at most once.
		String referrer = mPrefs.getString(Const.PREFS_INSTALL_REFERRER, null);
		if (referrer != null) {
			String utmSource = Uri.parse("?" + referrer).getQueryParameter("utm_source");

			if (utmSource != null) {
				switch (utmSource) {
					case "adcash": {
						new AdcashConversionTracker().reportAppOpen(this);

						break;
					}
				}
			}

			mPrefs.edit().remove(Const.PREFS_INSTALL_REFERRER).apply();
		}
	}

	public Tracker getTracker() {
		return mTracker;
	}

	public boolean isUserLoggedIn() {
		return mUser != null;
	}

	public HUser getLoggedInUser() {
		return mUser;
	}

	private void loadUserData(){
		// -1 marks a missing id; the user is built only with both id and name, and the photo path
		// is applied only if saved.
		int userId = mPrefs.getInt(BuildConst.PREFS_USER_ID, -1);
		String userName = mPrefs.getString(BuildConst.PREFS_USER_NAME, null);

		if(userId != -1 && userName != null) {
			boolean vip = mPrefs.getBoolean(BuildConst.PREFS_USER_VIP, false);
			String thumbUrl = mPrefs.getString(BuildConst.PREFS_USER_PHOTO, null);

			mUser = new HUser(userId, userName, vip);
			if (thumbUrl != null) mUser.setThumbPath(thumbUrl);
		}
	}

	public int addUserLoginStateListener(HUser.LoginStateListener listener) {
		return addUserLoginStateListener(listener, false);
	}

	/**
	 * With trackOnce the listener is told its own id through setIsExecutedOnce before it is
	 * stored; the returned id is what removeUserLoginStateListener expects.
	 */
	public int addUserLoginStateListener(HUser.LoginStateListener listener, boolean trackOnce) {
		int listenerId = mLastListenerId++;
		if(trackOnce) listener.setIsExecutedOnce(listenerId);

		mAuthStateListeners.put(listenerId, listener);

		return listenerId;
	}

	/**
	 * Returns -1 whether or not the id was registered.
	 */
	public int removeUserLoginStateListener(Integer listenerId) {
		mAuthStateListeners.remove(listenerId);

		return -1;
	}

	public void login(int id, String name, boolean isVip) {
		// Does nothing when a user is already set, so a second login neither overwrites the saved
		// keys nor notifies listeners; the photo key is not written here.
		if (mUser == null) {
			Log.d("HotVibes:login: listeners[" + mAuthStateListeners.size() + "]");

			mUser = new HUser(id, name, isVip);

			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(BuildConst.PREFS_USER_ID, id);
			editor.putString(BuildConst.PREFS_USER_NAME, name);
			editor.putBoolean(BuildConst.PREFS_USER_VIP, isVip);
			editor.commit();

			for (HUser.LoginStateListener listener : mAuthStateListeners.values()) {
				listener.onUserStateChanged(true);
			}
		}
	}

	public void logout() {
		Log.d("logout..");

		if (mUser != null) {
			mUser = null;

			CookieManager.getInstance().removeAllCookie();

			SharedPreferences.Editor editor = mPrefs.edit();
			editor.remove(BuildConst.PREFS_USER_ID);
			editor.remove(BuildConst.PREFS_USER_NAME);
			editor.remove(BuildConst.PREFS_USER_PHOTO);
			editor.remove(BuildConst.PREFS_USER_VIP);
			editor.commit();

			invalidateGCMRegId(this);

			for (HUser.LoginStateListener listener : mAuthStateListeners.values()) {
				listener.onUserStateChanged(false);
			}
		}
	}

	public static boolean isStorageReadable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	}

	public static boolean isStorageWritable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public SharedPreferences getPrefs() {
		return mPrefs;
	}

	public void savePreference(@SuppressWarnings("SameParameterValue") String preference, String value) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(preference, value);
		editor.commit();
	}

	/**
	 * On an AsyncTask, uses the stored registration id or, if none is stored, registers with GCM
	 * to get one; then POSTs it to /settings/invalidate_gcm_regid and deletes the stored id only
	 * on HTTP 200, so after a failure it remains for a later call.
	 */
	public static void invalidateGCMRegId(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(BuildConst.PREFS_KEY, Application.MODE_PRIVATE);

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String regId;

				regId = prefs.getString(BuildConst.PREFS_GCM_REGID, null);
				if (regId == null) {
					try {
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
						regId = gcm.register(Const.GCM_SENDER_ID);
					} catch (Exception ex) {
						Log.e("Failed to get current GCM registration ID", ex);
					}
				}

				if (regId != null) {
					HApiRequest request = new HApiRequest(Const.URL + "/settings/invalidate_gcm_regid");
					request.setCallMethod(ApiRequest.ApiRequestMethod.POST);
					request.addRequestParam("registrationId", regId);

					ApiResponse response = request.execute();
					if (response != null && response.getResponseCode() == 200) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove(BuildConst.PREFS_GCM_REGID);
						editor.commit();
					}
				}

				return null;
			}

		}.execute();
	}

	/**
	 * Compares only with the last id seen: the same id twice in a row is a duplicate, but in the
	 * sequence 5, 6, 5 the second 5 counts as new because 6 replaced it.
	 */
	public static boolean hasMessageAlreadyBeenReceived(int messageId) {
		boolean alreadyReceived = false;

		if (messageId == sPreviouslyReceivedMessageId) {
			alreadyReceived = true;
		} else {
			sPreviouslyReceivedMessageId = messageId;
		}

		return alreadyReceived;
	}

}
