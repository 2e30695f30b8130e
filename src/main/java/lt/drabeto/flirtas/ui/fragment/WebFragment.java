package lt.drabeto.flirtas.ui.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.debug.Log;

/**
 * Shows the site in a WebView. The url of the page it shows decides, with the paused state, which
 * new message notifications PushMessageReceiver holds back.
 */
public class WebFragment extends Fragment {

    private static final String ARG_URL = "url";

    private static String sCurrentUrl;
    private WebView mWebView;

    /**
     * Reloads the page, so an open conversation shows a message whose notification was held back.
     */
    private final BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("WebFragment: new message, reloading url[" + sCurrentUrl + "]");
            mWebView.reload();
        }
    };

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The url of the page that started loading last, or null before the first one.
     */
    public static String getCurrentUrl() {
        return sCurrentUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The site's pages tell the app who logged in, or out, through window.app.
        mWebView.addJavascriptInterface(new SiteInterface(), "app");
        // API calls then look like the web content to the server.
        HApiRequest.setUserAgent(mWebView.getSettings().getUserAgentString());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                sCurrentUrl = url;
            }
        });
        mWebView.loadUrl(getArguments().getString(ARG_URL));
        return mWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mNewMessageReceiver, new IntentFilter(BuildConst.BROADCAST_GOT_NEW_MESSAGE));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mNewMessageReceiver);
        super.onPause();
    }

    /**
     * JavaScript calls arrive on a background thread, so they are handed to the main thread.
     */
    private class SiteInterface {
        @JavascriptInterface
        public void login(final int id, final String name, final boolean isVip) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ((HotVibes) mWebView.getContext().getApplicationContext()).login(id, name, isVip);
                }
            });
        }

        @JavascriptInterface
        public void logout() {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ((HotVibes) mWebView.getContext().getApplicationContext()).logout();
                }
            });
        }
    }

}
