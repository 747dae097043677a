package com.example.opencvcameraview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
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
    private static final Scalar READY_BGR = new Scalar(255, 0, 0);
    private static final Scalar TEXT_BGR = new Scalar(0, 0, 255);
    private static final Scalar EDGELET_BGR = new Scalar(0, 127, 255);
    private static final Scalar OBJ0_BGR = new Scalar(150, 200, 100);
    private static final Scalar OBJ1_BGR = new Scalar(94, 144, 200);
    /**
     * The whole 640x480 frame, for counts that must cover every pixel.
     */
    private static final Rect ALL = new Rect(0, 0, 640, 480);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * frames is the camera's input folder and shown receives what the view displayed, both fresh
     * for each test.
     */
    private File frames;
    private File shown;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The scene last given to the camera, kept so assertNextShows can draw the expected text over
     * it.
     */
    private Mat scene;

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
        // A negative thickness fills the rectangle, so its inside is solid white and its only
        // edges are its border.
        Imgproc.rectangle(scene, new Point(x, y), new Point(x + 200, y + 140), new Scalar(255, 255, 255), -1);
        return scene;
    }

    /** A black 640x480 BGR scene with a white triangle, its base 200 wide and its height 160. */
    private static Mat triangleScene(int x, int y) {
        Mat scene = Mat.zeros(480, 640, CvType.CV_8UC3);
        // Corners are bottom-left, apex and bottom-right: for (200, 150) the apex is at (300, 150)
        // and the base lies on row 310.
        MatOfPoint corners = new MatOfPoint(new Point(x, y + 160), new Point(x + 100, y), new Point(x + 200, y + 160));
        Imgproc.fillPoly(scene, List.of(corners), new Scalar(255, 255, 255));
        return scene;
    }

    private void show(Mat newScene) {
        scene = newScene;
        Imgcodecs.imwrite(new File(frames, "frame.png").getPath(), scene);
    }

    /**
     * setup() creates, starts and resumes the activity, but the camera's first frame is only
     * posted 33 ms ahead, so nothing is shown until nextShown idles the looper.
     */
    private void start(Mat scene) {
        show(scene);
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

    /** Fails unless the next shown frame is the scene with the text at (10, y) in the band about it. */
    private Mat assertNextShows(String text, int y, Scalar colour) {
        Mat shownFrame = nextShown();
        Mat expected = scene.clone();
        Imgproc.putText(expected, text, new Point(10, y), 0, 1.2, colour, 3);
        // The band runs from 40 rows above the baseline to 10 below it, rows 390 to 439 for y 430,
        // holding text of scale 1.2 and thickness 3 while leaving drawings elsewhere out of the
        // comparison.
        Rect band = new Rect(0, y - 40, 640, 50);
        assertEquals(0, Core.norm(expected.submat(band), shownFrame.submat(band)), 0);
        return shownFrame;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    /**
     * The scene must be shown before the first click so that the one frame learnt between the two
     * clicks is this scene.
     */
    private void learn(Mat learnt) {
        show(learnt);
        click(R.id.learn_button);
        nextShown();
        click(R.id.learn_button);
    }

    /** Learns the rectangle as object 0 and, after Next, the triangle as object 1. */
    private void learnRectangleAndTriangle() {
        learn(rectangleScene(200, 150));
        click(R.id.next_obj);
        learn(triangleScene(200, 150));
    }

    /**
     * With equal lower and upper bounds only exact colour matches count, so blended pixels of
     * another shade are left out.
     */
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
        // The whole frame is compared, so the start screen adds nothing but the prompt.
        assertEquals(0, Core.norm(expected, nextShown()), 0);
    }

    @Test
    public void cannyDrawsTheOutlineAtFullScale() {
        start(rectangleScene(200, 150));
        click(R.id.canny_button);
        Mat shownFrame = nextShown();
        // The strips x 195 to 204 and 395 to 404 straddle the rectangle's sides at x 200 and 400
        // within its rows 150 to 290, while its inside must hold no outline pixel.
        assertTrue(countColour(shownFrame, new Rect(195, 160, 10, 120), CANNY_BGR) > 200);
        assertTrue(countColour(shownFrame, new Rect(395, 160, 10, 120), CANNY_BGR) > 200);
        assertEquals(0, countColour(shownFrame, new Rect(210, 160, 180, 120), CANNY_BGR));
        click(R.id.canny_button);
        // A second click turns the outline off again.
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
        // Two empty frame periods in a row show the frame task was removed, not just late.
        assertNull(nextShown());
        assertNull(nextShown());
        controller.resume();
        assertNotNull(nextShown());
    }

    @Test
    public void learnDrawsTheEdgeletsAndLocksTheSelectors() {
        start(rectangleScene(200, 150));
        click(R.id.learn_button);
        assertFalse(enabled(R.id.detect_button) || enabled(R.id.previous_obj) || enabled(R.id.next_obj));
        assertTrue(enabled(R.id.save_exit));
        Mat shownFrame = assertNextShows("Learning obj No 0", 50, TEXT_BGR);
        // The box from (190, 140) to (409, 299) is the rectangle grown by 10 on each side; equal
        // counts there and over ALL mean no edgelet lies elsewhere, and the inside has none.
        assertTrue(countColour(shownFrame, new Rect(190, 140, 220, 160), EDGELET_BGR) > 100);
        assertEquals(countColour(shownFrame, new Rect(190, 140, 220, 160), EDGELET_BGR), countColour(shownFrame, ALL, EDGELET_BGR));
        assertEquals(0, countColour(shownFrame, new Rect(210, 160, 180, 120), EDGELET_BGR));
        click(R.id.learn_button);
        assertTrue(enabled(R.id.detect_button) && enabled(R.id.previous_obj) && enabled(R.id.next_obj));
    }

    @Test
    public void prevAndNextStayBetweenZeroAndOnePastTheHighestLearnt() {
        start(rectangleScene(200, 150));
        // Next does nothing while no object is learnt, so the prompt stays at 0.
        click(R.id.next_obj);
        assertNextShows("Ready to learn obj No 0", 430, READY_BGR);
        learn(scene);
        // Two clicks stop at 1, one past the highest learnt object, 0.
        click(R.id.next_obj);
        click(R.id.next_obj);
        assertNextShows("Ready to learn obj No 1", 430, READY_BGR);
        click(R.id.learn_button);
        assertNextShows("Learning obj No 1", 50, TEXT_BGR);
        click(R.id.learn_button);
        // Once object 1 is learnt, Next can reach 2.
        click(R.id.next_obj);
        assertNextShows("Ready to learn obj No 2", 430, READY_BGR);
        // Three clicks from 2 stop at 0 rather than going below it.
        click(R.id.previous_obj);
        click(R.id.previous_obj);
        click(R.id.previous_obj);
        assertNextShows("Ready to learn obj No 0", 430, READY_BGR);
    }

    @Test
    public void saveWritesTheCodebookToTheFilesFolder() {
        start(rectangleScene(200, 150));
        click(R.id.learn_button);
        // Save while still learning writes no codebook; only the click after learning ends writes
        // codebook.yml to the files folder.
        click(R.id.save_exit);
        nextShown();
        click(R.id.learn_button);
        File codebook = new File(activity.getFilesDir(), "codebook.yml");
        assertFalse(codebook.exists());
        click(R.id.save_exit);
        assertTrue(codebook.exists());
    }

    @Test
    public void loadInANewStartBringsBackTheSavedObjects() {
        start(rectangleScene(200, 150));
        // Load before anything is saved leaves the prompt at object 0.
        click(R.id.load);
        nextShown();
        click(R.id.load);
        assertNextShows("Ready to learn obj No 0", 430, READY_BGR);
        learnRectangleAndTriangle();
        click(R.id.save_exit);
        // The first activity is torn down and a new one started with the rectangle moved; the
        // files folder keeps the codebook across both within this test.
        controller.pause().stop().destroy();
        start(rectangleScene(380, 90));
        nextShown();
        click(R.id.load);
        // After loading objects 0 and 1 the prompt shows No 1, and detection marks object 0 in its
        // colour around the moved rectangle.
        assertNextShows("Ready to learn obj No 1", 430, READY_BGR);
        click(R.id.detect_button);
        assertTrue(countColour(nextShown(), new Rect(370, 80, 220, 160), OBJ0_BGR) > 50);
    }

    @Test
    public void detectFindsEachLearntObjectWhereItMoved() {
        start(rectangleScene(200, 150));
        learnRectangleAndTriangle();
        click(R.id.detect_button);
        // Detecting locks learning and the object selectors and unlocks Record.
        assertFalse(enabled(R.id.learn_button) || enabled(R.id.previous_obj) || enabled(R.id.next_obj));
        assertTrue(enabled(R.id.record_button));
        show(rectangleScene(380, 90));
        // The prompt ends in a space and is matched exactly within the band at row 430.
        Mat shownFrame = assertNextShows("Detecting ", 430, TEXT_BGR);
        assertTrue(countColour(shownFrame, new Rect(370, 80, 220, 160), OBJ0_BGR) > 50);
        assertEquals(0, countColour(shownFrame, ALL, OBJ1_BGR));
        // Each new scene shows only one object, so only that object's colour may appear, and the
        // black frame that follows must mark nothing.
        show(triangleScene(60, 200));
        shownFrame = nextShown();
        assertTrue(countColour(shownFrame, new Rect(50, 190, 220, 180), OBJ1_BGR) > 50);
        assertEquals(0, countColour(shownFrame, ALL, OBJ0_BGR));
        show(Mat.zeros(480, 640, CvType.CV_8UC3));
        shownFrame = nextShown();
        assertEquals(0, countColour(shownFrame, ALL, OBJ0_BGR) + countColour(shownFrame, ALL, OBJ1_BGR));
        // A second click ends detecting and restores the buttons.
        click(R.id.detect_button);
        assertTrue(enabled(R.id.learn_button) && enabled(R.id.previous_obj) && enabled(R.id.next_obj));
        assertFalse(enabled(R.id.record_button));
    }

    @Test
    public void recordSavesDetectedFramesOnlyWhileOn() {
        start(rectangleScene(200, 150));
        learn(scene);
        click(R.id.detect_button);
        // The folder must exist and stay empty while detecting without Record, and one frame with
        // Record on is enough to write a PNG there.
        File folder = new File(Environment.getExternalStorageDirectory(), "DetectMe");
        nextShown();
        assertEquals(0, folder.list().length);
        click(R.id.record_button);
        nextShown();
        assertTrue(folder.list().length > 0);
        assertTrue(folder.list()[0].endsWith(".png"));
    }
}
