/*
 * Holds the HTTP status code and the response body text that ApiRequest.execute() returns.
 */
package lt.drabeto.lib.network.api;

public class ApiResponse {

    private final int mResponseCode;
    private final String mResponseBody;

    public ApiResponse(int responseCode, String responseBody) {
        mResponseCode = responseCode;
        mResponseBody = responseBody;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseBody() {
        return mResponseBody;
    }

}
