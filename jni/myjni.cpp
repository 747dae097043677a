// myjni: the native side of LinesGenerator. One Detector per nativeCreate holds all learning and
// detection state. Frames are processed at half size, so every point handed back is in half-size
// coordinates. Points are written into a MatOfPoint through its native address.
#include <jni.h>

#include <array>
#include <climits>
#include <cmath>
#include <mutex>
#include <set>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

namespace {

const int CELL = 8;                // edges are cut into edgelets by square cells of this side
const int DIRECTIONS = 8;          // an edgelet's direction, quantized over 180 degrees
const double STRAIGHTNESS = 0.1;   // largest ratio of a cell's minor to major axis of edge pixels
const int OFFSET_STEP = 4;         // a codebook offset is kept in steps of this many pixels
const int VOTE_CELL = 8;           // votes for where an object's centroid is are counted per square cell
const double VOTE_SHARE = 0.5;     // share of an object's entries that must vote for one place

// A codebook entry: object number, edgelet direction, and the edgelet's offset (x, y) from the
// centroid of the object's edgelets, in offset steps.
typedef std::array<int, 4> Entry;

struct Edgelet {
	Point centre;
	int direction;
};

struct Detection {
	int obj;
	std::vector<Point> edgelets;     // the edgelets that voted for the object's place
	std::vector<Point> path;         // the points of the lines that join them in order
};

struct Detector {
	Size half;                       // the processed frame size
	std::string path;                // the codebook folder
	Mat edges;                       // the last frame's Canny edges
	std::vector<Edgelet> edgelets;   // the last frame's edgelets
	std::set<Entry> codebook;        // sorted by object number
	std::mutex codebookLock;         // the camera thread learns and detects as Save and Load run on the UI thread
	std::vector<Detection> detections;   // the last frame's detections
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

// Each edgelet becomes an entry of object obj, placed relative to the centroid of all edgelets.
void learn(Detector *d, int obj) {
	Point2d centroid;
	for (const Edgelet &e : d->edgelets) {
		centroid += Point2d(e.centre) / (double) d->edgelets.size();
	}
	for (const Edgelet &e : d->edgelets) {
		d->codebook.insert({obj, e.direction, (int) std::lround((e.centre.x - centroid.x) / OFFSET_STEP),
				(int) std::lround((e.centre.y - centroid.y) / OFFSET_STEP)});
	}
}

// Every edgelet votes, through each entry of its direction, for the cell where each object's
// centroid would be, and for the cells around it. An edgelet counts once per cell, so that one
// long edge cannot stand for a whole object.
void detect(Detector *d) {
	d->detections.clear();
	Size cells(d->half.width / VOTE_CELL + 1, d->half.height / VOTE_CELL + 1);
	for (auto first = d->codebook.begin(); first != d->codebook.end();) {
		int obj = (*first)[0];
		auto last = d->codebook.lower_bound({obj + 1, 0, INT_MIN, INT_MIN});
		Mat votes = Mat::zeros(cells, CV_32S), lastVoter(cells, CV_32S, Scalar(-1));
		std::vector<std::vector<Point>> predicted(d->edgelets.size());
		for (int i = 0; i < (int) d->edgelets.size(); i++) {
			const Edgelet &e = d->edgelets[i];
			for (auto entry = first; entry != last; ++entry) {
				Point centroid = e.centre - Point((*entry)[2], (*entry)[3]) * OFFSET_STEP;
				if ((*entry)[1] != e.direction || !Rect(Point(), d->half).contains(centroid)) {
					continue;
				}
				predicted[i].push_back(centroid / VOTE_CELL);
				for (int y = centroid.y / VOTE_CELL - 1; y <= centroid.y / VOTE_CELL + 1; y++) {
					for (int x = centroid.x / VOTE_CELL - 1; x <= centroid.x / VOTE_CELL + 1; x++) {
						if (Rect(Point(), cells).contains(Point(x, y)) && lastVoter.at<int>(y, x) != i) {
							lastVoter.at<int>(y, x) = i;
							votes.at<int>(y, x)++;
						}
					}
				}
			}
		}
		double best;
		Point place;
		minMaxLoc(votes, NULL, &best, NULL, &place);
		if (best > 0 && best >= VOTE_SHARE * std::distance(first, last)) {
			Detection detection = {obj};
			for (int i = 0; i < (int) d->edgelets.size(); i++) {
				for (const Point &cell : predicted[i]) {
					if (std::abs(cell.x - place.x) <= 1 && std::abs(cell.y - place.y) <= 1) {
						detection.edgelets.push_back(d->edgelets[i].centre);
						break;
					}
				}
			}
			for (size_t i = 1; i < detection.edgelets.size(); i++) {
				LineIterator line(d->edges, detection.edgelets[i - 1], detection.edgelets[i]);
				for (int n = 0; n < line.count; n++, ++line) {
					detection.path.push_back(line.pos());
				}
			}
			d->detections.push_back(detection);
		}
		first = last;
	}
}

// Adds the entries kept under "codebook" as rows of (object, direction, x, y).
void addCodebook(Detector *d, const FileStorage &fs) {
	Mat entries;
	fs["codebook"] >> entries;
	for (int row = 0; row < entries.rows; row++) {
		const int *entry = entries.ptr<int>(row);
		d->codebook.insert({entry[0], entry[1], entry[2], entry[3]});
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
		JNIEnv *env, jclass, jobject assetManager, jstring path, jlong nativeObj) {
	const char *chars = env->GetStringUTFChars(path, NULL);
	detector(nativeObj)->path = chars;
	env->ReleaseStringUTFChars(path, chars);
	// The shipped codebook is read through AssetManager.open, as the NDK's asset API is not at hand.
	jobject stream = env->CallObjectMethod(assetManager, env->GetMethodID(env->GetObjectClass(assetManager),
			"open", "(Ljava/lang/String;)Ljava/io/InputStream;"), env->NewStringUTF("codebook.yml"));
	jclass streamClass = env->GetObjectClass(stream);
	jbyteArray buffer = env->NewByteArray(4096);
	std::string text;
	for (jint n; (n = env->CallIntMethod(stream, env->GetMethodID(streamClass, "read", "([B)I"), buffer)) > 0;) {
		text.resize(text.size() + n);
		env->GetByteArrayRegion(buffer, 0, n, reinterpret_cast<jbyte *>(&text[text.size() - n]));
	}
	env->CallVoidMethod(stream, env->GetMethodID(streamClass, "close", "()V"));
	addCodebook(detector(nativeObj), FileStorage(text, FileStorage::READ | FileStorage::MEMORY));
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_passImageToNative(
		JNIEnv *, jclass, jlong imgGrayAddr, jboolean learning, jboolean detecting, jint objNo, jlong nativeObj) {
	Detector *d = detector(nativeObj);
	std::lock_guard<std::mutex> guard(d->codebookLock);
	Mat half;
	resize(*reinterpret_cast<Mat *>(imgGrayAddr), half, d->half, 0, 0, INTER_AREA);
	Canny(half, d->edges, 50, 150);
	findEdgelets(d);
	if (learning) {
		learn(d, objNo);
	}
	if (detecting) {
		detect(d);
	}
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

JNIEXPORT jint JNICALL Java_com_example_opencvcameraview_LinesGenerator_getDetectedObjSize(
		JNIEnv *, jclass, jlong nativeObj) {
	return detector(nativeObj)->detections.size();
}

JNIEXPORT jint JNICALL Java_com_example_opencvcameraview_LinesGenerator_getObjNo(
		JNIEnv *, jclass, jint index, jlong nativeObj) {
	return detector(nativeObj)->detections[index].obj;
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_getDetectedObjAddr(
		JNIEnv *, jclass, jlong detectedAddr, jint index, jlong nativeObj) {
	copyPoints(detector(nativeObj)->detections[index].edgelets, detectedAddr);
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_getDetectedPathsAddr(
		JNIEnv *, jclass, jlong pathAddr, jint index, jlong nativeObj) {
	copyPoints(detector(nativeObj)->detections[index].path, pathAddr);
}

JNIEXPORT void JNICALL Java_com_example_opencvcameraview_LinesGenerator_saveCodebookNative(
		JNIEnv *, jclass, jlong nativeObj) {
	Detector *d = detector(nativeObj);
	std::lock_guard<std::mutex> guard(d->codebookLock);
	Mat entries;
	for (const Entry &entry : d->codebook) {
		entries.push_back(Mat(1, 4, CV_32S, const_cast<int *>(entry.data())));
	}
	FileStorage fs(d->path + "codebook.yml", FileStorage::WRITE);
	fs << "codebook" << entries;
}

JNIEXPORT jint JNICALL Java_com_example_opencvcameraview_LinesGenerator_loadExtraCodebookNative(
		JNIEnv *env, jclass, jstring path, jlong nativeObj) {
	Detector *d = detector(nativeObj);
	std::lock_guard<std::mutex> guard(d->codebookLock);
	const char *chars = env->GetStringUTFChars(path, NULL);
	FileStorage fs;
	if (fs.open(std::string(chars) + "codebook.yml", FileStorage::READ)) {
		addCodebook(d, fs);
	}
	env->ReleaseStringUTFChars(path, chars);
	return d->codebook.empty() ? 0 : (*d->codebook.rbegin())[0];
}

}  // extern "C"
