package com.example.opencvcameraview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the app here, not a test: runs MainActivity in Robolectric, lets the camera stand-in
 * show each file of -Dcamera.frames once (the shown frames go to -Dcamera.shown), then pauses and
 * closes the app. README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectMeStart {
    @Test
    public void run() {
        File[] frames = new File(System.getProperty("camera.frames")).listFiles(File::isFile);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < frames.length; i++) {
            shadowOf(Looper.getMainLooper()).runToNextTask();
        }
        controller.pause().stop().destroy();
    }
}
