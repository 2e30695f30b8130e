/*
 * Models a user with an ID, nickname, VIP flag and local thumbnail path, and holds two helpers
 * that act on the app's logged-in user. LoadUserPhotoTask returns the cached thumbnail when there
 * is one. Otherwise it asks the server for the photo URL, compares the file ID in that URL with
 * the one in the local file name, and downloads only when they differ, saving the new path on the
 * user and in preferences. LoginStateListener turns a login-state change into a logged-in or
 * logged-out callback and can unregister itself so it fires once.
 */
package lt.drabeto.flirtas.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.drabeto.flirtas.BuildConst;
import lt.drabeto.flirtas.Const;
import lt.drabeto.flirtas.HotVibes;
import lt.drabeto.flirtas.model.api.HApiRequest;
import lt.drabeto.lib.debug.Log;
import lt.drabeto.lib.network.api.ApiResponse;
import lt.drabeto.lib.util.VFileUtils;

public class HUser {
    private final int mId;
    private final String mNickName;
    /**
     * Local thumbnail path; while it is null, LoadUserPhotoTask always queries the server.
     */
    private String mThumb;
    private boolean mIsVip;

    public HUser(int id, String nick, boolean isVip) {
        mId = id;
        mNickName = nick;
        mIsVip = isVip;
    }

    public int getId() {
        return mId;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getPhotoThumb() {
        return mThumb;
    }

    public void setThumbPath(String thumbPath) {
        mThumb = thumbPath;
    }

    public boolean isVip() {
        return mIsVip;
    }

    @Override
    public String toString() {
        return "HUser(uid[" + mId + "] name[" + mNickName + "] isVip[" + mIsVip + "] photo[" + mThumb + "])";
    }

    public void setIsVip(boolean state) {
        mIsVip = state;
    }

    public static abstract class LoadUserPhotoTask extends AsyncTask<Void, Void, Bitmap> {
        private final HotVibes mAppContext;
        private final boolean mForce;
        /**
         * Set in doInBackground and read in onPostExecute; mRemotePath stays null when the request
         * fails or no download is needed, and onPostExecute checks exactly that.
         */
        private int mRemoteFileId;
        private String mRemotePath;

        public LoadUserPhotoTask(HotVibes appContext, boolean force) {
            mAppContext = appContext;
            mForce = force;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HUser user = mAppContext.getLoggedInUser();
            if (user != null) {
                String thumbPath = user.getPhotoThumb();
                // A stored thumbnail is decoded from disk unless mForce asks for a server check.
                if (thumbPath == null || mForce) {
                    ApiResponse response = new HApiRequest(Const.URL + "/files/get_photo/w50h50").execute();
                    if (response != null && response.getResponseCode() == 200) {
                        try {
                            // Captures the digits between the last slash and the first underscore
                            // of a .jpg URL, with an optional numeric query; a body ending in
                            // /123_x.jpg?456 gives 123. On no match the ID stays 0.
                            Pattern regex = Pattern.compile("/(\\d+)_.*\\.jpg(?:\\?\\d+)?$");
                            Matcher regexMatcher = regex.matcher(response.getResponseBody());
                            if (regexMatcher.find()) {
                                mRemoteFileId = Integer.valueOf(regexMatcher.group(1));
                            } else {
                                Log.d("Failed to get remote file ID from URL[" + response.getResponseBody() + "]");
                            }
                        } catch (Exception e) {
                            Log.d("Failed to extract fileID from a remote URL: ", e);
                        }

                        if (thumbPath != null) {
                            // Reads the ID back from the name written in onPostExecute:
                            // .../photo_123.jpg gives 123.jpg after the last underscore, then 123.
                            int localFileId = Integer.valueOf(thumbPath.substring(thumbPath.lastIndexOf("_") + 1).replace(".jpg", ""));
                            if (localFileId == mRemoteFileId) {
                                Log.d("The file IDs are identical local[" + localFileId + "] remote[" + mRemoteFileId + "], will not download anything");
                                // Returning here leaves mRemotePath null, so onPostExecute neither
                                // downloads nor calls onPhotoLoaded.
                                return null;
                            }
                        }

                        mRemotePath = response.getResponseBody();
                        // Relative paths from the server are made absolute against Const.URL.
                        if (!mRemotePath.startsWith("http")) {
                            mRemotePath = Const.URL + mRemotePath;
                        }

                    }
                } else {
                    return BitmapFactory.decodeFile(thumbPath);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                if (mRemotePath != null) {
                    // The photo_<id>.jpg name is what lets a later run extract the ID in
                    // doInBackground.
                    final String thumbPath = HotVibes.FILE_STORAGE + "photo_" + mRemoteFileId + ".jpg";
                    Log.d("About to download an image.. url[" + mRemotePath + "] localPath[" + thumbPath + "]");
                    new VFileUtils.FileDownloadTask(mRemotePath, thumbPath, new VFileUtils.FileDownloadListener() {
                        @Override
                        public void onDownloadFinished(DownloadResult result) {
                            if (result != DownloadResult.OK) {
                                Log.d("Profile image download failed: result[" + result + "] path[" + thumbPath + "] remoteUrl[" + mRemotePath + "]");
                            } else {
                                // On success the path goes to the logged-in user and to
                                // preferences before the bitmap reaches onPhotoLoaded; a failed
                                // download never calls onPhotoLoaded.
                                mAppContext.getLoggedInUser().setThumbPath(thumbPath);
                                mAppContext.savePreference(BuildConst.PREFS_USER_PHOTO, thumbPath);
                                onPhotoLoaded(BitmapFactory.decodeFile(thumbPath));
                            }
                        }
                    }).execute();
                }
            } else {
                onPhotoLoaded(result);
            }
        }

        public abstract void onPhotoLoaded(Bitmap photo);
    }

    public static abstract class LoginStateListener {
        private final HotVibes mAppContext;
        /**
         * -1 keeps the listener registered; an ID of 0 or more makes it remove itself on the first
         * change.
         */
        private int mListenerId = -1;
        public LoginStateListener(HotVibes appContext) {
            mAppContext = appContext;
        }
        public void setIsExecutedOnce(int listenerId) {
            mListenerId = listenerId;
        }
        public void onUserStateChanged(boolean loggedIn) {
            if (mListenerId > -1) {
                // The listener is unregistered before the callback is dispatched.
                mAppContext.removeUserLoginStateListener(mListenerId);
            }
            if (loggedIn) {
                onUserLoggedIn();
            } else {
                onUserLoggedOut();
            }
        }

        protected abstract void onUserLoggedIn();

        protected abstract void onUserLoggedOut();
    }

}
