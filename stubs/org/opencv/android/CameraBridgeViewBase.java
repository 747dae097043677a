/*
 * Stand-in for OpenCV's Android camera view. Its camera is the folder of image files named by the
 * system property camera.frames: from enableView on, every 33 ms, it reads the next file in name
 * order, starting over after the last. What the listener returns for a frame is written as a PNG of
 * the same name into the folder named by camera.shown, when that is set.
 */
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.File;
import java.util.Arrays;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class CameraBridgeViewBase extends SurfaceView {
    private static final int FRAME_DELAY_MS = 33;

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();

        Mat gray();
    }

    /**
     * Frames run on the main looper here; OpenCV's view delivers them from a camera worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mStarted;
    private int mNextFrame;

    private final Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            deliverFrame();
            mHandler.postDelayed(this, FRAME_DELAY_MS);
        }
    };

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /**
     * Frames start as soon as the view is enabled; OpenCV's view also waits for its surface to
     * exist and the view to be visible.
     */
    public void enableView() {
        if (!mEnabled) {
            mEnabled = true;
            mHandler.postDelayed(mFrameTask, FRAME_DELAY_MS);
        }
    }

    public void disableView() {
        mEnabled = false;
        mHandler.removeCallbacks(mFrameTask);
        if (mStarted) {
            mStarted = false;
            mListener.onCameraViewStopped();
        }
    }

    private void deliverFrame() {
        String framesDir = System.getProperty("camera.frames");
        File[] files = framesDir == null ? null : new File(framesDir).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return;
        }
        Arrays.sort(files);
        File file = files[mNextFrame++ % files.length];
        Mat bgr = Imgcodecs.imread(file.getPath());
        if (bgr.empty()) {
            return;
        }
        final Mat rgba = new Mat();
        final Mat gray = new Mat();
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA);
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
        // Start is reported at the first readable file, with its size; OpenCV's view reports it
        // when the camera opens.
        if (!mStarted) {
            mStarted = true;
            mListener.onCameraViewStarted(bgr.cols(), bgr.rows());
        }
        Mat shown = mListener.onCameraFrame(new CvCameraViewFrame() {
            public Mat rgba() {
                return rgba;
            }

            public Mat gray() {
                return gray;
            }
        });
        String shownDir = System.getProperty("camera.shown");
        if (shownDir != null && shown != null) {
            Imgproc.cvtColor(shown, bgr, Imgproc.COLOR_RGBA2BGR);
            new File(shownDir).mkdirs();
            Imgcodecs.imwrite(new File(shownDir, file.getName().replaceFirst("\\.[^.]*$", "") + ".png").getPath(), bgr);
        }
    }
}
