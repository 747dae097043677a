/*
 * Stand-in for the interface of OpenCV's Android SDK through which the OpenCV Manager app reports
 * on loading the library. No registry serves it.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    /**
     * OpenCV's interface also has onPackageInstall.
     */
    void onManagerConnected(int status);
}
