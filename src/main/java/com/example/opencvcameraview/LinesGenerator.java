/*
 * Wraps one native object, created from the frame size and held as a long handle, and forwards
 * each call to a static native method together with that handle. Point results are not returned:
 * they are written into Mats the caller supplies, through their native addresses. Only counts and
 * object numbers come back as return values. The directory given at construction is passed on to
 * the codebook calls.
 */
package com.example.opencvcameraview;

import android.content.res.AssetManager;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

public class LinesGenerator {
	public native static void passImageToNative(long imgGrayAddr, boolean learning, boolean detecting, int objNo, long nativeObj);
	public native static int getDetectedObjSize(long nativeObj);
	public native static void getDetectedObjAddr(long detectedEdgelet, int index, long nativeObj);
	public native static void getDetectedPathsAddr(long detectedPath, int index, long nativeObj);
	public native static void getCannyEdgeImageAddr(long cannyEdgeImageAddr, long nativeObj);//get canny edge image of current frame
	public native static void getEdgeletsAddr(long edgelets, long nativeObj);//get edgelets of current frame
	public native static long nativeCreate(int width, int height);
	public native static int getObjNo(int index, long nativeObj);
	public native static void saveCodebookNative(long nativeObj);// save codebook
	public native static int loadExtraCodebookNative(String path, long nativeObj);// load extra codebooks
	public native static void passCodebook(AssetManager assetManager, String path, long nativeObj);//pass assetmanager to native
	/**
	 * Handle returned by nativeCreate. Every instance method passes it as the last argument, so it
	 * must be set before any other call, which the constructor does.
	 */
	private long mNativeObj = 0;
	private String path;
    public LinesGenerator(int width, int height, String path) {
    	mNativeObj = nativeCreate(width, height);
    	this.path = path;
    }
    
    /**
     * Uses the directory given at construction together with the caller's asset manager.
     */
    public void passCodebook(AssetManager assetManager) {
    	passCodebook(assetManager, path, mNativeObj);
    }
    
    /**
     * The grey image goes by its native address, so no pixel data is copied in Java. The flags and
     * objNo are forwarded unchanged.
     */
    public void process(Mat imgGray, boolean learning, boolean detecting, int objNo) {
    	passImageToNative(imgGray.getNativeObjAddr(), learning, detecting, objNo, mNativeObj);
    }
    
    public int getDetectedObjSize() {
    	return getDetectedObjSize(mNativeObj);
    }
    
    /**
     * MainActivity passes a detection index, from 0 to getDetectedObjSize()-1. The points are
     * written into detectedObj through its native address.
     */
    public void getDetectedObj(MatOfPoint detectedObj, 
    		int index) {
    	getDetectedObjAddr(detectedObj.getNativeObjAddr(), index, mNativeObj);
    }
    
    public void getDetectedPaths(MatOfPoint detectedPath, int index) {
    	getDetectedPathsAddr(detectedPath.getNativeObjAddr(), index, mNativeObj);
    }
    
    public void getCannyEdgeImage(MatOfPoint cannyImage) {
    	getCannyEdgeImageAddr(cannyImage.getNativeObjAddr(), mNativeObj);
    }
    
    public void getEdgelets(MatOfPoint edgelets) {
    	getEdgeletsAddr(edgelets.getNativeObjAddr(), mNativeObj);
    }
    
    public int getDetectedObjNo(int index) {
    	return getObjNo(index, mNativeObj);
    }
    
    public void saveCodebook() {
    	saveCodebookNative(mNativeObj);
    }
    
    /**
     * Returns the native result as is. MainActivity treats it as the highest object number now
     * available.
     */
    public int loadExtraCodebook() {
    	return loadExtraCodebookNative(path, mNativeObj);
    }
}
