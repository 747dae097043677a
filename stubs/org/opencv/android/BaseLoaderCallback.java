/*
 * Stand-in for OpenCV's Android SDK BaseLoaderCallback: a status other than SUCCESS is logged and
 * finishes the activity that the callback was made with. No registry serves it.
 */
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCVLoader/BaseLoaderCallback";
    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }

    public void onManagerConnected(int status) {
        if (status != LoaderCallbackInterface.SUCCESS) {
            // Finishes at once here; OpenCV's version first shows an error dialog.
            Log.e(TAG, "OpenCV loading failed, status " + status);
            ((Activity) mAppContext).finish();
        }
    }
}
