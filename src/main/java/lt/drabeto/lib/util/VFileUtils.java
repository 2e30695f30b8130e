/*
 * Pairs a download task with the listener it reports to. FileDownloadTask opens its URL with
 * HttpURLConnection in doInBackground and streams the body to the local path. onPostExecute then
 * passes OK or FAILED to the listener on the main thread, so the task has to be created and
 * executed on the main thread, as AsyncTask requires.
 */
package lt.drabeto.lib.util;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lt.drabeto.lib.debug.Log;

public class VFileUtils {

    public interface FileDownloadListener {

        enum DownloadResult {
            OK,
            FAILED
        }

        void onDownloadFinished(DownloadResult result);
    }

    /**
     * Downloads a URL to a local path in the background, then tells the listener on the main
     * thread. Anything but an HTTP 200 written in full is FAILED.
     */
    public static class FileDownloadTask extends AsyncTask<Void, Void, FileDownloadListener.DownloadResult> {
        private final String mUrl;
        private final String mLocalPath;
        private final FileDownloadListener mListener;

        public FileDownloadTask(String url, String localPath, FileDownloadListener listener) {
            mUrl = url;
            mLocalPath = localPath;
            mListener = listener;
        }

        @Override
        protected FileDownloadListener.DownloadResult doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                // Any other status, for example 304 or 404, returns FAILED before the local file
                // is opened, so a file already at that path is left as it was.
                if (connection.getResponseCode() != 200) {
                    connection.disconnect();
                    return FileDownloadListener.DownloadResult.FAILED;
                }
                InputStream in = connection.getInputStream();
                // Opening truncates any existing file at this path; if reading then fails, the
                // catch below returns FAILED.
                OutputStream out = new FileOutputStream(mLocalPath);
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                connection.disconnect();
                return FileDownloadListener.DownloadResult.OK;
            } catch (IOException e) {
                Log.d("Failed to download url[" + mUrl + "] to path[" + mLocalPath + "]", e);
                return FileDownloadListener.DownloadResult.FAILED;
            }
        }

        @Override
        protected void onPostExecute(FileDownloadListener.DownloadResult result) {
            // Runs on the main thread, so the listener may touch views directly.
            mListener.onDownloadFinished(result);
        }
    }

}
