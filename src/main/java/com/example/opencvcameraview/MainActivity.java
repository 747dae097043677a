/*
 * Runs a camera preview that learns and detects objects through LinesGenerator and draws the
 * results onto each colour frame. onCreate loads the native libraries and wires the buttons, whose
 * listeners only change volatile flags, objNo and the learntObj set. onCameraFrame reads those on
 * every frame to decide what to compute and what to draw. The LinesGenerator is built lazily on
 * the first frame, sized from that frame, so Save and Load taps before then do nothing. Edge,
 * edgelet and object points are doubled before drawing, but detected paths are drawn as given.
 */
package com.example.opencvcameraview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class MainActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2 {
    private static final String TAG = "opencv camera view::Activity";

    public static final int        VIEW_MODE_RGBA     = 0;
    public static final int        VIEW_MODE_HIST     = 1;
    public static final int        VIEW_MODE_CANNY    = 2;
    public static final int        VIEW_MODE_SEPIA    = 3;
    public static final int        VIEW_MODE_SOBEL    = 4;
    public static final int        VIEW_MODE_ZOOM     = 5;
    public static final int        VIEW_MODE_PIXELIZE = 6;
    public static final int        VIEW_MODE_POSTERIZE = 7;
    public static final boolean PRINT_DEBUG = true;// flag to control printing debug information
    
    /**
     * These are OpenCV's Hershey font codes for Imgproc.putText. FONT_ITALIC is a flag to be ORed
     * with one of them.
     */
    public static final int FONT_HERSHEY_SIMPLEX = 0;
    public static final int FONT_HERSHEY_PLAIN = 1;
    public static final int FONT_HERSHEY_DUPLEX = 2;
    public static final int FONT_HERSHEY_COMPLEX = 3;
    public static final int FONT_HERSHEY_TRIPLEX = 4;
    public static final int FONT_HERSHEY_COMPLEX_SMALL = 5;
    public static final int FONT_HERSHEY_SCRIPT_SIMPLEX = 6;
    public static final int FONT_HERSHEY_SCRIPT_COMPLEX = 7;
    public static final int FONT_ITALIC = 16;
    
    public static int viewMode = VIEW_MODE_RGBA;
    /**
     * Lets the anonymous listeners build a Dialog from this activity.
     */
    final Context context = this;
    
    private static final double FONT_SCALE_LARGE = 1.5;//scale for font for large screen
	private static final double FONT_SCALE_NORMAL = 1.2;//scale for font for nomral screen
	private static final double FONT_SCALE_SMALL = 0.5;//scale for font for small screen
	private static final Scalar EDGELET_CON_COLOR = new Scalar(0, 0, 255, 255);//colour for edgelet connections
	private TextView textLearn;
	private TextView textDetect;
	private TextView textCanny;
	private TextView textRecord;
	private ToggleButton buttonLearn;
	private ToggleButton buttonDetect;
	private ToggleButton buttonCanny;
	private ToggleButton buttonRecord;
	private Button buttonPrevObj;
	private Button buttonNextObj;
	private Button buttonLoad;
	private Button buttonSave;
	private Button buttonAbout;
	private CameraBridgeViewBase mOpenCvCameraView;
	/**
	 * These flags are written by UI-thread listeners and read in onCameraFrame, which the camera
	 * view calls on its own worker thread, hence volatile.
	 */
	private volatile boolean learning;
	private volatile boolean detecting;
	private volatile boolean showCanny;
	private boolean showPath;
	private volatile boolean recording;
	/**
	 * Object numbers that have been learnt or loaded. Its size is the upper bound for objNo when
	 * Next is pressed. It is synchronized, as the camera thread adds to it too.
	 */
	private Set<Integer> learntObj;
	
	
	/**
	 * Frame buffers. onCameraViewStarted allocates them, each frame replaces them with the
	 * camera's rgba and gray Mats, and onCameraViewStopped releases them.
	 */
	private Mat mRgba;
	private Mat mGray;
	/**
	 * Output holders allocated once in onCreate and refilled by LinesGenerator on each frame that
	 * needs them.
	 */
	private MatOfPoint edgelets;
	private MatOfPoint detectedObj;
	private MatOfPoint detectedPath;
	private MatOfPoint cannyEdgeImage;
	private AssetManager assetManager;
	/**
	 * Null until the first camera frame creates it, which is why the Save and Load listeners check
	 * it.
	 */
	private volatile LinesGenerator linesGen;
	/**
	 * Object number being learnt or selected. Next, Previous and Load change it on the UI thread,
	 * and each frame reads it. Previous keeps it at 0 or above, and Next stops at
	 * learntObj.size().
	 */
	private volatile int objNo;
	/**
	 * Detection count for the current frame, reused by the path loop.
	 */
	private int detecteObjSize;
	private int frameHeight, frameWidth;
	private int saveImgNo;
	/**
	 * Set once the first frame has created linesGen. Only onCreate sets it false, so a camera
	 * restart keeps the generator built for the first frame size.
	 */
	private boolean frameSizeSet;
	private boolean newObjReady;
	private Mat imageSave;// image to be saved to external memory, PNG format;
	public static final int SAVE_IMAGE_NUMBER = 50;//number of saved images for each loop
	
	private String sdCardPath;
	private boolean saveEnabled;
	private String saveImagePath;
	/**
	 * Text scale for putText. It stays 1.0 until the first frame picks a value from its height.
	 */
	private double font;
	/**
	 * Internal files directory with a trailing slash. LinesGenerator passes it to passCodebook and
	 * loadExtraCodebook.
	 */
	private String path;

    /**
     * Success starts the camera view again, which onPause stopped. Other statuses are left to the
     * base class.
     */
    private BaseLoaderCallback  mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    mOpenCvCameraView.enableView();
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    public MainActivity() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "LOG called onCreate");

        
        // Both libraries are loaded before super.onCreate and any view setup, so they are in place
        // before the first frame can reach a LinesGenerator native method.
        System.loadLibrary("opencv_java");
        Log.i(TAG, "LOG after loading opencv_java");
        System.loadLibrary("myjni");
        Log.i(TAG, "LOG after loading myjni");
        Log.i(TAG, "myjni library loaded successfully");
        path = getApplicationContext().getFilesDir() + "/";
        Log.i(TAG, "LOG after new linesGenerator is made");
        assetManager = getAssets();
        Log.i(TAG, "LOG after getting assets");
        Log.i(TAG, "LOG assetManager to string" + assetManager.toString());
        //code used to deal with images save
    	File sdCard = Environment.getExternalStorageDirectory();
        // Folder on external storage where recording writes PNG files. It is created if absent.
        sdCardPath = sdCard.getAbsolutePath() + "/DetectMe/";
        File sdDir = new File(sdCardPath);
    	if (!sdDir.exists()) {
    		sdDir.mkdir();
    	}
    	saveImagePath = sdCardPath;
    	
    	
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        
    	
    	//page layout
    	textLearn = (TextView) findViewById(R.id.learn_text);
    	textDetect = (TextView) findViewById(R.id.detect_text);
    	textCanny = (TextView) findViewById(R.id.canny_text);
    	textRecord = (TextView) findViewById(R.id.record_text);
    	buttonLearn = (ToggleButton) findViewById(R.id.learn_button);
    	buttonDetect = (ToggleButton) findViewById(R.id.detect_button);
    	buttonCanny = (ToggleButton) findViewById(R.id.canny_button);
    	buttonRecord = (ToggleButton) findViewById(R.id.record_button);
    	
    	buttonPrevObj = (Button) findViewById(R.id.previous_obj);
    	buttonNextObj = (Button) findViewById(R.id.next_obj);
    	buttonLoad = (Button) findViewById(R.id.load);
    	buttonSave = (Button) findViewById(R.id.save_exit);
    	buttonAbout = (Button) findViewById(R.id.about);
    	

    	// Checking Learn is the only thing that enables Save. Record is enabled only while Detect
    	// is checked.
    	buttonSave.setEnabled(false);//disable button Save in the beginning
    	buttonRecord.setEnabled(false);//disable button Record in the beginning
    	
    	learntObj = Collections.synchronizedSet(new HashSet<Integer>());
    	learntObj.clear();
    	
    	

        mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.camera_preview);
        // Frames from this view are delivered to onCameraFrame on this activity.
        mOpenCvCameraView.setCvCameraViewListener(this);

        learning = false;//not learning in the beginning
        detecting = false;//not detecting in the beginning
        showCanny = false;//not show canny edge image in the beginning
        showPath = false;//do not show path in the beginning
        edgelets = new MatOfPoint();
        detectedObj = new MatOfPoint();
        detectedPath = new MatOfPoint();
        cannyEdgeImage = new MatOfPoint();
        imageSave = new Mat();
        objNo = 0;
        frameHeight = 0;
        frameWidth = 0;
        frameSizeSet = false;
        newObjReady = true;
        saveImgNo = 0;
        font = 1.0;
        
        buttonNextObj.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Allows one step past the highest learnt number, which starts a new object. For
				// example, with {0, 1} learnt the size is 2, so objNo can reach 2 but no further.
				if (objNo < learntObj.size()) {
					objNo++;
				}
			}
        	
        });
        
        buttonPrevObj.setOnClickListener(new View.OnClickListener(){
        	
			@Override
			public void onClick(View v) {
				// Keeps objNo from going below 0.
				if (objNo > 0) {
					objNo--;
				}
			
			}
        	
        });
        
        buttonSave.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Before the first frame there is no linesGen yet, so the tap does nothing.
				if (linesGen == null) {
					return;
				}
				linesGen.saveCodebook();
			}
        	
        });
        
        buttonLoad.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// objNo and every number from 0 up to it are marked as learnt. For example, a
				// return of 4 adds 0 to 4, so Next can then step to 5. Before the first frame there
				// is no linesGen yet, so the tap does nothing.
				if (linesGen == null) {
					return;
				}
				objNo = linesGen.loadExtraCodebook();
				for (int i=0; i<=objNo; i++) {
					learntObj.add(i);
				}
			}
        	
        });
      
        
        buttonAbout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap, and its OK button dismisses it.
				final Dialog dialogueAbout = new Dialog(context);
				dialogueAbout.setContentView(R.layout.dialogue);
				dialogueAbout.setTitle("  About DetectMe");

				 TextView text = (TextView) dialogueAbout.findViewById(R.id.dialogueText);
				 
				 Button dialogueButton = (Button) dialogueAbout.findViewById(R.id.dialogueButtonOK);
				 dialogueButton.setOnClickListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {
						 dialogueAbout.dismiss();
					 }
				 });
				 // now that the dialog is set up, it's time to show it    
				 dialogueAbout.show();
			}
        	
        });
        
        buttonLearn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Learning and detecting exclude each other. Checking Learn clears detecting and
				// disables Detect and the object selectors, so objNo cannot change while frames
				// are being learnt.
				if (isChecked) {
					learning = true;
					detecting = false;
					buttonDetect.setEnabled(false);
					buttonPrevObj.setEnabled(false);
					buttonNextObj.setEnabled(false);
					buttonSave.setEnabled(true);
				} else {
					learning = false;
					buttonDetect.setEnabled(true);
					buttonPrevObj.setEnabled(true);
					buttonNextObj.setEnabled(true);
				}
			}
        	
        });
        
        buttonDetect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking Detect clears learning and locks Learn and the selectors, keeping the
				// object set fixed while detecting.
				if (isChecked) {
					detecting = true;
					learning = false;
					buttonLearn.setEnabled(false);
					buttonPrevObj.setEnabled(false);
					buttonNextObj.setEnabled(false);
					buttonRecord.setEnabled(true);
				} else {
					detecting = false;
					buttonLearn.setEnabled(true);
					buttonPrevObj.setEnabled(true);
					buttonNextObj.setEnabled(true);
					// Disabling Record leaves recording at its last value. It is only read inside
					// the detecting branch, though.
					buttonRecord.setEnabled(false);
				}
			}
        	
        });
        
        buttonCanny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					showCanny = true;
				} else {
					showCanny = false;
				}
			}
        	
        });
        
        buttonRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					recording = true;
				} else {
					recording = false;
				}
			}
        	
        });
        
        // The view is enabled here, and the loader callback from onResume enables it again after
        // each pause.
        mOpenCvCameraView.enableView();
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops frame delivery while paused. onResume starts it again through the loader callback.
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "Before loading opencv...");
        // The callback enables the camera view. The libraries were already loaded in onCreate.
        if (!OpenCVLoader.initAsync("2.4.3", this, mLoaderCallback)) {
            Log.e(TAG, "Cannot connect to OpenCV Manager");
        }
        
 
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "called onCreateOptionsMenu");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "called onOptionsItemSelected; selected item: " + item);

        return true;
    }

    /**
     * Allocates empty Mats and records the view's size. onCameraFrame overwrites both sizes from
     * each actual frame.
     */
    public void onCameraViewStarted(int width, int height) {
        mGray = new Mat();
        mRgba = new Mat();
        frameHeight = height;
        frameWidth = width;
        System.out.println("LOG Frame width is " + frameWidth + "frame height is " + frameHeight);
    }

    /**
     * Releases the frame Mats and nulls them, so a stopped view holds no frame data.
     */
    public void onCameraViewStopped() {
        
        if (mRgba != null) {
        	mRgba.release();
        }
        if (mGray != null) {
        	mGray.release();
        }
  
        mRgba = null;
        mGray = null;
    }

    /**
     * Called once per camera frame. It hands the grey image to native code when any mode needs it,
     * then draws edges, edgelets or detections onto the colour frame.
     */
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
    	Log.d("Android activity", "LOG new frame starts");
    	mRgba = inputFrame.rgba();
    	mGray = inputFrame.gray();
    	frameHeight = mGray.rows();//re-calculate from the actual frame
    	frameWidth = mGray.cols();//re-calculate
    	Log.i(TAG, "frameSizeSet is " + frameSizeSet);
    	// The native object is sized from the first real frame, not from onCameraViewStarted. It
    	// receives its codebook assets right after creation, before any process call.
    	if (!frameSizeSet) {
    		if (PRINT_DEBUG) {
    			System.out.println("frame size is width " + frameWidth + "; Height is " + frameHeight);
    		}
    		
    		linesGen = new LinesGenerator(frameWidth,frameHeight, path);
            Log.i(TAG, "LOG after new linesGenerator is made");
            linesGen.passCodebook(assetManager);
            Log.i(TAG, "LOG After pass asset manager to native");
    		// Example: a frame 240 rows high gets 0.5, and a 480-row frame gets 1.2.
    		if (frameHeight <= 240) {
    			font = FONT_SCALE_SMALL;
    		} else {
    			font = FONT_SCALE_NORMAL;
    		}
    		frameSizeSet = true;
    	}
    	
    	Log.i(TAG, "showCanny is " + showCanny + " learning is " + learning
    			 + " detecting is " + detecting + " showPath is " + showPath);
    	// The native step runs only when some output is needed. Otherwise the frame just shows the
    	// idle prompt with the current objNo, 50 pixels above the bottom edge.
    	if (showCanny || learning || detecting || showPath) {
    		Log.i(TAG, "LOG before linesGen.processing");
    		Log.d("mGray rows and cols", "LOG mGray size " + mGray.rows() + " " + mGray.cols());
    		Log.d("Android MainActivity", "LOG Before native method Image passed to native method");
    		// The current flags and objNo go with the grey frame. The calls below read results
    		// from this processing.
    		linesGen.process(mGray, learning, detecting, objNo);
    		Log.i(TAG, "LOG after linesGen.processing");
    		Log.d("Anroid MainActivity", "LOG After native method Image passed to native method");
    	}
    	else {
    		Scalar idleTextColour = new Scalar(0, 0, 255, 255);
    		Imgproc.putText(mRgba, "Ready to learn obj No " + objNo, new Point(10, frameHeight - 50), 
    				FONT_HERSHEY_SIMPLEX, font, idleTextColour, 3);
    	}
    	if (showCanny) {
    		// Fills cannyEdgeImage from the frame just processed.
    		linesGen.getCannyEdgeImage(cannyEdgeImage);
    		Point[] cannyEdgeImageArray = cannyEdgeImage.toArray();
    		double[] cannyColour = {255 ,0, 127, 255};
    		System.out.println("LOG" + cannyEdgeImageArray);
    		System.out.println("LOG main activity middle of show canny");
    		System.out.println("log " + cannyEdgeImageArray.length);
    		// Each point is doubled into full-frame coordinates, for example (160, 120) becomes
    		// (320, 240), and drawn as a 3x3 block. Note that drawEightNeighbours takes the row
    		// before the column.
    		for (int cannyNo = 0; cannyNo < cannyEdgeImageArray.length; cannyNo++) {
    			cannyEdgeImageArray[cannyNo].x = cannyEdgeImageArray[cannyNo].x*2;
				cannyEdgeImageArray[cannyNo].y = cannyEdgeImageArray[cannyNo].y*2;
    			drawEightNeighbours(mRgba, (int)cannyEdgeImageArray[cannyNo].y, (int)cannyEdgeImageArray[cannyNo].x, cannyColour);
    		}
    		Scalar textcolour = new Scalar(255, 0, 127, 255);    		
    		System.out.println("LOG main activity end of show canny");
    	}
    	if (learning || detecting) {
    		if (learning && !detecting) {
        		linesGen.getEdgelets(edgelets);///as the input image size is half of real, so the point array size is also half!
        		Point[] edgeletsArray = edgelets.toArray();
        		// Points are doubled as for the edge image. Any point with a zero coordinate after
        		// doubling is skipped.
        		for (int edgeletNo = 0; edgeletNo < edgeletsArray.length; edgeletNo++) {
        			edgeletsArray[edgeletNo].x = edgeletsArray[edgeletNo].x*2;
					edgeletsArray[edgeletNo].y = edgeletsArray[edgeletNo].y*2;
					double[] edgeletColour = {255, 127, 0, 255};
					if (edgeletsArray[edgeletNo].y > 0 && edgeletsArray[edgeletNo].x > 0)// a trick to generate edglets points, skip trivial ones
					drawEightNeighbours(mRgba, (int)edgeletsArray[edgeletNo].y, (int)edgeletsArray[edgeletNo].x, edgeletColour);
        		}
        		Point learnObjNoPos = new Point(10, 50);
    			Scalar learnObjColour = new Scalar(255, 0, 0, 255);
    			Imgproc.putText(mRgba, "Learning obj No " + objNo, learnObjNoPos, FONT_HERSHEY_SIMPLEX, font, learnObjColour, 3);
    			// Each learning frame records objNo as learnt, which raises the bound that Next
    			// checks.
    			if (!learntObj.contains(objNo)) {
    				learntObj.add(objNo);
    			}
        	}
        	if (!learning && detecting) {
        		// For each detection index, the object number picks a colour, and the object's
        		// points are fetched, doubled and drawn.
        		detecteObjSize = linesGen.getDetectedObjSize();
        		Log.d("MainActivity", "LOG detectedObjSize is " + detecteObjSize);
        		double[] detectedPathColour = new double[]{0, 255, 0, 255};
        		for (int detectionNo = 0; detectionNo < detecteObjSize; detectionNo++) {
        			saveImgNo++;
        			System.out.println("LOG detected obj number is " + linesGen.getDetectedObjNo(detectionNo));
        			linesGen.getDetectedObj(detectedObj, detectionNo);
        			Point[] detectedObjArray = detectedObj.toArray();
        			int detectObjNo = linesGen.getDetectedObjNo(detectionNo);
        			// The colour comes from the object number, wrapped into 0..255 per channel.
        			// Object 0 gives (100, 200, 150), and object 1 gives (200, 400 % 256 = 144,
        			// 350 % 256 = 94).
        			Scalar detectedObjColour = new Scalar((detectObjNo+1)*100%256, (detectObjNo+1)*200%256,
        					((detectObjNo+1)*200-50)%256, 255);
        			double[] detectedEdgeletColour = { (detectObjNo+1)*100%256, (detectObjNo+1)*200%256,
        					((detectObjNo+1)*200-50)%256, 255};
        			if (detectedObjArray != null) {
        				for (int edgeletNo = 0; edgeletNo < detectedObjArray.length; edgeletNo++) {
        					detectedObjArray[edgeletNo].x = detectedObjArray[edgeletNo].x*2;
        					detectedObjArray[edgeletNo].y = detectedObjArray[edgeletNo].y*2;
            				if (detectedObjArray[edgeletNo].y > 0 && detectedObjArray[edgeletNo].x > 0)// a trick to generate edglets points, skip trivial ones
    						drawEightNeighbours(mRgba, (int)detectedObjArray[edgeletNo].y, (int)detectedObjArray[edgeletNo].x, detectedEdgeletColour);
            			}	
        			}
        			// Every detection writes its number at the same spot, 90% across the frame,
        			// e.g. x = 576 on a 640-wide frame, so the last one drawn stays on top.
        			Imgproc.putText(mRgba, linesGen.getDetectedObjNo(detectionNo) + "" , new Point((int)(frameWidth*0.9), 50),
        					FONT_HERSHEY_SIMPLEX, font, detectedObjColour, 3);
        			// While recording, each detection saves the annotated frame. It is first
        			// converted to BGR, the order imwrite expects, and named by date and time down
        			// to the second with AM/PM.
        			if (recording) {
        				Imgproc.cvtColor(mRgba, imageSave, Imgproc.COLOR_RGBA2BGR);
            				Date today = new Date();
            				System.out.println("LOG today date is " + today);
            				SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_hhmmssa");
            				String date_time = sdf.format(today);
            				if (Imgcodecs.imwrite(saveImagePath + "img" + date_time +".png", imageSave)) {
            					System.out.println("LOG save image path is " + saveImagePath);
            					System.out.println("LOG saved Image time stamp is " + date_time);
            				}
        			}
        			
        		}
        		Scalar detectColour = new Scalar(255, 0, 0, 255);
        		// Fixed labels: the caption beside the numbers at the top, and the mode 50 pixels
        		// above the bottom.
        		Imgproc.putText(mRgba, "Detected Obj No ", new Point(10, 50), FONT_HERSHEY_SIMPLEX, font, detectColour, 3);
        		Imgproc.putText(mRgba, "Detecting ", new Point(10, frameHeight - 50), FONT_HERSHEY_SIMPLEX, font, detectColour, 3);
        		System.out.println("LOG mRgba has " + mRgba.channels() + "channels");
        		
        		// Path points are written as single pixels at their given coordinates. They are
        		// not doubled and do not get the border check that drawEightNeighbours applies.
        		if (!learning && detecting && showPath) {
        			for (int pathNo = 0; pathNo < detecteObjSize; pathNo++) {
            			linesGen.getDetectedPaths(detectedPath,pathNo);
            			Point[] detectedPathArray = detectedPath.toArray();
            			if (detectedPathArray != null) {
            				for (int pathPointNo = 0; pathPointNo < detectedPathArray.length; pathPointNo++) {
                				Log.d("MainActivity", "detectedPathArray[" + pathPointNo + "]" + ", x is " + detectedPathArray[pathPointNo].x + 
            						" y is " + detectedPathArray[pathPointNo].y);
        						mRgba.put((int)detectedPathArray[pathPointNo].y, (int)detectedPathArray[pathPointNo].x, detectedPathColour);
                			}	
            			}
            			
            		}
        		}
        	}
        	Log.d("Anroid MainActivity", "LOG After drawing");
    	}
    	
        // The returned Mat, with everything drawn on it, is what the camera view displays.
        return mRgba;
    }
    
    /**
     * Paints the pixel and its eight neighbours. Points on the outermost row or column, or outside
     * the frame, are skipped, so no neighbour falls out of range. Example: with frameWidth 640, x
     * must lie in 1..638.
     */
    private void drawEightNeighbours(Mat matchedImage, int edgeletY, int edgeletX, double[] colour) {
		if (edgeletX > 0 && edgeletY > 0 && edgeletX < frameWidth-1 && edgeletY < frameHeight-1) {
			matchedImage.put(edgeletY, edgeletX, colour);		
			matchedImage.put(edgeletY-1, edgeletX, colour);
			matchedImage.put(edgeletY+1, edgeletX, colour);
			matchedImage.put(edgeletY, edgeletX+1, colour);
			matchedImage.put(edgeletY, edgeletX-1, colour);
			matchedImage.put(edgeletY+1, edgeletX+1, colour);
			matchedImage.put(edgeletY-1, edgeletX-1, colour);
			matchedImage.put(edgeletY+1, edgeletX-1, colour);
			matchedImage.put(edgeletY-1, edgeletX+1, colour);
		}
		
	}
    
    
}
