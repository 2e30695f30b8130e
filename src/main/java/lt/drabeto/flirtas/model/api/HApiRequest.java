package lt.drabeto.flirtas.model.api;

import android.webkit.CookieManager;

import lt.drabeto.flirtas.Const;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiRequest;

public class HApiRequest extends ApiRequest {

    private static String sUserAgent;

    /**
     * Reuses the WebView cookie for the site, so API calls carry the same session as the web
     * content. If reading it fails, the request goes out without a cookie.
     */
    public HApiRequest(String url) {
        super(url);
        String cookie = null;
        try {
            cookie = CookieManager.getInstance().getCookie(Const.URL);
        } catch (Exception e) {
            Log.d("Failed to get cookie for our request: ", e);
        }
        if (cookie != null) {
            addHeader("Cookie", cookie);
        }
        if (sUserAgent != null) {
            addHeader("User-Agent", sUserAgent);
        }
    }

    /**
     * Static, so it applies only to requests built after this call.
     */
    public static void setUserAgent(String userAgent) {
        sUserAgent = userAgent;
    }

}
