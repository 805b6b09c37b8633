package com.alvetec.viplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Front and back photos through processPhoto. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private static final RectF VIEWPORT = new RectF(0.1f, 0.1f, 0.9f, 0.9f);
    /** The front's output: the 6 in cheque at 200 dpi. */
    private static final Rect REFERENCE = new Rect(0, 0, 1200, 550);

    private static JSONObject process(Cheques cheque, Rect reference) {
        return new VIPLibrary().processPhoto(cheque.photo(), reference, VIEWPORT, 0.5f);
    }

    private static String errors(Cheques cheque, Rect reference) throws Exception {
        return process(cheque, reference).getJSONArray("errors").toString();
    }

    /** The share of dark pixels in the given fractions of the image. */
    private static double ink(Bitmap image, float left, float top, float right, float bottom) {
        int x0 = (int) (left * image.getWidth()), x1 = (int) (right * image.getWidth());
        int y0 = (int) (top * image.getHeight()), y1 = (int) (bottom * image.getHeight());
        int dark = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int pixel = image.getPixel(x, y);
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 100) dark++;
            }
        }
        return dark / (double) ((x1 - x0) * (y1 - y0));
    }

    private static void assertGoodFront(JSONObject result) throws Exception {
        assertEquals("[]", result.getJSONArray("errors").toString());
        byte[] png = (byte[]) result.get("imageBWData"), jpeg = (byte[]) result.get("imageColorData");
        assertEquals(0x89, png[0] & 0xFF);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        Bitmap bw = (Bitmap) result.get("imageBW"), color = (Bitmap) result.get("imageColor");
        assertEquals(bw.getWidth(), color.getWidth());
        assertEquals(bw.getHeight(), color.getHeight());
        // the 6 in cheque measured by its MICR row comes out at 200 dpi
        assertEquals(1200, bw.getWidth(), 36);
        assertEquals(550, bw.getHeight(), 17);
    }

    @Test
    public void goodFrontIsCroppedAndScaledTo200Dpi() throws Exception {
        assertGoodFront(process(new Cheques(), null));
    }

    @Test
    public void rgb565FrontTakesThe565Transform() throws Exception {
        Cheques cheque = new Cheques();
        cheque.config = Bitmap.Config.RGB_565;
        JSONObject result = process(cheque, null);
        assertGoodFront(result);
        assertEquals(Bitmap.Config.RGB_565, ((Bitmap) result.get("imageColor")).getConfig());
    }

    @Test
    public void upsideDownFrontIsTurned() throws Exception {
        Cheques cheque = new Cheques();
        cheque.upsideDown = true;
        JSONObject result = process(cheque, null);
        assertGoodFront(result);
        for (String key : new String[] {"imageBW", "imageColor"}) {
            Bitmap image = (Bitmap) result.get(key);
            // the MICR row stands at the bottom left, and nothing stands where it would be turned
            assertTrue(key, ink(image, 0.1f, 0.84f, 0.55f, 0.9f) > 0.1);
            assertEquals(key, 0, ink(image, 0.45f, 0.1f, 0.9f, 0.16f), 0.001);
        }
    }

    @Test
    public void frontFaultsAreFlagged() throws Exception {
        Cheques noMicr = new Cheques(), noCheque = new Cheques(), blurred = new Cheques();
        noMicr.micr = false;
        noCheque.cheque = false;
        blurred.blurred = true;
        assertEquals("[\"MICRLocate\"]", errors(noMicr, null));
        assertEquals("[\"CropError\"]", errors(noCheque, null));
        assertTrue(errors(blurred, null).contains("OutOfFocus"));
    }

    @Test
    public void endorsedBackIsScaledToTheFront() throws Exception {
        Cheques back = new Cheques();
        back.front = false;
        back.micr = false;
        JSONObject result = process(back, REFERENCE);
        assertEquals("[]", result.getJSONArray("errors").toString());
        assertEquals(REFERENCE.width(), ((Bitmap) result.get("imageBW")).getWidth());
    }

    @Test
    public void upsideDownBackIsTurned() throws Exception {
        Cheques back = new Cheques();
        back.front = false;
        back.micr = false;
        back.upsideDown = true;
        JSONObject result = process(back, REFERENCE);
        assertEquals("[]", result.getJSONArray("errors").toString());
        for (String key : new String[] {"imageBW", "imageColor"}) {
            Bitmap image = (Bitmap) result.get(key);
            assertTrue(key, ink(image, 0.75f, 0.1f, 0.96f, 0.9f) > 0.01);
            assertEquals(key, 0, ink(image, 0.04f, 0.1f, 0.25f, 0.9f), 0.001);
        }
    }

    @Test
    public void backFaultsAreFlagged() throws Exception {
        Cheques blank = new Cheques(), micr = new Cheques(), tall = new Cheques();
        for (Cheques back : new Cheques[] {blank, micr, tall}) back.front = false;
        blank.micr = false;
        blank.endorsed = false;
        tall.micr = false;
        tall.tall = true;
        assertTrue(errors(blank, REFERENCE).contains("RearEndorsement"));
        assertTrue(errors(micr, REFERENCE).contains("MICRLocate"));
        assertEquals("[\"OutOfScale\"]", errors(tall, REFERENCE));
    }
}
