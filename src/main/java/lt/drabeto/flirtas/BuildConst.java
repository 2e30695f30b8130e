/*
 * Holds build-wide switches and shared key strings: HTTPS and host settings, broadcast action
 * names and SharedPreferences keys, each key namespaced by the application id so it cannot clash
 * with keys of other packages.
 */
package lt.drabeto.flirtas;

public class BuildConst {

    public static final boolean FORCE_ENABLE_LOG = false;

    public static final boolean USE_HTTPS = true;
    public static final boolean PREPEND_WWW = true;

    public static final String BASE_URL = "dating.example";

    /**
     * Each value is concatenated once at class initialization, e.g. the reply action becomes the
     * application id followed by ".NOTIFICATION_REPLY".
     */
    public static final String BROADCAST_ACTION_REPLY = BuildConfig.APPLICATION_ID + ".NOTIFICATION_REPLY";
    public static final String BROADCAST_ACTION_MARK_AS_READ = BuildConfig.APPLICATION_ID + ".NOTIFICATION_MARK_AS_READ";
    public static final String BROADCAST_GOT_NEW_MESSAGE = BuildConfig.APPLICATION_ID + ".NEW_MESSAGE_RECEIVED";

    public static final String PREFS_KEY = BuildConfig.APPLICATION_ID + ".prefs";
    public static final String PREFS_USER_ID = BuildConfig.APPLICATION_ID + ".prefs.user.id";
    public static final String PREFS_USER_NAME = BuildConfig.APPLICATION_ID + ".prefs.user.name";
    public static final String PREFS_USER_PHOTO = BuildConfig.APPLICATION_ID + ".prefs.user.photo";
    public static final String PREFS_USER_VIP = BuildConfig.APPLICATION_ID + ".prefs.user.vip";
    public static final String PREFS_UNRECEIVED_PURCHASE = BuildConfig.APPLICATION_ID + ".prefs.billing.pending";
    public static final String PREFS_GCM_REGID = BuildConfig.APPLICATION_ID + ".prefs.gcm.reg_id";
    public static final String PREFS_LAST_URL = BuildConfig.APPLICATION_ID + ".prefs.webview.lastUrl";

}
