package com.alvetec.viplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The live frame, and the corner angles. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /** An NV21 frame: a bright quadrilateral (corners TL, TR, BR, BL as x, y) on a darker ground. */
    private static byte[] nv21(int width, int height, int[] quad, int ground, int bright) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inside = quad != null;
                for (int i = 0; inside && i < 4; i++) {
                    int ax = quad[2 * i], ay = quad[2 * i + 1], bx = quad[(2 * i + 2) % 8], by = quad[(2 * i + 3) % 8];
                    inside = (long) (bx - ax) * (y - ay) - (long) (by - ay) * (x - ax) >= 0;
                }
                frame[y * width + x] = (byte) (inside ? bright : ground);
            }
        }
        return frame;
    }

    private static JSONObject processFrame(int width, int height, int[] quad, int ground, int bright) {
        return VIPLibrary.processFrame(nv21(width, height, quad, ground, bright), new Rect(0, 0, width, height),
                new RectF(0.1f, 0.1f, 0.9f, 0.9f));
    }

    private static void assertCorners(int[] quad, VIPQuadrilateral found, int tolerance) {
        Point[] points = {found.topLeft, found.topRight, found.bottomRight, found.bottomLeft};
        for (int i = 0; i < 4; i++) {
            assertEquals("x of corner " + i, quad[2 * i], points[i].x, tolerance);
            assertEquals("y of corner " + i, quad[2 * i + 1], points[i].y, tolerance);
        }
    }

    @Test
    public void processFrameFindsTheTurnedChequeInAWideFrame() throws Exception {
        int[] quad = {262, 186, 1058, 242, 1030, 602, 234, 546};
        JSONObject result = processFrame(1280, 720, quad, 60, 200);

        // the frame is scaled to 640 wide, so the corners are good to a few pixels times 2
        assertCorners(quad, (VIPQuadrilateral) result.get("quadPoints"), 6);
        double luma = result.getDouble("luma");
        assertTrue("luma " + luma, luma > 80 && luma < 160);
        assertTrue("focus " + result.getDouble("focus"), result.getDouble("focus") >= 64);
    }

    @Test
    public void processFrameTakesANarrowFrameAsItIs() throws Exception {
        int[] quad = {131, 93, 529, 121, 515, 301, 117, 273};
        JSONObject result = processFrame(640, 360, quad, 60, 200);
        assertCorners(quad, (VIPQuadrilateral) result.get("quadPoints"), 1);
    }

    @Test
    public void processFrameGivesZeroCornersOnAFlatFrame() throws Exception {
        JSONObject result = processFrame(1280, 720, null, 128, 128);
        assertCorners(new int[8], (VIPQuadrilateral) result.get("quadPoints"), 0);
        assertEquals(128, result.getDouble("luma"), 0.01);
        assertEquals(0, result.getDouble("focus"), 0.01);
    }

    @Test
    public void getAngleMeasuresTheCornerInDegrees() {
        Point anchor = new Point(0, 0);
        assertEquals(90, VIPQuadrilateral.getAngle(anchor, new Point(10, 0), new Point(0, 10)), 1e-9);
        assertEquals(45, VIPQuadrilateral.getAngle(anchor, new Point(10, 0), new Point(7, 7)), 1e-9);
        assertEquals(180, VIPQuadrilateral.getAngle(anchor, new Point(10, 0), new Point(-3, 0)), 1e-9);
    }
}
