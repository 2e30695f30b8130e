// Stand-in for Google Play services analytics: builds a hit as a plain map of its parameters.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        private final Map<String, String> mHit = new LinkedHashMap<String, String>();

        /**
         * Takes the utm_ parameters of a URL, or of a bare query such as an install referrer.
         */
        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url.contains("?") ? url : "?" + url);
            for (String name : uri.getQueryParameterNames()) {
                if (name.startsWith("utm_")) {
                    mHit.put(name, uri.getQueryParameter(name));
                }
            }
            return this;
        }

        public Map<String, String> build() {
            return mHit;
        }
    }

}
