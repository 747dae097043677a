package com.example.opencvcameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Runs MainActivity with the camera stand-in looking at frames that the tests draw. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final Scalar CANNY_BGR = new Scalar(127, 0, 255);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File frames;
    private File shown;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        frames = tmp.newFolder("frames");
        shown = tmp.newFolder("shown");
        System.setProperty("camera.frames", frames.getPath());
        System.setProperty("camera.shown", shown.getPath());
        System.loadLibrary("opencv_java");
    }

    /** A black 640x480 BGR scene with a white rectangle. */
    private static Mat rectangleScene(int x, int y) {
        Mat scene = Mat.zeros(480, 640, CvType.CV_8UC3);
        Imgproc.rectangle(scene, new Point(x, y), new Point(x + 200, y + 140), new Scalar(255, 255, 255), -1);
        return scene;
    }

    private void start(Mat scene) {
        Imgcodecs.imwrite(new File(frames, "frame.png").getPath(), scene);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Lets the camera deliver one frame and returns what the screen showed, or null. */
    private Mat nextShown() {
        File file = new File(shown, "frame.png");
        file.delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        return file.exists() ? Imgcodecs.imread(file.getPath()) : null;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static int countColour(Mat image, Rect area, Scalar colour) {
        Mat mask = new Mat();
        Core.inRange(image.submat(area), colour, colour, mask);
        return Core.countNonZero(mask);
    }

    @Test
    public void startShowsReadyPromptWithSaveAndRecordDisabled() {
        Mat scene = rectangleScene(200, 150);
        start(scene);
        assertFalse(activity.findViewById(R.id.save_exit).isEnabled());
        assertFalse(activity.findViewById(R.id.record_button).isEnabled());
        Mat expected = scene.clone();
        Imgproc.putText(expected, "Ready to learn obj No 0", new Point(10, 430), 0, 1.2, new Scalar(255, 0, 0), 3);
        assertEquals(0, Core.norm(expected, nextShown()), 0);
    }

    @Test
    public void cannyDrawsTheOutlineAtFullScale() {
        start(rectangleScene(200, 150));
        click(R.id.canny_button);
        Mat shownFrame = nextShown();
        assertTrue(countColour(shownFrame, new Rect(195, 160, 10, 120), CANNY_BGR) > 200);
        assertTrue(countColour(shownFrame, new Rect(395, 160, 10, 120), CANNY_BGR) > 200);
        assertEquals(0, countColour(shownFrame, new Rect(210, 160, 180, 120), CANNY_BGR));
        click(R.id.canny_button);
        assertEquals(0, countColour(nextShown(), new Rect(0, 0, 640, 480), CANNY_BGR));
    }

    @Test
    public void aboutShowsTheTextAndOkClosesIt() {
        start(rectangleScene(200, 150));
        click(R.id.about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.dialogueText);
        assertTrue(text.getText().toString().startsWith("DetectMe learns objects by their edges"));
        dialog.findViewById(R.id.dialogueButtonOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pauseStopsTheCameraAndResumeStartsItAgain() {
        start(rectangleScene(200, 150));
        assertNotNull(nextShown());
        controller.pause();
        assertNull(nextShown());
        assertNull(nextShown());
        controller.resume();
        assertNotNull(nextShown());
    }
}
