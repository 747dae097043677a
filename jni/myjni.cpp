// myjni: the native side of LinesGenerator. One Detector per nativeCreate holds all learning and
// detection state. Frames are processed at half size, so every point handed back is in half-size
// coordinates. Points are written into a MatOfPoint through its native address.
#include <jni.h>

#include <cmath>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

namespace {

const int CELL = 8;                // edges are cut into edgelets by square cells of this side
const int DIRECTIONS = 8;          // an edgelet's direction, quantized over 180 degrees
const double STRAIGHTNESS = 0.1;   // largest ratio of a cell's minor to major axis of edge pixels

struct Edgelet {
	Point centre;
	int direction;
};

struct Detector {
	Size half;                       // the processed frame size
	std::string path;                // the codebook folder
	Mat edges;                       // the last frame's Canny edges
	std::vector<Edgelet> edgelets;   // the last frame's edgelets
};

Detector *detector(jlong nativeObj) {
	return reinterpret_cast<Detector *>(nativeObj);
}

void copyPoints(const std::vector<Point> &points, jlong matAddr) {
	Mat(points, true).copyTo(*reinterpret_cast<Mat *>(matAddr));
}

// Cuts the edges into edgelets: a cell with enough edge pixels that lie along one line gives the
// centre of those pixels and the direction of that line.
void findEdgelets(Detector *d) {
	d->edgelets.clear();
	for (int y = 0; y + CELL <= d->edges.rows; y += CELL) {
		for (int x = 0; x + CELL <= d->edges.cols; x += CELL) {
			Moments m = moments(d->edges(Rect(x, y, CELL, CELL)), true);
			if (m.m00 < CELL / 2) {
				continue;
			}
			double spread = std::sqrt(4 * m.mu11 * m.mu11 + (m.mu20 - m.mu02) * (m.mu20 - m.mu02));
			if (m.mu20 + m.mu02 - spread > STRAIGHTNESS * (m.mu20 + m.mu02 + spread)) {
				continue;
			}
			double angle = 0.5 * std::atan2(2 * m.mu11, m.mu20 - m.mu02);
			int direction = (int) std::lround(angle / CV_PI * DIRECTIONS + DIRECTIONS) % DIRECTIONS;
			Point centre(x + cvRound(m.m10 / m.m00), y + cvRound(m.m01 / m.m00));
			d->edgelets.push_back({centre, direction});
		}
	}
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_example_opencvcameraview_LinesGenerator_nativeCreate(
		JNIEnv *, jclass, jint width, jint height) {
	Detector *d = new Detector();
	d->half = Size(width / 2, height / 2);
	return reinterpret_cast<jlong>(d);
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_passCodebook(
		JNIEnv *env, jclass, jobject, jstring path, jlong nativeObj) {
	const char *chars = env->GetStringUTFChars(path, NULL);
	detector(nativeObj)->path = chars;
	env->ReleaseStringUTFChars(path, chars);
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_passImageToNative(
		JNIEnv *, jclass, jlong imgGrayAddr, jboolean, jboolean, jint, jlong nativeObj) {
	Detector *d = detector(nativeObj);
	Mat half;
	resize(*reinterpret_cast<Mat *>(imgGrayAddr), half, d->half, 0, 0, INTER_AREA);
	Canny(half, d->edges, 50, 150);
	findEdgelets(d);
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_getCannyEdgeImageAddr(
		JNIEnv *, jclass, jlong cannyEdgeImageAddr, jlong nativeObj) {
	std::vector<Point> points;
	findNonZero(detector(nativeObj)->edges, points);
	copyPoints(points, cannyEdgeImageAddr);
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_getEdgeletsAddr(
		JNIEnv *, jclass, jlong edgeletsAddr, jlong nativeObj) {
	std::vector<Point> centres;
	for (const Edgelet &e : detector(nativeObj)->edgelets) {
		centres.push_back(e.centre);
	}
	copyPoints(centres, edgeletsAddr);
}

// The codebook (learning, detection, save and load) is not written yet: nothing is learnt, so
// nothing is detected.
JNIEXPORT jint JNICALL Java_com_example_opencvcameraview_LinesGenerator_getDetectedObjSize(
		JNIEnv *, jclass, jlong) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_example_opencvcameraview_LinesGenerator_getObjNo(
		JNIEnv *, jclass, jint, jlong) {
	return 0;
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_getDetectedObjAddr(
		JNIEnv *, jclass, jlong detectedAddr, jint, jlong) {
	copyPoints(std::vector<Point>(), detectedAddr);
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_getDetectedPathsAddr(
		JNIEnv *, jclass, jlong pathAddr, jint, jlong) {
	copyPoints(std::vector<Point>(), pathAddr);
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_saveCodebookNative(
		JNIEnv *, jclass, jlong) {
}

JNIEXPORT jint JNICALL Java_com_example_opencvcameraview_LinesGenerator_loadExtraCodebookNative(
		JNIEnv *, jclass, jstring, jlong) {
	return 0;
}

}  // extern "C"
