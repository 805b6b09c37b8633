/*
 * Turns a camera photo of a document into a perspective-corrected colour image plus a
 * black-and-white image, and reports quality problems as error strings in a JSON result; a
 * separate static path finds corners in live preview frames. processPhoto shrinks the photo to a
 * 640-pixel-wide thumbnail and has native code locate four corners. It then crops and scales the
 * photo, rejects bad corner angles or aspect ratios, and warps the crop with a native perspective
 * transform. Only if no error has been recorded does it hand the result to drawImageBW, which
 * adjusts an adaptive threshold, flags darkness, focus and orientation, and may rescale or rotate
 * once and start over. A null reference rectangle marks the front image, while a back image is
 * scaled to the front's reference size. processFrame returns the corner quadrilateral and two
 * measures for a preview frame.
 */
package com.alvetec.viplibrary;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: processPhoto and drawImageBW are instance methods only in form, and
 * everything they share travels through arguments, local buffers and the JSON or list results.
 */
public class VIPLibrary {

    /**
     * Gates every Log.d call in the class; the Log.e in processPhoto's catch block runs
     * regardless.
     */
    protected static boolean DEBUG = false;
    protected static final String LOG_TITLE = "VIPLibrary";
    private static final String VERSION = "9.4";

    public static final int VIP_COLOR_IMAGE_JPG_QUALITY = 30;

    /**
     * Darkness is the fraction of black pixels in the thresholded image. Values at or beyond the
     * MIN/MAX pair raise TooLight or TooDark, the OPTIMAL pair ends threshold tuning early, and
     * front and back images have separate bounds.
     */
    private static final float VDARKNESS_FRONT_MAX = 0.25f;
    private static final float VDARKNESS_FRONT_MIN = 0.03f;
    private static final float VDARKNESS_BACK_MAX = 0.15f;
    private static final float VDARKNESS_BACK_MIN = 0.006f;
    private static final float VDARKNESS_FRONT_OPTIMAL_MAX = 0.08f;
    private static final float VDARKNESS_FRONT_OPTIMAL_MIN = 0.05f;
    private static final float VDARKNESS_BACK_OPTIMAL_MAX = 0.075f;
    private static final float VDARKNESS_BACK_OPTIMAL_MIN = 0.012f;
    /**
     * Two threshold passes whose darkness differs by less than this count as settled, which ends
     * tuning when the darkness is also inside the acceptable MIN/MAX range.
     */
    private static final float VDARKNESS_LOOP_INCREMENT_MIN = 0.006f;
    /**
     * Compared with getFocusScore for front images only; a lower score adds OutOfFocus.
     */
    private static final float VFOCUS_THRESHOLD = 64f;

    /**
     * Width of the thumbnail searched for corners in both processPhoto and processFrame; the
     * height follows the source aspect ratio.
     */
    private static final int VCORNER_LOCATOR_THUMB_WIDTH = 640;

    /**
     * Corner angles in degrees. Outside 75–105 is always rejected. Strictly inside 88–92 counts as
     * optimal, and outside 82–98 counts as suboptimal for the mixed-angle rejection rule.
     */
    private static final float VCROP_CORNER_ANGLE_MIN = 75f;
    private static final float VCROP_CORNER_ANGLE_MAX = 105f;
    private static final float VCROP_CORNER_ANGLE_OPTIMAL_MIN = 88f;
    private static final float VCROP_CORNER_ANGLE_OPTIMAL_MAX = 92f;
    private static final float VCROP_CORNER_ANGLE_SUBOPTIMAL_MIN = 82f;
    private static final float VCROP_CORNER_ANGLE_SUBOPTIMAL_MAX = 98f;
    /**
     * Accepted range for output width divided by height; outside it a CropError is recorded.
     */
    private static final float VASPECT_RATIO_MIN = 1.60f;
    private static final float VASPECT_RATIO_MAX = 3.40f;


    static {
        // Runs once when the class is initialised, before any native method below can be called;
        // if the library cannot be loaded, class initialisation fails and no method here is
        // usable.
        System.loadLibrary("VIPLibrary");
    }

    /**
     * Fills pixelsLuma with one byte per pixel from 32-bit pixels; callers size it width×height.
     */
    private static native void setImagePixelsLuma(int[] pixels, int width, int height, byte[] pixelsLuma);
    /**
     * Builds the integral buffer from the luma bytes; drawImageBW computes it once per luma image
     * and reuses it across threshold passes.
     */
    private static native int  setImageIntegral(byte[] pixelsLuma, int[] pixelsIntegral, int width, int height);
    /**
     * Writes 16-bit pixels into pixels16 and returns a count that drawImageBW divides by the pixel
     * total to get darkness.
     */
    private static native int  setImageBWAdaptive(byte[] pixelsLuma, int[] pixelsIntegral, short[] pixels16, int width, int height, float threshold);
    /**
     * Returns a positive width when the measurement succeeds and zero or less when it fails;
     * upsideDown selects the rotated search.
     */
    private static native int  getImageSize565(short[] pixels16, int width, int height, boolean isFrontImage, boolean upsideDown);
    private static native int  getFocusScore(byte[] pixelsLuma, int width, int height);
    /**
     * Result is compared with RearEndorsementTest.IURearEndorsement values by drawImageBW.
     */
    private static native short testEndorsement(short[] pixels16, int width, int height);

    /**
     * Used only by processFrame to shrink a preview buffer into a wOut×hOut byte array, one byte
     * per pixel.
     */
    private static native void yuv2yScaled(byte[] dataIn, byte[] dataOut, int widthIn, int heightIn, int widthOut, int heightOut);
    /**
     * Searches the window (xmin, ymin, w, h) and writes two floats to mlc and eight ints to pi.
     * Callers read pi as x,y pairs in the order TL, TR, BR, BL, and treat a pair of zeros as a
     * missing corner.
     */
    private static native void getCornersLuma(byte[] yDat, int width, int height, int xmin, int ymin, int w, int h, float[] mlc, int[] pi);

    /**
     * Fills two nine-element arrays from the output size and four corners; only the second array
     * is passed on to the warp functions.
     */
    private static native void getPerspectiveTransform(int outWidth, int outHeight,
                                                       int tlX, int tlY,
                                                       int trX, int trY,
                                                       int blX, int blY,
                                                       int brX, int brY,
                                                       double[] matrix3x3,
                                                       double[] transformMatrix);


    /**
     * Two variants because processPhoto chooses by bitmap config: ARGB_8888 uses the first and
     * RGB_565 the second.
     */
    private static native void doPerspectiveTransform(Bitmap srcImg, Bitmap dstImg, double[] transformMatrix);
    private static native void doPerspectiveTransform565(Bitmap srcImg, Bitmap dstImg, double[] transformMatrix);

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Reads a static field owned by RearEndorsementTest, so it reflects whatever that class last
     * stored there.
     */
    public static short getEndorsementScore() { return RearEndorsementTest.endorsementScore; }


    /**
     * Always returns a JSONObject. Every exit path puts an "errors" array, except when that put
     * itself fails in the catch block. Image bytes and bitmaps are added only when cropping,
     * scaling and aspect checks record no error. contrast feeds the starting threshold in
     * drawImageBW.
     */
    public JSONObject processPhoto(final Bitmap photo, Rect rectReference, RectF rectViewport, float contrast) {

        // A missing reference rectangle is what marks the image as the front; the back image is
        // matched to the front's size through rectReference.
        boolean isFront = (rectReference == null);

        final JSONObject results = new JSONObject();
        final JSONArray arrayErrors = new JSONArray();


        try {

            /* Corner Locating */
            int[] cornerArray = new int[8];

            Rect photoRect = new Rect(0, 0, photo.getWidth(), photo.getHeight());

            int nThumbWidth = VCORNER_LOCATOR_THUMB_WIDTH;
            // Height keeps the photo's aspect ratio. For a 4000×3000 photo the thumbnail is
            // 640×480 and dThumbScale is 6.25.
            int nThumbHeight = (int) (nThumbWidth / (float) photoRect.width() * photoRect.height());

            float dThumbScale = photoRect.width() / (float) nThumbWidth; // use x scale for x and y

            // Filtering is off, so the thumbnail uses nearest-pixel sampling.
            Bitmap bmpThumb = Bitmap.createScaledBitmap(photo, nThumbWidth, nThumbHeight, false);

            int[] pixels32 = new int[nThumbWidth * nThumbHeight];
            bmpThumb.getPixels(pixels32, 0, nThumbWidth, 0, 0, nThumbWidth, nThumbHeight);
            // The thumbnail and the 32-bit buffer are dropped as soon as the luma copy exists, so
            // only one full thumbnail buffer is held at a time.
            bmpThumb.recycle();
            bmpThumb = null;

            byte[] pixelsLuma = new byte[nThumbWidth * nThumbHeight];
            setImagePixelsLuma(pixels32, nThumbWidth, nThumbHeight, pixelsLuma);
            pixels32 = null; // to save memory;

            // The viewport is in fractions of the photo. Each side is widened by 0.025 unless it
            // is already within 0.05 of the edge. With left 0.1 the search starts at 0.075×640 =
            // 48; right and bottom are clamped to the last pixel.
            int nLeft = (int) (nThumbWidth * ((rectViewport.left > 0.05f) ? rectViewport.left - 0.025f : rectViewport.left));
            int nRight = (int) (nThumbWidth * ((rectViewport.right < 0.95f) ? rectViewport.right + 0.025f : rectViewport.right));
            if (nRight >= nThumbWidth) nRight = nThumbWidth - 1;
            int nTop = (int) (nThumbHeight * ((rectViewport.top > 0.05f) ? rectViewport.top - 0.025f : rectViewport.top));
            int nBottom = (int) (nThumbHeight * ((rectViewport.bottom < 0.95f) ? rectViewport.bottom + 0.025f : rectViewport.bottom));
            if (nBottom >= nThumbHeight) nBottom = nThumbHeight - 1;

            float[] measures = new float[2];

            // Width and height are inclusive spans, hence +1; a search window of left 48 and right
            // 591 is 544 pixels wide.
            getCornersLuma(pixelsLuma, nThumbWidth, nThumbHeight, nLeft, nTop, nRight - nLeft + 1, nBottom - nTop + 1, measures, cornerArray);

            pixelsLuma = null;

            // Compound assignment on an int truncates the scaled float; a thumbnail x of 100
            // becomes 625 at scale 6.25.
            for (int i = 0; i < 8; i++) cornerArray[i] *= dThumbScale;

            Point pointTL = new Point(cornerArray[0], cornerArray[1]);
            Point pointTR = new Point(cornerArray[2], cornerArray[3]);
            Point pointBR = new Point(cornerArray[4], cornerArray[5]);
            Point pointBL = new Point(cornerArray[6], cornerArray[7]);

            // getCornersLuma marks a corner it could not find with (0,0), so any such point ends
            // processing with CropError.
            if ((pointTL.x == 0 && pointTL.y == 0) ||
                (pointTR.x == 0 && pointTR.y == 0) ||
                (pointBL.x == 0 && pointBL.y == 0) ||
                (pointBR.x == 0 && pointBR.y == 0)) {

                if (DEBUG) Log.d(LOG_TITLE, "rectCrop missing point(s)");
                arrayErrors.put("CropError");
                results.put("errors", arrayErrors);
                return results;
            }

            // The crop box is the bounding box of the four corners in full-photo pixels.
            nLeft = Math.min(pointTL.x, pointBL.x);

            nTop = Math.min(pointTL.y, pointTR.y);

            nRight = Math.max(pointTR.x, pointBR.x);

            nBottom = Math.max(pointBL.y, pointBR.y);

            // keep the crop inside the viewport
            if ((pointTL.x > 0) && (pointBL.x > 0) && (pointTR.x > 0) && (pointBR.x > 0)) {

                // Clamps the box to the unwidened viewport, converted from fractions to photo
                // pixels, so the crop never extends past the area the caller framed.
                if (nLeft < (int) (photoRect.width() * rectViewport.left)) nLeft = (int) (photoRect.width() * rectViewport.left);
                if (nRight > (int) (photoRect.width() * rectViewport.right)) nRight = (int) (photoRect.width() * rectViewport.right);
                if (nTop < (int) (photoRect.height() * rectViewport.top)) nTop = (int) (photoRect.height() * rectViewport.top);
                if (nBottom > (int) (photoRect.height() * rectViewport.bottom)) nBottom = (int) (photoRect.height() * rectViewport.bottom);
            }

            Rect rectCrop = new Rect(nLeft, nTop, nRight, nBottom);

            // Clamping can collapse the box to zero or negative size when the corners lie outside
            // the viewport.
            if ((rectCrop.width() <= 0) || (rectCrop.height() <= 0)) {

                if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "rectCrop.width()=%d rectCrop.height() = %d", rectCrop.width(), rectCrop.height()));
                arrayErrors.put("CropError");
                results.put("errors", arrayErrors);
                return results;

            } else {
                Matrix matrixScale = new Matrix();

                int nWidth = rectCrop.width();
                int nHeight = rectCrop.height();

                float dScaleFactor = 1.0f;

                if (rectReference == null) {
                    // Front scale: first step down by 0.025 until the crop fits 1720×820, then
                    // step up by 0.1 until it reaches at least 1180×500. A 2400×1000 crop stops at
                    // 0.7, giving 1680×700, which needs no growth.
                    while ((nWidth * dScaleFactor > 1720) || (nHeight * dScaleFactor > 820)) {
                        dScaleFactor -= 0.025;
                    }

                    while ((nWidth * dScaleFactor < 1180) || (nHeight * dScaleFactor < 500)) {
                        dScaleFactor += 0.1;
                    }
                }
                else {
                    // Back scale makes the crop as wide as the front's reference rectangle.
                    dScaleFactor = rectReference.width() / (float) rectCrop.width();
                }

                matrixScale.setScale(dScaleFactor, dScaleFactor);

                // The matrix both scales and crops in one step, without filtering.
                Bitmap bmpCropped = Bitmap.createBitmap(photo, rectCrop.left, rectCrop.top, rectCrop.width(), rectCrop.height(), matrixScale, false);

                int nScaledWidth = bmpCropped.getWidth();
                int nScaledHeight = bmpCropped.getHeight();

                //adjust corner points to the scaled and cropped image

                float d1 = Math.abs(pointTL.x - pointBL.x) * dScaleFactor;
                // Corners are rebuilt from the differences between paired corners, scaled by
                // dScaleFactor, so the outermost corner on each edge sits on the crop border. For
                // example, TL.x 100 and BL.x 120 at scale 0.5 give TL.x 0 and BL.x 10.
                if (pointTL.x <= pointBL.x) {
                    pointTL.x = 0;
                    pointBL.x = (int)d1;
                } else {
                    pointTL.x = (int)d1;
                    pointBL.x = 0;
                }

                d1 = Math.abs(pointTL.y - pointTR.y) * dScaleFactor;
                if (pointTL.y <= pointTR.y) {
                    pointTL.y = 0;
                    pointTR.y = (int)d1;
                } else {
                    pointTL.y = (int)d1;
                    pointTR.y = 0;
                }

                d1 = Math.abs(pointTR.x - pointBR.x) * dScaleFactor;
                if (pointTR.x >= pointBR.x) {
                    // The right and bottom edges are anchored at the last pixel column or row of
                    // the scaled crop rather than at its width or height.
                    pointTR.x = nScaledWidth - 1;
                    pointBR.x = nScaledWidth - 1 - (int)d1;
                } else {
                    pointTR.x = nScaledWidth - 1 - (int)d1;
                    pointBR.x = nScaledWidth - 1;
                }

                d1 = Math.abs(pointBL.y - pointBR.y) * dScaleFactor;
                if (pointBL.y >= pointBR.y) {
                    pointBL.y = nScaledHeight - 1;
                    pointBR.y = nScaledHeight - 1 - (int)d1;
                } else {
                    pointBL.y = nScaledHeight - 1 - (int)d1;
                    pointBR.y = nScaledHeight - 1;
                }

                // Each angle is measured at one corner between its two neighbours, so a perfect
                // rectangle gives 90 at all four.
                double dAngleTL = getAngle(pointTL, pointTR, pointBL);
                double dAngleTR = getAngle(pointTR, pointTL, pointBR);
                double dAngleBL = getAngle(pointBL, pointTL, pointBR);
                double dAngleBR = getAngle(pointBR, pointTR, pointBL);

                // Any angle outside 75–105 ends processing with CropError.
                if ((dAngleTL < VCROP_CORNER_ANGLE_MIN) || (dAngleTL > VCROP_CORNER_ANGLE_MAX) ||
                        (dAngleTR < VCROP_CORNER_ANGLE_MIN) || (dAngleTR > VCROP_CORNER_ANGLE_MAX) ||
                        (dAngleBL < VCROP_CORNER_ANGLE_MIN) || (dAngleBL > VCROP_CORNER_ANGLE_MAX) ||
                        (dAngleBR < VCROP_CORNER_ANGLE_MIN) || (dAngleBR > VCROP_CORNER_ANGLE_MAX) ) {

                    if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "angles = %f, %f, %f, %f", dAngleTL, dAngleTR, dAngleBL, dAngleBR));
                    arrayErrors.put("CropError");
                    results.put("errors", arrayErrors);
                    return results;
                }

                int nAnglesOptimal = 0;

                if ((dAngleTL > VCROP_CORNER_ANGLE_OPTIMAL_MIN) && (dAngleTL < VCROP_CORNER_ANGLE_OPTIMAL_MAX)) nAnglesOptimal++;
                if ((dAngleTR > VCROP_CORNER_ANGLE_OPTIMAL_MIN) && (dAngleTR < VCROP_CORNER_ANGLE_OPTIMAL_MAX)) nAnglesOptimal++;
                if ((dAngleBL > VCROP_CORNER_ANGLE_OPTIMAL_MIN) && (dAngleBL < VCROP_CORNER_ANGLE_OPTIMAL_MAX)) nAnglesOptimal++;
                if ((dAngleBR > VCROP_CORNER_ANGLE_OPTIMAL_MIN) && (dAngleBR < VCROP_CORNER_ANGLE_OPTIMAL_MAX)) nAnglesOptimal++;

                int nAnglesSubOptimal = 0;

                if ((dAngleTL < VCROP_CORNER_ANGLE_SUBOPTIMAL_MIN) || (dAngleTL > VCROP_CORNER_ANGLE_SUBOPTIMAL_MAX)) nAnglesSubOptimal++;
                if ((dAngleTR < VCROP_CORNER_ANGLE_SUBOPTIMAL_MIN) || (dAngleTR > VCROP_CORNER_ANGLE_SUBOPTIMAL_MAX)) nAnglesSubOptimal++;
                if ((dAngleBL < VCROP_CORNER_ANGLE_SUBOPTIMAL_MIN) || (dAngleBL > VCROP_CORNER_ANGLE_SUBOPTIMAL_MAX)) nAnglesSubOptimal++;
                if ((dAngleBR < VCROP_CORNER_ANGLE_SUBOPTIMAL_MIN) || (dAngleBR > VCROP_CORNER_ANGLE_SUBOPTIMAL_MAX)) nAnglesSubOptimal++;

                // Rejects a mix of shapes: at least two near-square corners together with at least
                // one outside 82–98. Angles of 90, 90, 80 and 100 are rejected, while all four at
                // 85 pass because none counts as optimal.
                if ((nAnglesOptimal >= 2) && (nAnglesSubOptimal >= 1)) {

                    if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "non-optimal angles = %f, %f, %f, %f", dAngleTL, dAngleTR, dAngleBL, dAngleBR));
                    arrayErrors.put("CropError");
                    results.put("errors", arrayErrors);
                    return results;
                }

                // Output size uses the longer of each pair of opposite edges, so the warped image
                // never shrinks the longer side.
                int nOutputWidth = (int) Math.max(getVectorLength(pointTL, pointTR), getVectorLength(pointBL, pointBR));

                int nOutputHeight = (int) Math.max(getVectorLength(pointTL, pointBL), getVectorLength(pointTR, pointBR));


                if (((dAngleTL > VCROP_CORNER_ANGLE_OPTIMAL_MAX) && (dAngleTR > VCROP_CORNER_ANGLE_OPTIMAL_MAX)) || ((dAngleTL < VCROP_CORNER_ANGLE_OPTIMAL_MIN) && (dAngleTR < VCROP_CORNER_ANGLE_OPTIMAL_MIN))) {
                    if ((dAngleTL >= VCROP_CORNER_ANGLE_MIN) && (dAngleTL <= VCROP_CORNER_ANGLE_MAX) &&
                            (dAngleTR >= VCROP_CORNER_ANGLE_MIN) && (dAngleTR <= VCROP_CORNER_ANGLE_MAX) &&
                            (dAngleBL >= VCROP_CORNER_ANGLE_MIN) && (dAngleBL <= VCROP_CORNER_ANGLE_MAX) &&
                            (dAngleBR >= VCROP_CORNER_ANGLE_MIN) && (dAngleBR <= VCROP_CORNER_ANGLE_MAX)) {
                        // When both top corners lean the same way past the optimal band, the
                        // height is stretched by the mean deviation from 90 divided by 100. With
                        // TL = TR = 95 the factor is 0.05, so a height of 500 becomes 525.
                        double factor = Math.abs(((dAngleTL + dAngleTR) / 2.0) - 90) / 100.0;
                        nOutputHeight = (int) (nOutputHeight * (1 + factor));

                    }
                }

                if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "adjusted size %d x %d", nOutputWidth, nOutputHeight));

                // if the back image, scale to match the reference
                if (rectReference != null) {

                    // The width is forced to the reference width, and the height follows by the
                    // same ratio; the int compound assignment truncates.
                    dScaleFactor = rectReference.width() / (float) nOutputWidth;

                    nOutputWidth = rectReference.width();
                    nOutputHeight *= dScaleFactor;

                    if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "back image scale %f, ref width %d adjusted size %d x %d",
                            dScaleFactor, rectReference.width(), nOutputWidth, nOutputHeight));

                    // If the height is still 100 or more away from the reference, widths from
                    // reference−70 to reference+70 in steps of 10 are tried in turn. The first one
                    // bringing the scaled height within 100 wins. With reference 1500×700 and
                    // height 820, w = 1430 gives 781, a difference of about 82, so it is taken at
                    // once.
                    if (Math.abs(nOutputHeight - rectReference.height()) >= 100) {
                        for (int w = rectReference.width() - 70; w <= rectReference.width() + 70; w += 10) {

                            dScaleFactor = w / (float) rectReference.width();

                            if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "back image scale %f, out of scale %f",
                                    dScaleFactor, Math.abs(nOutputHeight * dScaleFactor - rectReference.height())));

                            if (Math.abs(nOutputHeight * dScaleFactor - rectReference.height()) < 100) {
                                nOutputWidth = w;
                                nOutputHeight *= dScaleFactor;
                                break;
                            }
                        }
                    }

                    if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "back image scale %f, ref width %d adjusted size %d x %d",
                            dScaleFactor, rectReference.width(), nOutputWidth, nOutputHeight));

                    // OutOfScale alone stops the black-and-white step below, and it also
                    // suppresses the aspect CropError.
                    if (Math.abs(nOutputHeight - rectReference.height()) >= 100) arrayErrors.put("OutOfScale");
                }


                float aspectRatio = nOutputWidth / (float)nOutputHeight;
                if ((aspectRatio < VASPECT_RATIO_MIN) || (aspectRatio > VASPECT_RATIO_MAX)) {
                    // CropError is added only when no error exists yet, so an out-of-scale back
                    // image reports OutOfScale but not CropError. Processing continues to the warp
                    // either way.
                    if (arrayErrors.length() == 0) arrayErrors.put("CropError");
                    if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "aspectRatio w/h = %f", aspectRatio));
                }


                // The output bitmap shares the crop's config, which decides which native warp is
                // used.
                Bitmap bitmapColor = Bitmap.createBitmap(nOutputWidth, nOutputHeight, bmpCropped.getConfig());

                // == begin convert image ----------------------------------------------------------------------------------------------

                double[] matrix3x3 = new double[9];
                double[] matrixInverse = new double[9];

                // Points are passed in TL, TR, BL, BR order, which differs from the TL, TR, BR, BL
                // order of the corner array.
                getPerspectiveTransform(nOutputWidth, nOutputHeight,
                        pointTL.x, pointTL.y, //top-left
                        pointTR.x, pointTR.y, //top-right
                        pointBL.x, pointBL.y, //bottom-left
                        pointBR.x, pointBR.y, //bottom-right
                        matrix3x3,
                        matrixInverse);

                if (bmpCropped.getConfig() == Bitmap.Config.ARGB_8888) {
                    doPerspectiveTransform(bmpCropped, bitmapColor, matrixInverse);
                } else if (bmpCropped.getConfig() == Bitmap.Config.RGB_565) {
                    doPerspectiveTransform565(bmpCropped, bitmapColor, matrixInverse);
                } else {
                    // Any config other than ARGB_8888 or RGB_565 reaches the catch block and is
                    // reported as SystemError.
                    throw new Exception(String.format(Locale.US, "Bitmap format %s not supported", bmpCropped.getConfig().toString()));
                }

                bmpCropped.recycle();
                bmpCropped = null;

                // The black-and-white step and image output happen only when the crop, angle,
                // scale and aspect checks all passed.
                if (arrayErrors.length() == 0) {


                    ArrayList<String> errorList = new ArrayList<>();

                    Bitmap bmpBW = drawImageBW(bitmapColor, errorList, isFront, contrast);

                    // drawImageBW may rescale its working copy to a measured width, so the colour
                    // image is resized to keep both outputs the same size. A null return would
                    // throw here and be reported as SystemError.
                    if ((bitmapColor.getWidth() != bmpBW.getWidth()) || (bitmapColor.getHeight() != bmpBW.getHeight())) {
                        bitmapColor = Bitmap.createScaledBitmap(bitmapColor, bmpBW.getWidth(), bmpBW.getHeight(), false);
                    }


                    // drawImageBW signals with UpsideDown that it rotated its own copy. The colour
                    // image is turned 180 degrees to match, and the flag is removed so it is not
                    // reported as an error.
                    if (errorList.contains("UpsideDown")) {

                        if (DEBUG) Log.d(LOG_TITLE, "rotate upside-down image");
                        errorList.remove("UpsideDown");

                        Matrix matrixRotate = new Matrix();
                        matrixRotate.postRotate(180);

                        bitmapColor = Bitmap.createBitmap(bitmapColor, 0, 0, bitmapColor.getWidth(), bitmapColor.getHeight(), matrixRotate, true);
                    }

                    for (int i = 0; i < errorList.size(); i++) {
                        arrayErrors.put(errorList.get(i));
                    }
                    // Size flags are checked on the final black-and-white image and are recorded
                    // alongside the images rather than suppressing them.
                    if (((bmpBW.getWidth() > 1880) || (bmpBW.getHeight() > 900))) arrayErrors.put("OversizedImage");
                    if (((bmpBW.getWidth() < 1140) || (bmpBW.getHeight() < 460))) arrayErrors.put("UndersizedImage");


                    ByteArrayOutputStream baosBW = new ByteArrayOutputStream();
                    // The black-and-white image is stored as lossless PNG, the colour image as
                    // JPEG at quality 30. Both the encoded bytes and the bitmaps go into the
                    // result.
                    bmpBW.compress(Bitmap.CompressFormat.PNG, 100, baosBW);
                    final byte[] bwImageData = baosBW.toByteArray();
                    baosBW.close();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmapColor.compress(Bitmap.CompressFormat.JPEG, VIP_COLOR_IMAGE_JPG_QUALITY, baos);
                    final byte[] colorImageData = baos.toByteArray();
                    baos.close();

                    results.put("imageBWData", bwImageData);
                    results.put("imageBW", bmpBW);

                    results.put("imageColorData", colorImageData);
                    results.put("imageColor", bitmapColor);

                    results.put("errors", arrayErrors);
                }
                else {
                    results.put("errors", arrayErrors);
                }
            }


        } catch (Exception e) {
            Log.e(LOG_TITLE, e.getMessage());
            // If even adding SystemError fails, the exception is swallowed and the result may lack
            // an "errors" entry.
            try {
                arrayErrors.put("SystemError");
                results.put("errors", arrayErrors);
            } catch (JSONException je) {
            }
        }

        return results;

    }

    //region Frame Processing

    private byte[] getImagePixelsLuma(Bitmap photo, Rect dimensions) {

        try {

            // dimensions is an out-parameter overwritten with the bitmap size, and callers size
            // every later buffer from it. On an exception the method prints the trace and returns
            // null.
            dimensions.set(0, 0, photo.getWidth(), photo.getHeight());

            int width = dimensions.width();
            int height = dimensions.height();

            int[] pixels32 = new int[width * height];
            photo.getPixels(pixels32, 0, width, 0, 0, width, height);

            byte[] lumaPixels = new byte[width * height];
            setImagePixelsLuma(pixels32, width, height, lumaPixels);

            return lumaPixels;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Thresholds bitmapColor into an RGB_565 bitmap and appends issue strings to dictResults. For
     * a front image, a successful width measurement rescales the colour copy to that width. A
     * measurement that succeeds only upside down rotates and rescales the copy. A back image whose
     * endorsement test reports not-tested is rotated. Each such change reruns the whole pass once.
     */
    private Bitmap drawImageBW(Bitmap bitmapColor, ArrayList<String> dictResults, boolean isFront, float contrast) {

        Rect dimensions = new Rect();
        float nBlackPixelCount, nTotalPixels;
        float darkness = 0.0f;
        float lastDarkness = darkness;
        float adaptiveThreshold;

        int measuredWidth = 0;

        int[] pixelsIntegral = null;
        byte[] pixelsLuma = null;
        short[] pixels16 = null;
        Bitmap bitmapBW = null;
        Bitmap bitmapColorTemp = bitmapColor;


        if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "drawImageBW: isFront %s contrast %.2f", isFront ? "YES" : "NO", contrast));

        try {

            pixelsLuma = getImagePixelsLuma(bitmapColor, dimensions);

            // The starting threshold falls as contrast rises: contrast 0.5 gives 0.85, 1.0 gives
            // 0.75 and 0.0 gives 0.95.
            adaptiveThreshold = 0.85f - 0.2f * (contrast - 0.5f);

            // Every restart path requires bitmapColorTemp to be non-null and then sets it to null,
            // so the outer loop runs at most twice.
            retry: while(true) {

                darkness = 0.0f;

                // adjust the threshold until the darkness settles or reaches the optimal range
                for (int retry = 0; retry < 5; retry++) {

                    // From the second pass on, the threshold moves with the last darkness. Below
                    // the optimal minimum it rises by 0.05, capped at 1. At 0.2 or above it falls
                    // by 0.1, from 0.15 by 0.075, and otherwise by 0.05, floored at 0.
                    if (retry > 0) {

                        if (darkness < (isFront ? VDARKNESS_FRONT_OPTIMAL_MIN : VDARKNESS_BACK_OPTIMAL_MIN)) {

                            adaptiveThreshold = Math.min(adaptiveThreshold + 0.05f, 1.0f);

                        } else if (darkness >= 0.2) {

                            adaptiveThreshold = Math.max(adaptiveThreshold - 0.1f, 0.0f);

                        } else if (darkness >= 0.15) {

                            adaptiveThreshold = Math.max(adaptiveThreshold - 0.075f, 0.0f);

                        } else {

                            adaptiveThreshold = Math.max(adaptiveThreshold - 0.05f, 0.0f);
                        }
                    }

                    // Buffers are allocated once per luma image, and the integral is computed only
                    // then. Restart paths null them so they are rebuilt at the new size.
                    if (pixels16 == null) pixels16 = new short[dimensions.width() * dimensions.height()];
                    if (pixelsIntegral == null) {
                        pixelsIntegral = new int[dimensions.width() * dimensions.height()];
                        setImageIntegral(pixelsLuma, pixelsIntegral, dimensions.width(), dimensions.height());
                    }

                    nBlackPixelCount = setImageBWAdaptive(pixelsLuma, pixelsIntegral, pixels16, dimensions.width(), dimensions.height(), adaptiveThreshold);
                    nTotalPixels = dimensions.width() * dimensions.height();
                    // For example, 63,000 black pixels in a 1500×700 image give darkness 0.06,
                    // inside the front optimal band, so tuning stops.
                    darkness = nBlackPixelCount / nTotalPixels;

                    if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "drawImageBW: (%dx%d) retry %d threshold %.2f darkness %f",
                            dimensions.width(), dimensions.height(), retry, adaptiveThreshold, darkness));

                    // Stops when darkness barely moved since the last pass and already lies
                    // strictly inside the acceptable range.
                    if ((retry > 0) && (Math.abs(darkness - lastDarkness) < VDARKNESS_LOOP_INCREMENT_MIN)) {
                        if (isFront) {
                            if (darkness > VDARKNESS_FRONT_MIN && darkness < VDARKNESS_FRONT_MAX) {
                                break;
                            }
                        } else {
                            if (darkness > VDARKNESS_BACK_MIN && darkness < VDARKNESS_BACK_MAX) {
                                break;
                            }
                        }
                    }

                    // Otherwise tuning stops in the optimal band or after five passes, keeping the
                    // last pass's darkness and pixels.
                    if ((darkness < (isFront ? VDARKNESS_FRONT_OPTIMAL_MAX : VDARKNESS_BACK_OPTIMAL_MAX)) &&
                            (darkness > (isFront ? VDARKNESS_FRONT_OPTIMAL_MIN : VDARKNESS_BACK_OPTIMAL_MIN))) {
                        if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "onConvertBWImage: optimal darkness range"));
                        break;
                    }
                    lastDarkness = darkness;
                }

                setDarknessResults(dictResults, darkness, isFront);

                int focusScore = getFocusScore(pixelsLuma, dimensions.width(), dimensions.height());

                // Focus is checked only for the front image.
                if (isFront) if (focusScore < VFOCUS_THRESHOLD) dictResults.add("OutOfFocus");

                if ((bitmapBW == null) || (bitmapBW.getWidth() != dimensions.width())) {
                    // RGB_565 stores two bytes per pixel, matching the short array copied in
                    // below. The bitmap is reused only when the width is unchanged.
                    bitmapBW = Bitmap.createBitmap(dimensions.width(), dimensions.height(), Bitmap.Config.RGB_565);
                }

                ShortBuffer pixelBuffer = ShortBuffer.wrap(pixels16);
                bitmapBW.copyPixelsFromBuffer(pixelBuffer);

                if (isFront && (measuredWidth == 0)) {

                    // Tried only once per call, because a positive result stays in measuredWidth
                    // and skips this block on the rerun.
                    measuredWidth = getImageSize565(pixels16, dimensions.width(), dimensions.height(), isFront, false);

                    if (measuredWidth > 0) {
                        if (bitmapColorTemp != null) {

                            dictResults.clear();

                            // Scales the colour copy to the measured width while keeping the
                            // aspect ratio. 1600×700 measured at 1500 becomes 1500×656, and
                            // earlier flags are cleared before the rerun.
                            bitmapColorTemp = Bitmap.createScaledBitmap(bitmapColorTemp, measuredWidth, (int) (dimensions.height() * ((float) measuredWidth / dimensions.width())), false);

                            pixelsIntegral = null;
                            pixels16 = null;
                            pixelsLuma = getImagePixelsLuma(bitmapColorTemp, dimensions);
                            bitmapColorTemp = null;
                            continue retry;
                        }
                    } else {

                        // When the upright measurement fails, the rotated search is tried. On
                        // success the copy is rotated 180 degrees, then scaled, and UpsideDown is
                        // the only flag carried into the rerun.
                        measuredWidth = getImageSize565(pixels16, dimensions.width(), dimensions.height(), isFront, true);

                        if ((measuredWidth > 0) && (bitmapColorTemp != null)) {

                            Matrix matrixRotate = new Matrix();
                            matrixRotate.postRotate(180);

                            bitmapColorTemp = Bitmap.createBitmap(bitmapColorTemp, 0, 0, dimensions.width(), dimensions.height(), matrixRotate, true);

                            bitmapColorTemp = Bitmap.createScaledBitmap(bitmapColorTemp, measuredWidth, (int) (dimensions.height() * ((float) measuredWidth / dimensions.width())), false);

                            dictResults.clear();
                            dictResults.add("UpsideDown");

                            pixelsIntegral = null;
                            pixels16 = null;
                            pixelsLuma = getImagePixelsLuma(bitmapColorTemp, dimensions);
                            bitmapColorTemp = null;
                            continue retry;
                        }

                        // Reached when neither orientation measured, or when a rerun cannot happen
                        // because the copy was already consumed.
                        dictResults.add("MICRLocate");
                    }

                    break;

                } else if (!isFront) {

                    // For a back image, failing to measure in both orientations leads to the
                    // endorsement test. A successful measurement instead adds MICRLocate.
                    if ((getImageSize565(pixels16, dimensions.width(), dimensions.height(), isFront, false) <= 0) &&
                            (getImageSize565(pixels16, dimensions.width(), dimensions.height(), isFront, true) <= 0)) {

                        short nIURearEndorsement = testEndorsement(pixels16, dimensions.width(), dimensions.height());
                        if (DEBUG) Log.d(LOG_TITLE, String.format(Locale.US, "onConvertBWImage: testEndorsement %d", nIURearEndorsement));
                        // A not-tested result turns the copy 180 degrees without rescaling and
                        // reruns with UpsideDown set. A failed result adds RearEndorsement.
                        if (nIURearEndorsement == RearEndorsementTest.IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED.getValue()) {

                            if (bitmapColorTemp != null) {

                                Matrix matrixRotate = new Matrix();
                                matrixRotate.postRotate(180);

                                bitmapColorTemp = Bitmap.createBitmap(bitmapColorTemp, 0, 0, dimensions.width(), dimensions.height(), matrixRotate, true);

                                dictResults.clear();
                                dictResults.add("UpsideDown");

                                pixelsIntegral = null;
                                pixels16 = null;
                                pixelsLuma = getImagePixelsLuma(bitmapColorTemp, dimensions);
                                bitmapColorTemp = null;
                                continue retry;
                            }

                        } else if (nIURearEndorsement == RearEndorsementTest.IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED.getValue()) {

                            dictResults.add("RearEndorsement");
                        }
                    } else {
                        dictResults.add("MICRLocate");
                    }
                }
                break;
            }

            pixels16 = null;
            pixelsIntegral = null;
            bitmapColorTemp = null;

        } catch (Exception e) {
            e.printStackTrace();
            // After an exception the returned bitmap may be null or hold a partly processed pass.
            dictResults.add("SystemError");
        }

        return bitmapBW;
    }
    //endregion


    // -- utilities ------------------------------------------------------------------------------------------------------------------------------------------

    private static double getAngle(Point anchor, Point p1, Point p2) {

        // Returns the angle at anchor in degrees from the dot product: anchor (0,0), p1 (10,0) and
        // p2 (0,10) give a dot of 0 and 90 degrees. A point coinciding with anchor gives a zero
        // length and a NaN result.
        double nDot = (p1.x - anchor.x) * (p2.x - anchor.x) + (p1.y - anchor.y) * (p2.y - anchor.y);
        double nLen1 = Math.hypot(p1.x - anchor.x, p1.y - anchor.y);
        double nLen2 = Math.hypot(p2.x - anchor.x, p2.y - anchor.y);

        return Math.acos(nDot / (nLen1 * nLen2)) * (180.0 / Math.PI);
    }

    private static double getVectorLength(Point anchor, Point p1) {
        // Euclidean distance between two points, used for the edge lengths that size the output
        // image.
        return Math.hypot(p1.x - anchor.x, p1.y - anchor.y);
    }



    /**
     * Bounds are inclusive. A back image at exactly 0.15 darkness is TooDark, and at most one of
     * the two flags can be added.
     */
    private void setDarknessResults(ArrayList<String> dictResults, float darkness, boolean isFront) {

        if (isFront && darkness >= VDARKNESS_FRONT_MAX) {
            dictResults.add("TooDark");
        }
        if (!isFront && darkness >= VDARKNESS_BACK_MAX) {
            dictResults.add("TooDark");
        }
        if (isFront && darkness <= VDARKNESS_FRONT_MIN) {
            dictResults.add("TooLight");
        }
        if (!isFront && darkness <= VDARKNESS_BACK_MIN) {
            dictResults.add("TooLight");
        }

    }


    // region Realtime Code

    public static String VIP_FRAME_DICTIONARY_QUAD_POINTS_KEY = "quadPoints";
    /**
     * Keys under which processFrame stores the quadrilateral, the focus measure and the luma
     * measure.
     */
    public static String VIP_FRAME_DICTIONARY_FOCUS_KEY = "focus";
    public static String VIP_FRAME_DICTIONARY_LUMA_KEY = "luma";

    /**
     * Returns null on any exception. When the frame is 640 wide or less, data is searched as it
     * is, so its first width×height bytes are read as one byte per pixel.
     */
    public static JSONObject processFrame(byte[] data, Rect sizePreview, RectF rectGrid) {

        int wIn = sizePreview.width();
        int hIn = sizePreview.height();
        float thumbScale = 1.0f;

        byte[] myData = data;
        int wOut = sizePreview.width();
        int hOut = sizePreview.height();

        try {

            // A 1280×720 preview is reduced to 640×360 with thumbScale 2, and the found corners
            // are multiplied back by 2.
            if (wIn > VCORNER_LOCATOR_THUMB_WIDTH) {
                wOut = VCORNER_LOCATOR_THUMB_WIDTH;
                hOut = (int) (wOut / (float) wIn * hIn);
                // use x scale for x and y
                thumbScale = sizePreview.width() / (float) wOut;

                myData = new byte[wOut * hOut];

                yuv2yScaled(data, myData, wIn, hIn, wOut, hOut);
            }

            // The grid is in fractions of the frame. Top and bottom are pushed out by 20 pixels
            // when there is room, while left and right get no margin.
            int nLeft = (int) (wOut * rectGrid.left);
            int nRight = (int) (wOut * rectGrid.right);
            if (nRight >= wOut) nRight = wOut - 1;
            int nTop = (int) (hOut * rectGrid.top);
            if (nTop > 20) nTop -= 20;
            int nBottom = (int) (hOut * rectGrid.bottom);
            if (nBottom >= hOut) nBottom = hOut - 1;
            if (nBottom < (hOut - 20)) nBottom = nBottom + 20;

            int[] corners = new int[8];
            float[] measures = new float[2];

            getCornersLuma(myData, wOut, hOut, nLeft, nTop, nRight - nLeft + 1, nBottom - nTop + 1, measures, corners);

            if (thumbScale !=1.0f) {
                // Int compound assignment truncates the scaled coordinates back to whole preview
                // pixels.
                for (int i=0; i<8; i++) corners[i] *= thumbScale;
            }

            JSONObject results = new JSONObject();

            // Points are passed in TL, TR, BL, BR order, taking indices 6–7 before 4–5 of the
            // corner array.
            VIPQuadrilateral quadPoints = new VIPQuadrilateral(new Point(corners[0], corners[1]),
                    new Point(corners[2], corners[3]),
                    new Point(corners[6], corners[7]),
                    new Point(corners[4], corners[5]));


            results.put(VIP_FRAME_DICTIONARY_QUAD_POINTS_KEY, quadPoints);

            // measures[0] is stored under the luma key and measures[1] under the focus key.
            results.put(VIP_FRAME_DICTIONARY_LUMA_KEY, measures[0]);
            results.put(VIP_FRAME_DICTIONARY_FOCUS_KEY, measures[1]);

            return results;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RearEndorsementTest.IURearEndorsement restrictiveEndorsementTest(Bitmap bitmap, ArrayList<String> valuesExpected, short threshold, String apiUrl, String apiKey) {
        // Passes every argument unchanged to RearEndorsementTest and returns its result.
        return RearEndorsementTest.testRearEndorsement(bitmap, valuesExpected, threshold, apiUrl, apiKey);
    }



}
