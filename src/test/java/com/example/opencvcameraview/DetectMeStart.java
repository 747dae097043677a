package com.example.opencvcameraview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start of the app here, not a test: runs MainActivity in Robolectric, lets the camera stand-in
 * show each file of -Dcamera.frames once (the shown frames go to -Dcamera.shown), then pauses and
 * closes the app. The buttons are the user's: -Dclicks="0:learn_button,2:learn_button" clicks the view
 * of each id name before the frame of that number (counted from 0). README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectMeStart {
    private static final int FRAME_DELAY_MS = 33;

    @Test
    public void run() {
        File[] frames = new File(System.getProperty("camera.frames")).listFiles(File::isFile);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The camera's task is the only one queued; clicks may queue others, so time moves to each frame.
        long frameDue = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        for (int i = 0; i < frames.length; i++) {
            // With no clicks property the split yields one empty entry, which the length check
            // skips; several entries may name the same frame.
            for (String click : System.getProperty("clicks", "").split(",")) {
                String[] frameAndId = click.split(":");
                if (frameAndId.length == 2 && Integer.parseInt(frameAndId[0]) == i) {
                    activity.findViewById(activity.getResources().getIdentifier(frameAndId[1], "id", activity.getPackageName())).performClick();
                }
            }
            long now = SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, frameDue - now)));
            // The next due time counts from the later of the due time and the clock before idling:
            // due 133 with clock 100 gives 166, while a clock of 150 already past a due of 133
            // gives 183.
            frameDue = Math.max(frameDue, now) + FRAME_DELAY_MS;
        }
        controller.pause().stop().destroy();
    }
}
