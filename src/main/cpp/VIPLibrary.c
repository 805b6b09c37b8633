/*
 * libVIPLibrary: the native half of VIPLibrary and RearEndorsementTest.
 *
 * Luma images are one unsigned byte a pixel; black and white images are RGB_565 shorts, 0x0000
 * black and 0xFFFF white. Bitmaps are read and written through their own Java getPixels and
 * setPixels, so the same code runs wherever the Java classes do.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* focus: only pixels whose gradient reaches this take part, so flat noise does not count */
#define FOCUS_EDGE_MIN 16
/* focus: 200 for a clean step edge, about 200 / n for an edge blurred over n pixels */
#define FOCUS_SCALE 200.0

/* corners: least difference of the two Otsu class means that tells a cheque from its ground */
#define CORNER_CONTRAST_MIN 40
/* corners: least share of the region that the bright blob must cover */
#define CORNER_AREA_MIN 0.10

/* E-13B MICR characters, in inches */
#define MICR_HEIGHT 0.117
#define MICR_PITCH 0.125
/* share of the height, from the edge, searched for the MICR row */
#define MICR_BAND 0.35
/* cheque widths, in inches, that the character height may imply */
#define MICR_CHEQUE_WIDTH_MIN 4.5
#define MICR_CHEQUE_WIDTH_MAX 9.5
/* least count of characters that makes a row */
#define MICR_CHARS_MIN 8
/* how far heights, baselines and gaps may stray, as a share of a character's height or pitch */
#define MICR_TOLERANCE 0.15
/* the dpi of the images that the caller makes */
#define OUTPUT_DPI 200.0

/* endorsement: share of each side left out, where a crop's edges can show the darker ground */
#define ENDORSEMENT_MARGIN 0.04
/* endorsement: share of black pixels in a quarter that counts as writing */
#define ENDORSEMENT_INK_MIN 0.005

/* A blob of set mask pixels: its size, its bounds and its corners, as TL x,y, TR x,y, BR x,y, BL x,y. */
typedef struct {
    int area, x0, y0, x1, y1;
    int corners[8];
} Blob;

/* Clears the 8-connected blob of set pixels of mask that holds (x, y) and measures it. */
static void fill_blob(uint8_t *mask, int w, int h, int x, int y, int *stack, Blob *b) {
    int top = 0, tl = INT32_MAX, br = INT32_MIN, tr = INT32_MIN, bl = INT32_MAX;
    memset(b, 0, sizeof(*b));
    b->x0 = b->x1 = x;
    b->y0 = b->y1 = y;
    mask[y * w + x] = 0;
    stack[top++] = y * w + x;
    while (top > 0) {
        int i = stack[--top], px = i % w, py = i / w;
        b->area++;
        if (px < b->x0) b->x0 = px;
        if (px > b->x1) b->x1 = px;
        if (py < b->y0) b->y0 = py;
        if (py > b->y1) b->y1 = py;
        if (px + py < tl) { tl = px + py; b->corners[0] = px; b->corners[1] = py; }
        if (px - py > tr) { tr = px - py; b->corners[2] = px; b->corners[3] = py; }
        if (px + py > br) { br = px + py; b->corners[4] = px; b->corners[5] = py; }
        if (px - py < bl) { bl = px - py; b->corners[6] = px; b->corners[7] = py; }
        for (int ny = py - 1; ny <= py + 1; ny++) {
            for (int nx = px - 1; nx <= px + 1; nx++) {
                if (nx < 0 || ny < 0 || nx >= w || ny >= h || !mask[ny * w + nx]) continue;
                mask[ny * w + nx] = 0;
                stack[top++] = ny * w + nx;
            }
        }
    }
}

/* Sharpness: the Laplacian against the gradient over the edges of the image. */
static int focus_score(const uint8_t *p, int stride, int w, int h) {
    double lap = 0, grad = 0;
    for (int y = 1; y < h - 1; y++) {
        for (int x = 1; x < w - 1; x++) {
            const uint8_t *q = p + (long) y * stride + x;
            int g = abs(q[1] - q[-1]) + abs(q[stride] - q[-stride]);
            if (g < FOCUS_EDGE_MIN) continue;
            grad += g;
            lap += abs(q[1] + q[-1] + q[stride] + q[-stride] - 4 * q[0]);
        }
    }
    return grad > 0 ? (int) (FOCUS_SCALE * lap / grad) : 0;
}

JNIEXPORT void JNICALL Java_com_alvetec_viplibrary_VIPLibrary_setImagePixelsLuma(JNIEnv *env, jclass cls,
        jintArray pixels, jint width, jint height, jbyteArray pixelsLuma) {
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    jbyte *luma = (*env)->GetByteArrayElements(env, pixelsLuma, NULL);
    for (long i = 0, n = (long) width * height; i < n; i++) {
        uint32_t p = (uint32_t) argb[i];
        luma[i] = (jbyte) ((299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000);
    }
    (*env)->ReleaseByteArrayElements(env, pixelsLuma, luma, 0);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_alvetec_viplibrary_VIPLibrary_setImageIntegral(JNIEnv *env, jclass cls,
        jbyteArray pixelsLuma, jintArray pixelsIntegral, jint width, jint height) {
    uint8_t *luma = (uint8_t *) (*env)->GetByteArrayElements(env, pixelsLuma, NULL);
    uint32_t *integral = (uint32_t *) (*env)->GetIntArrayElements(env, pixelsIntegral, NULL);
    for (int y = 0; y < height; y++) {
        uint32_t row = 0;
        for (int x = 0; x < width; x++) {
            long i = (long) y * width + x;
            row += luma[i];
            integral[i] = row + (y > 0 ? integral[i - width] : 0);
        }
    }
    jint total = width > 0 && height > 0 ? (jint) integral[(long) width * height - 1] : 0;
    (*env)->ReleaseIntArrayElements(env, pixelsIntegral, (jint *) integral, 0);
    (*env)->ReleaseByteArrayElements(env, pixelsLuma, (jbyte *) luma, JNI_ABORT);
    return total;
}

JNIEXPORT jint JNICALL Java_com_alvetec_viplibrary_VIPLibrary_setImageBWAdaptive(JNIEnv *env, jclass cls,
        jbyteArray pixelsLuma, jintArray pixelsIntegral, jshortArray pixels16, jint width, jint height, jfloat threshold) {
    uint8_t *luma = (uint8_t *) (*env)->GetByteArrayElements(env, pixelsLuma, NULL);
    uint32_t *integral = (uint32_t *) (*env)->GetIntArrayElements(env, pixelsIntegral, NULL);
    jshort *bw = (*env)->GetShortArrayElements(env, pixels16, NULL);
    // the window around each pixel spans an eighth of the longer side
    int half = (width > height ? width : height) / 16, black = 0;
    if (half < 1) half = 1;
    for (int y = 0; y < height; y++) {
        int y0 = y - half - 1, y1 = y + half < height ? y + half : height - 1;
        for (int x = 0; x < width; x++) {
            int x0 = x - half - 1, x1 = x + half < width ? x + half : width - 1;
            uint32_t sum = integral[(long) y1 * width + x1];
            if (x0 >= 0) sum -= integral[(long) y1 * width + x0];
            if (y0 >= 0) sum -= integral[(long) y0 * width + x1];
            if (x0 >= 0 && y0 >= 0) sum += integral[(long) y0 * width + x0];
            long count = (long) (x1 - (x0 < -1 ? -1 : x0)) * (y1 - (y0 < -1 ? -1 : y0));
            long i = (long) y * width + x;
            if ((double) luma[i] * count < threshold * (double) sum) {
                bw[i] = 0x0000;
                black++;
            } else {
                bw[i] = (jshort) 0xFFFF;
            }
        }
    }
    (*env)->ReleaseShortArrayElements(env, pixels16, bw, 0);
    (*env)->ReleaseIntArrayElements(env, pixelsIntegral, (jint *) integral, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pixelsLuma, (jbyte *) luma, JNI_ABORT);
    return black;
}

JNIEXPORT jint JNICALL Java_com_alvetec_viplibrary_VIPLibrary_getFocusScore(JNIEnv *env, jclass cls,
        jbyteArray pixelsLuma, jint width, jint height) {
    uint8_t *luma = (uint8_t *) (*env)->GetByteArrayElements(env, pixelsLuma, NULL);
    int score = focus_score(luma, width, width, height);
    (*env)->ReleaseByteArrayElements(env, pixelsLuma, (jbyte *) luma, JNI_ABORT);
    return score;
}

/* Whether blob a stands in the row of blob row: of its height, on its baseline. */
static int same_row(const Blob *a, const Blob *row) {
    double tolerance = (row->y1 - row->y0 + 1) * MICR_TOLERANCE;
    return fabs((double) (a->y1 - a->y0) - (row->y1 - row->y0)) <= tolerance && abs(a->y1 - row->y1) <= tolerance;
}

/* Compares blobs by the x of their right edges. */
static int by_right_edge(const void *a, const void *b) {
    return ((const Blob *) a)->x1 - ((const Blob *) b)->x1;
}

JNIEXPORT jint JNICALL Java_com_alvetec_viplibrary_VIPLibrary_getImageSize565(JNIEnv *env, jclass cls,
        jshortArray pixels16, jint width, jint height, jboolean isFrontImage, jboolean upsideDown) {
    int band = (int) (height * MICR_BAND), found = 0, best = -1, bestCount = 0;
    if (band < 8 || width < 8) return 0;
    uint8_t *mask = malloc((size_t) width * band);
    int *stack = malloc(sizeof(int) * (size_t) width * band);
    // blobs apart from each other share no 2 x 2 block, so there are no more than such blocks
    Blob *blobs = malloc(sizeof(Blob) * (size_t) ((width + 1) / 2) * ((band + 1) / 2));
    jshort *bw = (*env)->GetShortArrayElements(env, pixels16, NULL);

    // the band along the bottom edge, or along the top edge turned by 180 degrees
    for (int y = 0; y < band; y++) {
        for (int x = 0; x < width; x++) {
            long i = upsideDown ? (long) (band - 1 - y) * width + (width - 1 - x)
                                : (long) (height - band + y) * width + x;
            mask[y * width + x] = (((uint16_t) bw[i] >> 5) & 0x3F) < 32;
        }
    }
    (*env)->ReleaseShortArrayElements(env, pixels16, bw, JNI_ABORT);

    // characters: blobs clear of the band's edges, as tall as a cheque's width allows
    double hMin = width * MICR_HEIGHT / MICR_CHEQUE_WIDTH_MAX, hMax = width * MICR_HEIGHT / MICR_CHEQUE_WIDTH_MIN;
    for (int i = 0; i < width * band; i++) {
        if (!mask[i]) continue;
        Blob b;
        fill_blob(mask, width, band, i % width, i / width, stack, &b);
        int bh = b.y1 - b.y0 + 1, bwd = b.x1 - b.x0 + 1;
        if (b.x0 == 0 || b.y0 == 0 || b.x1 == width - 1 || b.y1 == band - 1) continue;
        if (bh < hMin || bh > hMax || bwd > bh || bwd < bh * MICR_TOLERANCE) continue;
        blobs[found++] = b;
    }

    // the row: the most characters of one height on one baseline
    for (int i = 0; i < found; i++) {
        int count = 0;
        for (int j = 0; j < found; j++) count += same_row(&blobs[j], &blobs[i]);
        if (count > bestCount) { bestCount = count; best = i; }
    }

    jint result = 0;
    if (bestCount >= MICR_CHARS_MIN) {
        Blob row = blobs[best];
        double heights = 0;
        int n = 0;
        for (int j = 0; j < found; j++) {
            if (same_row(&blobs[j], &row)) {
                heights += blobs[j].y1 - blobs[j].y0 + 1;
                blobs[n++] = blobs[j];
            }
        }
        qsort(blobs, n, sizeof(Blob), by_right_edge);

        // the right edges of characters stand whole pitches apart, as for characters of that height
        double pitch = heights / n * MICR_PITCH / MICR_HEIGHT, gaps = 0;
        int slots = 0, fits = 0;
        for (int j = 1; j < n; j++) {
            double gap = blobs[j].x1 - blobs[j - 1].x1;
            int k = (int) lround(gap / pitch);
            if (k < 1 || k > 4 || fabs(gap - k * pitch) > pitch * MICR_TOLERANCE) continue;
            gaps += gap;
            slots += k;
            fits++;
        }
        if (fits >= MICR_CHARS_MIN - 1 && fits >= (n - 1) * 3 / 4) {
            result = (jint) lround(width * MICR_PITCH * OUTPUT_DPI * slots / gaps);
        }
    }
    free(blobs);
    free(stack);
    free(mask);
    return result;
}

/* The share of black pixels in the rectangle x0..x1-1, y0..y1-1. */
static double ink(const jshort *bw, int width, int x0, int x1, int y0, int y1) {
    long black = 0, all = (long) (x1 - x0) * (y1 - y0);
    for (int y = y0; y < y1; y++) {
        for (int x = x0; x < x1; x++) black += bw[(long) y * width + x] == 0;
    }
    return all > 0 ? (double) black / all : 0;
}

JNIEXPORT jshort JNICALL Java_com_alvetec_viplibrary_VIPLibrary_testEndorsement(JNIEnv *env, jclass cls,
        jshortArray pixels16, jint width, jint height) {
    jshort *bw = (*env)->GetShortArrayElements(env, pixels16, NULL);
    int mx = (int) (width * ENDORSEMENT_MARGIN), my = (int) (height * ENDORSEMENT_MARGIN);
    double right = ink(bw, width, width - width / 4, width - mx, my, height - my);
    double left = ink(bw, width, mx, width / 4, my, height - my);
    (*env)->ReleaseShortArrayElements(env, pixels16, bw, JNI_ABORT);
    // 2 passed, 0 not tested (the back is upside down), 1 failed
    if (right >= ENDORSEMENT_INK_MIN) return 2;
    return left >= ENDORSEMENT_INK_MIN ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_alvetec_viplibrary_VIPLibrary_yuv2yScaled(JNIEnv *env, jclass cls,
        jbyteArray dataIn, jbyteArray dataOut, jint widthIn, jint heightIn, jint widthOut, jint heightOut) {
    uint8_t *in = (uint8_t *) (*env)->GetByteArrayElements(env, dataIn, NULL);
    uint8_t *out = (uint8_t *) (*env)->GetByteArrayElements(env, dataOut, NULL);
    // each output pixel is the mean of the input pixels it covers
    for (int y = 0; y < heightOut; y++) {
        int y0 = (int) ((long) y * heightIn / heightOut), y1 = (int) ((long) (y + 1) * heightIn / heightOut);
        if (y1 <= y0) y1 = y0 + 1;
        for (int x = 0; x < widthOut; x++) {
            int x0 = (int) ((long) x * widthIn / widthOut), x1 = (int) ((long) (x + 1) * widthIn / widthOut);
            if (x1 <= x0) x1 = x0 + 1;
            long sum = 0;
            for (int v = y0; v < y1; v++) {
                for (int u = x0; u < x1; u++) sum += in[(long) v * widthIn + u];
            }
            out[(long) y * widthOut + x] = (uint8_t) (sum / ((long) (x1 - x0) * (y1 - y0)));
        }
    }
    (*env)->ReleaseByteArrayElements(env, dataOut, (jbyte *) out, 0);
    (*env)->ReleaseByteArrayElements(env, dataIn, (jbyte *) in, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_alvetec_viplibrary_VIPLibrary_getCornersLuma(JNIEnv *env, jclass cls,
        jbyteArray yDat, jint width, jint height, jint xmin, jint ymin, jint w, jint h, jfloatArray mlc, jintArray pi) {
    jint corners[8] = {0};
    jfloat measures[2] = {0};
    if (xmin < 0) { w += xmin; xmin = 0; }
    if (ymin < 0) { h += ymin; ymin = 0; }
    if (xmin + w > width) w = width - xmin;
    if (ymin + h > height) h = height - ymin;
    if (w > 2 && h > 2) {
        uint8_t *luma = (uint8_t *) (*env)->GetByteArrayElements(env, yDat, NULL);
        const uint8_t *region = luma + (long) ymin * width + xmin;
        long histogram[256] = {0}, n = (long) w * h, sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) histogram[region[(long) y * width + x]]++;
        }
        for (int v = 0; v < 256; v++) sum += v * histogram[v];
        measures[0] = (jfloat) sum / n;
        measures[1] = (jfloat) focus_score(region, width, w, h);

        // Otsu's threshold parts the bright cheque from its darker ground
        long n0 = 0, sum0 = 0;
        int threshold = -1;
        double bestVariance = -1, contrast = 0;
        for (int t = 0; t < 255; t++) {
            n0 += histogram[t];
            sum0 += t * histogram[t];
            if (n0 == 0 || n0 == n) continue;
            double m0 = (double) sum0 / n0, m1 = (double) (sum - sum0) / (n - n0);
            double variance = (double) n0 * (n - n0) * (m1 - m0) * (m1 - m0);
            if (variance > bestVariance) { bestVariance = variance; threshold = t; contrast = m1 - m0; }
        }

        if (threshold >= 0 && contrast >= CORNER_CONTRAST_MIN) {
            uint8_t *mask = malloc(n);
            int *stack = malloc(sizeof(int) * n);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) mask[y * w + x] = region[(long) y * width + x] > threshold;
            }
            // the cheque is the largest bright blob
            Blob b, best = {0};
            for (long i = 0; i < n; i++) {
                if (!mask[i]) continue;
                fill_blob(mask, w, h, (int) (i % w), (int) (i / w), stack, &b);
                if (b.area > best.area) best = b;
            }
            if (best.area >= n * CORNER_AREA_MIN) {
                for (int i = 0; i < 8; i++) corners[i] = best.corners[i] + (i % 2 ? ymin : xmin);
            }
            free(stack);
            free(mask);
        }
        (*env)->ReleaseByteArrayElements(env, yDat, (jbyte *) luma, JNI_ABORT);
    }
    (*env)->SetFloatArrayRegion(env, mlc, 0, 2, measures);
    (*env)->SetIntArrayRegion(env, pi, 0, 8, corners);
}

/* Solves the n x n system a x = b in place, b taking the solution; 0 when it is singular. */
static int solve(double *a, double *b, int n) {
    for (int c = 0; c < n; c++) {
        int p = c;
        for (int r = c + 1; r < n; r++) if (fabs(a[r * n + c]) > fabs(a[p * n + c])) p = r;
        if (fabs(a[p * n + c]) < 1e-12) return 0;
        for (int k = 0; k < n; k++) { double t = a[c * n + k]; a[c * n + k] = a[p * n + k]; a[p * n + k] = t; }
        double t = b[c]; b[c] = b[p]; b[p] = t;
        for (int r = 0; r < n; r++) {
            if (r == c) continue;
            double f = a[r * n + c] / a[c * n + c];
            for (int k = c; k < n; k++) a[r * n + k] -= f * a[c * n + k];
            b[r] -= f * b[c];
        }
    }
    for (int c = 0; c < n; c++) b[c] /= a[c * n + c];
    return 1;
}

JNIEXPORT void JNICALL Java_com_alvetec_viplibrary_VIPLibrary_getPerspectiveTransform(JNIEnv *env, jclass cls,
        jint outWidth, jint outHeight, jint tlX, jint tlY, jint trX, jint trY, jint blX, jint blY, jint brX, jint brY,
        jdoubleArray matrix3x3, jdoubleArray transformMatrix) {
    double src[8] = {tlX, tlY, trX, trY, blX, blY, brX, brY};
    double dst[8] = {0, 0, outWidth - 1, 0, 0, outHeight - 1, outWidth - 1, outHeight - 1};
    double a[64] = {0}, m[9], inv[9];
    // u = (a x + b y + c) / (g x + h y + 1), v = (d x + e y + f) / (g x + h y + 1)
    for (int i = 0; i < 4; i++) {
        double x = src[2 * i], y = src[2 * i + 1], u = dst[2 * i], v = dst[2 * i + 1];
        double *ru = a + (2 * i) * 8, *rv = a + (2 * i + 1) * 8;
        ru[0] = x; ru[1] = y; ru[2] = 1; ru[6] = -x * u; ru[7] = -y * u;
        rv[3] = x; rv[4] = y; rv[5] = 1; rv[6] = -x * v; rv[7] = -y * v;
    }
    if (!solve(a, dst, 8)) return;
    memcpy(m, dst, sizeof(double) * 8);
    m[8] = 1;

    inv[0] = m[4] * m[8] - m[5] * m[7];
    inv[1] = m[2] * m[7] - m[1] * m[8];
    inv[2] = m[1] * m[5] - m[2] * m[4];
    inv[3] = m[5] * m[6] - m[3] * m[8];
    inv[4] = m[0] * m[8] - m[2] * m[6];
    inv[5] = m[2] * m[3] - m[0] * m[5];
    inv[6] = m[3] * m[7] - m[4] * m[6];
    inv[7] = m[1] * m[6] - m[0] * m[7];
    inv[8] = m[0] * m[4] - m[1] * m[3];
    double scale = inv[8];
    if (fabs(scale) < 1e-12) return;
    for (int i = 0; i < 9; i++) inv[i] /= scale;

    (*env)->SetDoubleArrayRegion(env, matrix3x3, 0, 9, m);
    (*env)->SetDoubleArrayRegion(env, transformMatrix, 0, 9, inv);
}

/* Fills dst with src seen through transform (dst pixel to src pixel), sampling bilinearly. */
static void perspective(JNIEnv *env, jobject srcImg, jobject dstImg, jdoubleArray transformMatrix) {
    jclass bitmap = (*env)->GetObjectClass(env, srcImg);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmap, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmap, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V");
    int sw = (*env)->CallIntMethod(env, srcImg, getWidth), sh = (*env)->CallIntMethod(env, srcImg, getHeight);
    int dw = (*env)->CallIntMethod(env, dstImg, getWidth), dh = (*env)->CallIntMethod(env, dstImg, getHeight);
    double t[9];
    (*env)->GetDoubleArrayRegion(env, transformMatrix, 0, 9, t);

    jintArray srcArray = (*env)->NewIntArray(env, sw * sh), dstArray = (*env)->NewIntArray(env, dw * dh);
    if (srcArray == NULL || dstArray == NULL) return;
    (*env)->CallVoidMethod(env, srcImg, getPixels, srcArray, 0, sw, 0, 0, sw, sh);
    if ((*env)->ExceptionCheck(env)) return;
    jint *s = (*env)->GetIntArrayElements(env, srcArray, NULL);
    jint *d = (*env)->GetIntArrayElements(env, dstArray, NULL);
    for (int y = 0; y < dh; y++) {
        for (int x = 0; x < dw; x++) {
            double z = t[6] * x + t[7] * y + t[8];
            double sx = (t[0] * x + t[1] * y + t[2]) / z, sy = (t[3] * x + t[4] * y + t[5]) / z;
            if (!(sx > -1 && sy > -1 && sx < sw && sy < sh)) { d[(long) y * dw + x] = 0xFF000000; continue; }
            int x0 = (int) floor(sx), y0 = (int) floor(sy);
            double fx = sx - x0, fy = sy - y0;
            int xa = x0 < 0 ? 0 : x0, xb = x0 + 1 >= sw ? sw - 1 : x0 + 1;
            int ya = y0 < 0 ? 0 : y0, yb = y0 + 1 >= sh ? sh - 1 : y0 + 1;
            uint32_t p00 = s[(long) ya * sw + xa], p10 = s[(long) ya * sw + xb];
            uint32_t p01 = s[(long) yb * sw + xa], p11 = s[(long) yb * sw + xb];
            uint32_t out = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                double top = ((p00 >> shift) & 0xFF) * (1 - fx) + ((p10 >> shift) & 0xFF) * fx;
                double bottom = ((p01 >> shift) & 0xFF) * (1 - fx) + ((p11 >> shift) & 0xFF) * fx;
                out |= (uint32_t) (top * (1 - fy) + bottom * fy + 0.5) << shift;
            }
            d[(long) y * dw + x] = (jint) out;
        }
    }
    (*env)->ReleaseIntArrayElements(env, srcArray, s, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, dstArray, d, 0);
    (*env)->CallVoidMethod(env, dstImg, setPixels, dstArray, 0, dw, 0, 0, dw, dh);
    (*env)->DeleteLocalRef(env, srcArray);
    (*env)->DeleteLocalRef(env, dstArray);
}

JNIEXPORT void JNICALL Java_com_alvetec_viplibrary_VIPLibrary_doPerspectiveTransform(JNIEnv *env, jclass cls,
        jobject srcImg, jobject dstImg, jdoubleArray transformMatrix) {
    perspective(env, srcImg, dstImg, transformMatrix);
}

JNIEXPORT void JNICALL Java_com_alvetec_viplibrary_VIPLibrary_doPerspectiveTransform565(JNIEnv *env, jclass cls,
        jobject srcImg, jobject dstImg, jdoubleArray transformMatrix) {
    // getPixels and setPixels turn RGB_565 into ARGB and back
    perspective(env, srcImg, dstImg, transformMatrix);
}

JNIEXPORT jint JNICALL Java_com_alvetec_viplibrary_RearEndorsementTest_levenshteinDistance(JNIEnv *env, jclass cls,
        jstring lhs, jstring rhs) {
    int n = (*env)->GetStringLength(env, lhs), m = (*env)->GetStringLength(env, rhs);
    const jchar *a = (*env)->GetStringChars(env, lhs, NULL), *b = (*env)->GetStringChars(env, rhs, NULL);
    int *row = malloc(sizeof(int) * (m + 1));
    for (int j = 0; j <= m; j++) row[j] = j;
    for (int i = 1; i <= n; i++) {
        int diagonal = row[0];
        row[0] = i;
        for (int j = 1; j <= m; j++) {
            int above = row[j], best = diagonal + (a[i - 1] != b[j - 1]);
            if (above + 1 < best) best = above + 1;
            if (row[j - 1] + 1 < best) best = row[j - 1] + 1;
            row[j] = best;
            diagonal = above;
        }
    }
    int distance = row[m];
    free(row);
    (*env)->ReleaseStringChars(env, rhs, b);
    (*env)->ReleaseStringChars(env, lhs, a);
    return distance;
}
