/*
 * Scores whether the back of a check carries an expected endorsement. testRearEndorsement crops
 * the right-most quarter of the image, rotates it and posts it as a base64 JPEG to a
 * text-detection web service. It parses the JSON reply with readJsonError and with readJsonString,
 * which calls readTextAnnotation for each element. stripAnnotations removes pre-printed
 * back-of-check phrases, the remaining words are drawn onto the rotated image, and each expected
 * endorsement is scored 0 to 100 by edit distance through the native levenshteinDistance. Results
 * are kept in static fields that every call resets, so they reflect only the latest call and are
 * shared by concurrent calls.
 */
package com.alvetec.viplibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members and nested types; all work happens inside testRearEndorsement and its
 * private helpers.
 */
public class RearEndorsementTest {
    /** Rear endorsement test as VIP Enum  */
    public enum IURearEndorsement
    {
        /**
         * NOT_TESTED is returned only when required inputs are missing; FAILED covers both a low
         * score and any service or parsing failure.
         */
        VIP_ENDORSEMENT_TEST_NOT_TESTED(0),
        VIP_ENDORSEMENT_TEST_FAILED(1),
        VIP_ENDORSEMENT_TEST_PASSED(2);
        /**
         * Integer code for each outcome, exposed through getValue.
         */
        private final int value;

        IURearEndorsement(int newValue)
        {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    // cluster together annotations (pieces of endorsement) within this many list positions
    private static final int VIP_ENDORSEMENT_ANNOTATION_CONTIGUITY_GAP = 3;

    // sanity: get rid of any annotations <= this many pixels height
    private static final int VIP_ENDORSEMENT_ANNOTATION_SIZE_THRESHOLD = 14;

    /**
     * Copy of the rotated crop with annotation boxes and the score drawn on it. It is set only
     * when the whole scoring path completes; otherwise it stays null from the reset at the start
     * of testRearEndorsement.
     */
    protected static Bitmap annotatedBitmap;

    /**
     * Best score (0 to 100) of the last call. It stays 0 when the call returns early or fails,
     * because it is written only after the try block completes.
     */
    protected static short endorsementScore;

    /**
     * Implemented in native code. Its result is used as the edit distance between two uppercase
     * strings, both for scoring tokens and for the one-edit tolerance in stripAnnotations.
     */
    private static native int levenshteinDistance(String lhs, String rhs);

    /**
     * Returns the image from the most recent call, or null if that call did not finish scoring.
     */
    public static Bitmap getAnnotatedBitmap()
    {
        return annotatedBitmap;
    }

    /**
     * Returns PASSED when the best score over valuesExpected reaches threshold. Only the
     * intermediate crop is recycled, not the caller's bitmap. The HTTP round trip runs on the
     * calling thread, so the call blocks until the reply arrives.
     */
    public static IURearEndorsement testRearEndorsement(Bitmap bitmap,
                                                        ArrayList<String> valuesExpected,
                                                        short threshold,
                                                        String sEndorsementURL,
                                                        String sEndorsementAPIKey)
    {
        // Reset before any return, so a previous call's results are never reported for this one.
        annotatedBitmap = null;
        endorsementScore = 0;

        // valuesExpected must not be null; a null list throws here, outside the try, instead of
        // producing NOT_TESTED.
        if ( (valuesExpected.size() == 0) ||
             (sEndorsementAPIKey == null) || (sEndorsementAPIKey.length() == 0) ||
             (sEndorsementURL == null) || (sEndorsementURL.length() == 0) )
        {
            return IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED;
        }

        // Declared outside the try so the final threshold comparison can read it after the block.
        int score = 0;
        try {
            //
            // Right-most 25% of Image
            //
            int right25 = (int)(bitmap.getWidth() *.25);
            // The crop is the right-most quarter at full height, and its width is truncated. For
            // example, a 1001-pixel-wide image gives right25 = 250 and a crop starting at x = 751.
            // A width below 4 gives 0, createBitmap then throws, and the catch returns FAILED.
            Bitmap bitmapRight25 = Bitmap.createBitmap(bitmap,
                                                       bitmap.getWidth() - right25,
                                                       0,
                                                       right25,
                                                       bitmap.getHeight());
            //
            // Rotate 90 CCW
            //
            Matrix matrix = new Matrix();
            // -90 degrees rotates counterclockwise, so text running along the check's right edge
            // reads horizontally. A 1200 x 900 input gives a 300 x 900 crop and a 900 x 300
            // rotated image.
            matrix.postRotate(-90);
            Bitmap bitmapRotated = Bitmap.createBitmap(bitmapRight25,
                                                       0,
                                                       0,
                                                       bitmapRight25.getWidth(),
                                                       bitmapRight25.getHeight(),
                                                       matrix,
                                                       true);
            // The crop is released once the rotated copy exists; the rotated bitmap is kept
            // because it is drawn on later.
            bitmapRight25.recycle();

            ByteArrayOutputStream  baos = new ByteArrayOutputStream();
            // JPEG at quality 90, base64-encoded without line breaks so it can sit inside a single
            // JSON string value.
            bitmapRotated.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            String base64Photo = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            baos.close();
            if (VIPLibrary.DEBUG)
                Log.d("VIPLibrary", String.format("rotated/cropped %d x %d, base64 size %d",
                                                  bitmapRotated.getWidth(),
                                                  bitmapRotated.getHeight(),
                                                  base64Photo.length()) );

            // The API key travels as the key query parameter; neither value is URL-encoded here.
            URL url = new URL(String.format("%s?key=%s", sEndorsementURL, sEndorsementAPIKey));
            URLConnection urlConn = url.openConnection();
            // POST is set only for HTTP connections; other URL schemes keep their default method.
            if (urlConn instanceof HttpURLConnection)
            {
                HttpURLConnection httpConn = (HttpURLConnection) urlConn;
                httpConn.setRequestMethod("POST");
            }
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setDefaultUseCaches(false);
            urlConn.setAllowUserInteraction(false);
            // Only the connect phase is limited, to 10 seconds.
            urlConn.setConnectTimeout(10000);
            urlConn.setRequestProperty("Accept", "*/*");
            urlConn.setRequestProperty("Content-Type", "application/json");
            urlConn.setRequestProperty("Cache-Control", "no-cache");

            //
            // Send JSON request
            //
            DataOutputStream dataOutputStream = new DataOutputStream(urlConn.getOutputStream());
            // Asks for DOCUMENT_TEXT_DETECTION with an English language hint. Base64 output
            // contains only letters, digits, '+', '/' and '=', so inserting it with %s cannot
            // break the JSON quoting.
            final String strJSONRequest = String.format("{\n" +
                    "\"requests\": [\n" +
                    "{\n" +
                    "  \"image\": {\n" +
                    "      \"content\": \"%s\"\n" +
                    "  },\n" +
                    "  \"imageContext\": {\n" +
                    "      \"languageHints\": [\"en\"]\n" +
                    "  },\n" +
                    "  \"features\": [\n" +
                    "      {\n" +
                    "          \"type\": \"DOCUMENT_TEXT_DETECTION\"\n" +
                    "      }\n" +
                    "  ]\n" +
                    "}\n" +
                    "]\n" +
                    "}\n", base64Photo);
            if (VIPLibrary.DEBUG)
                Log.d("VIPLibrary", String.format(Locale.US, "body length %d = %s",
                                                  strJSONRequest.length(), strJSONRequest));
            // writeBytes keeps only the low byte of each char, which is enough because the whole
            // body is ASCII.
            dataOutputStream.writeBytes(strJSONRequest);
            dataOutputStream.flush();
            // Closing the output completes the request body before getInputStream reads the reply.
            // For HTTP, an error status makes getInputStream throw, and the catch then returns
            // FAILED.
            dataOutputStream.close();

            //
            // Read response
            //
            InputStreamReader inputStreamReader =
                    new InputStreamReader(urlConn.getInputStream());
            BufferedReader bufferedResponseReader =
                    new BufferedReader(inputStreamReader);

            StringBuilder response = new StringBuilder();
            String strLine = null;
            // readLine drops line breaks, so the reply is joined into one line; JsonReader does
            // not need them.
            while (null != (strLine = bufferedResponseReader.readLine()))
            {
                response.append(strLine);
            }

            if (VIPLibrary.DEBUG)
                Log.d("VIPLibrary", String.format("response %s", response.toString()));

            //
            // Parse JSON
            //
            String jsonResponse = response.toString();
            response = null;

            // An empty body counts as a failure, not as "no text found".
            if (jsonResponse.length() == 0)
                return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED;

            //
            // Check for error results
            //
            String jsonError = readJsonError(jsonResponse);
            // readJsonError returns a message only when the reply's first member is error.
            if (jsonError != null)
            {
                Log.w("VIPLibrary", String.format("Google Vision API error: %s", jsonError));
                return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED;
            }

            //
            // Read text annotations
            //
            List<TextAnnotation> annotations = readJsonString(jsonResponse);

            //
            // Strip common sections of the back of a check which are not endorsement-worthy
            //
            if (annotations.size() > 1)
            {
                // With DOCUMENT_TEXT_DETECTION, the first textAnnotation holds the whole detected
                // text and the rest are single words, so dropping it leaves only words to match. A
                // list of one entry is left intact, so that lone entry is still scored.
                annotations.remove(0);

                // Longer phrases come before shorter ones that share their words, such as ENDORSE
                // CHECK HERE before ENDORSE HERE, and CHECK HERE AFTER and MOBILE OR REMOTE
                // DEPOSIT last. Each call removes at most one run of annotations.
                stripAnnotations(annotations, "CHECK HERE AFTER MOBILE OR REMOTE DEPOSIT");
                stripAnnotations(annotations, "CHECK HERE IF MOBILE DEPOSIT");
                stripAnnotations(annotations, "RESERVED FOR FINANCIAL INSTITUTION USE");
                stripAnnotations(annotations, "DO NOT WRITE SIGN STAMP BELOW THIS LINE");
                stripAnnotations(annotations, "DO NOT WRITE STAMP OR SIGN BELOW THIS LINE");
                stripAnnotations(annotations, "WARNING THE BACK OF THIS CHECK CONTAINS A SIMULATED WATERMARK");
                stripAnnotations(annotations, "HOLD AT 45 ANGLE TO VIEW");
                stripAnnotations(annotations, "WILL DISAPPEAR AND REAPPEAR WHEN RUBBED OR EXPOSED TO HEAT");
                stripAnnotations(annotations, "DEPOSITORY BANK ENDORSEMENT");
                stripAnnotations(annotations, "ENDORSE CHECK HERE");
                stripAnnotations(annotations, "ENDORSE HERE");
                stripAnnotations(annotations, "DO NOT WRITE SIGN STAMP BELOW THIS TYPE");
                stripAnnotations(annotations, "KNOW YOUR ENDORSER REQUIRE IDENTIFICATION");
                stripAnnotations(annotations, "FOR FINANCIAL INSTITUTION USE ONLY");
                stripAnnotations(annotations, "WRITE STAMP OR SIGN BELOW THIS LINE");
                stripAnnotations(annotations, "PLEASE ENDORSE ABOVE THIS LINE");
                stripAnnotations(annotations, "CHECK HERE FOR MOBILE OR REMOTE DEPOSIT ONLY");
                stripAnnotations(annotations, "CHECK BOX FOR MOBILE/REMOTE DEPOSIT");
                stripAnnotations(annotations, "WRITE NAME OF FINANCIAL INSTITUTION ON LINE ABOVE");
                stripAnnotations(annotations, "NAME OF FINANCIAL INSTITUTION");
                stripAnnotations(annotations, "DO NOT ACCEPT IF SECURITY MARK IS ABSENT");
                stripAnnotations(annotations, "CHECK HERE AFTER");
                stripAnnotations(annotations, "MOBILE OR REMOTE DEPOSIT");
            }

            //
            // Render annotations on rotated bitmap
            //
            Typeface tfHelvetica = Typeface.create("Helvetica", Typeface.NORMAL);
            // Drawing goes straight onto bitmapRotated, which is later copied to annotatedBitmap.
            // The vertices came from this same rotated image, so they line up with the canvas
            // without any transform.
            Canvas canvas = new Canvas(bitmapRotated);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmapRotated, new Matrix(), null);

            Path path = new Path();
            for (TextAnnotation va : annotations)
            {
                // Color and stroke style are set again on every pass, because the label drawing
                // below leaves the paint in fill mode with another color.
                paint.setColor(0xFF00FF00);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                // Every kept annotation has at least two vertices, since readTextAnnotation
                // requires a y-span above 14, so get(0) always exists.
                Point pStart = va.vertices.get(0);
                path.reset();
                path.moveTo(pStart.x, pStart.y);
                for (int vi = 1; vi < va.vertices.size(); vi++) {
                    Point pi = va.vertices.get(vi);
                    path.lineTo(pi.x, pi.y);
                }
                // Closing the path adds the edge back to the first vertex, so the polygon outline
                // is complete.
                path.close();
                canvas.drawPath(path, paint);

                RectF boundsRect = new RectF();
                // The bounds place the label at the box's bottom-left: a 10-pixel-high yellow
                // strip as wide as the text, with the text drawn in black on its bottom edge.
                path.computeBounds(boundsRect, true);
                paint.setAlpha(0xff - 0x1f);
                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(tfHelvetica);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(10.0f);
                paint.setAntiAlias(true);

                float w = paint.measureText(va.text);
                paint.setColor(0xFFFFFF00);
                canvas.drawRect(boundsRect.left, boundsRect.bottom - 10, boundsRect.left + w, boundsRect.bottom, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(va.text, boundsRect.left, boundsRect.bottom, paint);
            }

            //
            // Compute endorsement score...
            //
            // Each token of an expected endorsement is penalized by its smallest edit
            // distance to any annotation (its own length if nothing is closer); the
            // penalties are weighted by token length, so 100 is a perfect match.

            int scoreMax = 0;

            // Scores every expected endorsement and keeps the best, stopping early on a perfect
            // 100.
            for (String sEndorsement : valuesExpected)
            {
                String sEndorseUpper = sEndorsement.toUpperCase();
                // Splitting on a single space means two adjacent spaces give an empty token, which
                // has weight 0 and adds nothing to the score.
                String[] asToken = sEndorseUpper.split(" ");

                ArrayList<EndorsementToken> alETokens = new ArrayList<>();

                // Each token starts with its full length as its penalty; see EndorsementToken.
                for (String sToken : asToken)
                    alETokens.add(new EndorsementToken(sToken));

                //
                // Look for an exact match of a token
                //
                for (EndorsementToken et : alETokens)
                {
                    for (TextAnnotation va : annotations)
                    {
                        String sUpper = va.text.toUpperCase();
                        if (et.text.equals(sUpper))
                        {
                            et.score = 0;
                            break;
                        }
                    }
                    // Only the first token with an exact match is settled here; every later token
                    // goes to the distance pass below.
                    if (et.score == 0) // stop at the first exact match
                        break;
                }

                // now find best match (least edit distance) for the remaining tokens
                for (EndorsementToken et : alETokens)
                {
                    if (et.score == 0)
                        continue;
                    // A token's penalty only ever decreases from its length, so it never exceeds
                    // that length, and score1 stays within 0 to 100.
                    int scoreMin = et.text.length(); // this is the penalty for not matching
                    for (TextAnnotation va : annotations)
                    {
                        String sUpper = va.text.toUpperCase();
                        int ld = levenshteinDistance(et.text, sUpper);
                        if (ld < scoreMin)
                            et.score = scoreMin = ld;
                    }
                }
                // compute score (100 if every token matched exactly)
                int score1 = 0;
                int weight = 0;
                for (EndorsementToken et : alETokens)
                {
                    score1 += et.score;
                    weight += et.text.length(); // weight the length of the word
                }
                // Example: for JOHN SMITH with annotations JOHN and SMLTH, the penalties are 0 and
                // 1 and the weight is 9, so 100 - 100*1/9 = 88.9, truncated to 88. When all tokens
                // are empty, the weight and the penalty sum are both 0, and score1 stays 0.
                if (weight > 0)  // protect against math exception if string is junk
                    score1 = (int) (100.f - 100.f * ((float) score1 / weight));

                if (VIPLibrary.DEBUG)
                    Log.d("VIPLibrary", String.format("SCORE %s --> %d", sEndorsement, score1));
                if (score1 > scoreMax)
                    scoreMax = score1;

                if (score1 == 100) // perfect match
                    break;
            }

            // The best score over all expected values; 0 when none comes close.
            score = scoreMax;

            //
            // Annotate endorsement score of rear endorsement
            //
            String sScore = String.format(Locale.US, "SCORE: %d", score);
            paint.setAlpha(0xff - 0x1f);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(tfHelvetica);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(10.0f);
            paint.setAntiAlias(true);

            float w = paint.measureText(sScore);
            // Green when the score passes and yellow otherwise, matching the PASSED/FAILED
            // decision returned below.
            paint.setColor((score >= threshold) ? 0xFF00FF00 : 0xFFFFFF00);
            canvas.drawRect(0,
                            canvas.getHeight(),
                            w,
                            canvas.getHeight() - 10,
                            paint);
            paint.setColor(Color.BLACK);
            // The score label goes at the bottom-left corner with its baseline on the bottom edge.
            // Copying bitmapRotated into annotatedBitmap is the last step, so that field is set
            // only when every step before it succeeded.
            canvas.drawText(sScore, 0, canvas.getHeight(), paint);

            //
            // Return results
            //
            annotatedBitmap = Bitmap.createBitmap(bitmapRotated);
        }
        catch (Exception ex)
        {
            // Any exception ends here as FAILED, including a null bitmap, a malformed URL, I/O
            // errors or an HTTP error status. endorsementScore is left at 0 and annotatedBitmap
            // stays null.
            Log.w("VIPLibrary", "Google Vision API failure");
            ex.printStackTrace();
            return IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED;
        }
        // Reached only when the try block completes; the early FAILED returns inside it skip this
        // and leave the score at 0.
        endorsementScore = (short) score;
        // A score equal to threshold passes. Since scores range from 0 to 100, a threshold of 0
        // passes any completed scoring, and a threshold above 100 never passes.
        return (score >= threshold) ? IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED
                                    : IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED;
    }

    /**
     * One detected text element: its printable text and its polygon vertices, in the coordinates
     * of the uploaded rotated image.
     */
    public static class TextAnnotation
    {
        public String text = null;
        /**
         * readTextAnnotation leaves out vertices with an x or y of 0, so this list may have fewer
         * points than the reply listed.
         */
        public ArrayList<Point> vertices = new ArrayList<>();

        TextAnnotation()
        {
        }

        /**
         * Builds a multi-line string of the text and each vertex, for logging.
         */
        protected String dump()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("TextAnnotation: text: \"%s\"\n", text));
            for (int i = 0; i < vertices.size(); i++)
                sb.append(String.format(Locale.US, "-->vertex: %d, %d\n",
                                        vertices.get(i).x, vertices.get(i).y));
            return sb.toString();
        }
    }

    /**
     * score holds the token's current penalty: its length until a closer annotation lowers it, and
     * 0 for an exact match.
     */
    private static class EndorsementToken
    {
        String text;
        int score;
        EndorsementToken(String t)
        {
            text = t;
            score = text.length();
        }
    }

    /**
     Strip out the first run of text annotations which matches the expected back of check verbiage.
     @param va original annotation list
     @param sBackOfCheck back of check verbiage to strip
    */
    private static void stripAnnotations(List<TextAnnotation> va, String sBackOfCheck)
    {
        // Each annotation within one edit of the phrase's first word is tried in turn as a start.
        // A run is removed when at least all but one of the words were found and no two
        // consecutive hits are more than 3 positions apart. Only the first such run is removed.
        ArrayList<Integer> alIndexes = new ArrayList<>();

        // A phrase made only of spaces splits into an empty array, which this check turns into a
        // no-op.
        String[] asVerbage = sBackOfCheck.split(" ");
        if (asVerbage.length <= 0)
            return;

        //
        // Find all beginning indexes
        //
        String sVerbiage = asVerbage[0];
        for (int vi = 0; vi < va.size(); vi++)
        {
            String sStrip = va.get(vi).text.toUpperCase();
            // The cheap length check comes first, so the native distance runs only on words that
            // could be within one edit. ENDORSE (7 letters) against ENDORSED (8) is compared,
            // while against END (3) it is skipped.
            int ld = Math.abs(sVerbiage.length() - sStrip.length());
            if (ld <= 1)
                if (sVerbiage.equals(sStrip) ||
                    levenshteinDistance(sVerbiage, sStrip) <= 1)
                    alIndexes.add(vi);
        }

        // Try to find remainder from this particular beginning index
        for (int ii = 0; ii < alIndexes.size(); ii++)
        {
            int iStart = alIndexes.get(ii);

            ArrayList<Integer> alStrippable = new ArrayList<>();
            alStrippable.add(iStart);
            int iFrom = iStart;
            // Example: for ENDORSE CHECK HERE starting at index 5, CHECK is sought in 6..8. If it
            // is found at 7, HERE is sought in 8..11, since 5 + 2*3 = 11.
            for (int ai = 1; ai < asVerbage.length; ai++)
            {
                sVerbiage = asVerbage[ai];
                // search after the last hit, within the contiguity window of the beginning index
                for (int vi = iFrom + 1;
                     vi < va.size() && vi <= iStart + ai * VIP_ENDORSEMENT_ANNOTATION_CONTIGUITY_GAP;
                     vi++)
                {
                    String sStrip = va.get(vi).text.toUpperCase();
                    int ld = Math.abs(sVerbiage.length() - sStrip.length());
                    if (ld <= 1) {
                        if (sVerbiage.equals(sStrip) ||
                            levenshteinDistance(sVerbiage, sStrip) <= 1) {
                                // Advancing iFrom keeps hits in order, so each later word must
                                // come after the previous hit.
                                iFrom = vi;
                                alStrippable.add(vi);
                                break;
                        }
                    }
                }
            }

            if (alStrippable.size() > 0)
            {
                // One missing word is tolerated, so a three-word phrase is removed with two hits.
                // A one- or two-word phrase such as ENDORSE HERE is removed on its first word
                // alone.
                if (alStrippable.size() >= asVerbage.length - 1)
                {
                    // now check contiguity of string....
                    int i = alStrippable.get(0);
                    int vj;
                    // i trails one hit behind vj. The loop ends with vj equal to the hit count
                    // only when every gap is at most 3.
                    for (vj = 1; vj < alStrippable.size(); i = alStrippable.get(vj++))
                    {
                        if (alStrippable.get(vj) - i > VIP_ENDORSEMENT_ANNOTATION_CONTIGUITY_GAP)
                        {
                            break;
                        }
                    }
                    if (vj >= alStrippable.size())
                    {
                        // Remove hits from the back so the remaining indexes stay valid
                        for (i = alStrippable.size() - 1; i >= 0; i--)
                        {
                            int index = alStrippable.get(i);
                            // index is an int, so List.remove(int) removes by position, not by the
                            // Integer's value.
                            va.remove(index);
                        }
                        // Later start candidates are tried only when the current one does not
                        // qualify.
                        return;
                    }
                }
            }
        }
    }

    /**
     Read string expected to be JSON response to Google Vision API request looking for 'error/message'
     @param encoded JSON response string
     @return error string which should be null if there is none
    */
    private static String readJsonError(String encoded) throws IOException
    {
        // Only the first member of the top-level object is examined. When that member is error,
        // its message is kept and the error's other fields are skipped.
        String sMessage = null;
        JsonReader jsonReader = new JsonReader(new StringReader(encoded));
        try
        {
            jsonReader.beginObject();
            String name = jsonReader.nextName();
            if (name.equals("error"))
            {
                jsonReader.beginObject();
                while (jsonReader.hasNext())
                {
                    name = jsonReader.nextName();
                    if (name.equals("message"))
                        sMessage = jsonReader.nextString();
                    else
                        jsonReader.skipValue();
                }
                jsonReader.endObject();
            }
            else
                jsonReader.skipValue();
            // If the top-level object has more members after the first, endObject throws. The
            // catch only logs it, so a message already read is still returned.
            jsonReader.endObject();
        }
        catch (Exception ex)
        {
            Log.d("VIPLibrary", String.format("readJsonError %s", ex.getMessage()));
            ex.printStackTrace();
        }
        finally
        {
            // The reader is closed on every path, including after a parse exception.
            jsonReader.close();
        }
        return sMessage;
    }

    /**
     Read string expected to be JSON response to Google Vision API request.
     @param encoded JSON response string
     @return a list of TextAnnotation objects; partial if there are errors processing
     response
     */
    private static List<TextAnnotation> readJsonString(String encoded) throws IOException {
        // Returned even on failure, holding whatever was parsed before the exception.
        List<TextAnnotation> annotations = new ArrayList<TextAnnotation>();
        JsonReader jsonReader = new JsonReader(new StringReader(encoded));
        try
        {
            jsonReader.beginObject();
            String name = jsonReader.nextName();
            // When the first member is not responses, its value is never consumed, so endObject
            // throws and an empty list is returned.
            if (name.equals("responses")) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        name = jsonReader.nextName();
                        if (name.equals("textAnnotations")) {
                            jsonReader.beginArray();
                            while (jsonReader.hasNext()) {
                                jsonReader.beginObject();
                                // Rejected elements come back as null and are not added, but their
                                // object is still closed here so the array walk stays aligned.
                                TextAnnotation va = readTextAnnotation(jsonReader);
                                if (va != null)
                                    annotations.add(va);
                                jsonReader.endObject();
                            }
                            jsonReader.endArray();
                        } else
                            jsonReader.skipValue();
                    }
                    jsonReader.endObject();
                }
                jsonReader.endArray();
            }
            jsonReader.endObject();
        }
        catch (Exception ex)
        {
            Log.d("VIPLibrary", String.format("readJsonString %s", ex.getMessage()));
            ex.printStackTrace();
        }
        finally
        {
            jsonReader.close();
        }
        return annotations;
    }

    /**
     Read one text annotation element of the JSON response to Google Vision API request.

     Non-printable characters are removed from the text; the annotation is kept only if it
     has text and is taller than VIP_ENDORSEMENT_ANNOTATION_SIZE_THRESHOLD pixels.

     @param reader JsonReader positioned inside the annotation object
     @return the TextAnnotation if kept, otherwise null
     */
    private static TextAnnotation readTextAnnotation(JsonReader reader) throws IOException
    {
        TextAnnotation va = new TextAnnotation();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            // locale is consumed and ignored; any member not named here is skipped, so extra
            // fields do not disturb parsing.
            if (name.equals("locale")) {
                reader.nextString();
            } else if (name.equals("description")) {
                va.text = reader.nextString();    // "good" value will have the text then
            } else if (name.equals("boundingPoly")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name1 = reader.nextName();
                    if (name1.equals("vertices")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Point pi = new Point();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name2 = reader.nextName();
                                if (name2.equals("x")) {
                                    pi.x = reader.nextInt();
                                } else if (name2.equals("y")) {
                                    pi.y = reader.nextInt();
                                } else
                                    reader.skipValue();
                            }
                            // A coordinate missing from the JSON stays at the Point's default of
                            // 0. Such vertices, and any lying exactly on x = 0 or y = 0, are
                            // dropped.
                            if (pi.x != 0 && pi.y != 0)
                                va.vertices.add(pi);
                            reader.endObject();
                        }
                        reader.endArray();
                    } else
                        reader.skipValue();
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }

        // Remove non-printable characters (e.g. line breaks)
        if (va.text != null)
        {
            // Without the Unicode flag, \p{Print} matches only printable ASCII, so accented
            // letters are removed as well as line breaks; for example, JOSÉ becomes JOS.
            va.text = va.text.replaceAll("[^\\p{Print}]","");

            //
            // Sanity: make sure the text is tall enough
            //
            int yMin = Integer.MAX_VALUE;
            int yMax = Integer.MIN_VALUE;
            for (Point pi : va.vertices)
            {
                if (pi.y < yMin)
                    yMin = pi.y;
                if (pi.y > yMax)
                    yMax = pi.y;
            }

            // Example: vertices at y 10 and 30 give a span of 20, so the annotation is kept; y 10
            // and 22 give 12, so it is dropped. With no vertices, yMin and yMax keep their
            // extremes and the subtraction wraps to 1, so it is dropped.
            if (yMax - yMin > VIP_ENDORSEMENT_ANNOTATION_SIZE_THRESHOLD)
                return va;
        }
        // Also returned when the element had no description.
        return null;
    }
}
