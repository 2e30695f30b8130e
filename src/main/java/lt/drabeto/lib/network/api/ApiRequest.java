/*
 * Describes one HTTP request: a URL, ordered headers and params, and a method. Callers chain
 * setCallMethod and addRequestParam, then call execute(). It encodes the params as UTF-8 form
 * text, puts them in the query for GET or in the body for POST, and reads the whole response body
 * into an ApiResponse, error bodies included.
 */
package lt.drabeto.lib.network.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import lt.drabeto.lib.debug.Log;

/**
 * One HTTP call. execute() runs it on the caller's thread, so it must not be called on the main
 * thread.
 */
public class ApiRequest {

    public enum ApiRequestMethod {
        GET,
        POST
    }

    private final String mUrl;
    /**
     * LinkedHashMap keeps insertion order, so params are encoded in the order added. Adding a name
     * twice replaces its value but keeps its first position.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private ApiRequestMethod mMethod = ApiRequestMethod.GET;

    public ApiRequest(String url) {
        mUrl = url;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public ApiRequest setCallMethod(ApiRequestMethod method) {
        mMethod = method;
        return this;
    }

    public ApiRequest addRequestParam(String name, Object value) {
        // String.valueOf turns a number into its decimal text, so userId 17 becomes "17", and
        // turns null into the text "null".
        mParams.put(name, String.valueOf(value));
        return this;
    }

    /**
     * POST sends the params form-encoded in the body, GET in the query. Returns null when the call
     * fails before a response arrives.
     */
    public ApiResponse execute() {
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : mParams.entrySet()) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            // For example, mUrl "/a?x=1" with param b=2 gives "/a?x=1&b=2", and "/a" gives
            // "/a?b=2". POST, or GET with no params, keeps mUrl unchanged.
            String url = mMethod == ApiRequestMethod.GET && query.length() > 0 ? mUrl + (mUrl.contains("?") ? "&" : "?") + query : mUrl;

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(mMethod.name());
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // setDoOutput must come before getOutputStream, which connects; headers set after
            // connecting are rejected, so all headers are set above.
            if (mMethod == ApiRequestMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }

            int code = connection.getResponseCode();
            // For status 400 and up the body comes from getErrorStream, which can be null when the
            // server sent none; the body text is then empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                in.close();
            }
            connection.disconnect();

            return new ApiResponse(code, body.toString("UTF-8"));
        } catch (IOException e) {
            Log.e("ApiRequest failed: url[" + mUrl + "]", e);
            return null;
        }
    }

}
