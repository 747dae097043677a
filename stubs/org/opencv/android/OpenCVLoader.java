/*
 * Stand-in for OpenCV's Android SDK OpenCVLoader, which asks the OpenCV Manager app for the
 * library. Here the library opencv_java is loaded from java.library.path instead.
 */
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
    public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
        int status = LoaderCallbackInterface.SUCCESS;
        try {
            System.loadLibrary("opencv_java");
        } catch (UnsatisfiedLinkError e) {
            status = LoaderCallbackInterface.INIT_FAILED;
        }
        Callback.onManagerConnected(status);
        // Always true here; OpenCV's returns false when the Manager service cannot be bound.
        return true;
    }
}
