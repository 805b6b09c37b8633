package com.alvetec.viplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** The rules of libVIPLibrary that the jobs rest on, called as VIPLibrary calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {

    private static Object call(Class<?> owner, String name, Object... args) throws Exception {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void levenshteinDistanceCountsInsertsDeletesAndReplaces() throws Exception {
        new VIPLibrary(); // its static block loads libVIPLibrary
        assertEquals(3, call(RearEndorsementTest.class, "levenshteinDistance", "KITTEN", "SITTING"));
        assertEquals(5, call(RearEndorsementTest.class, "levenshteinDistance", "", "SMITH"));
        assertEquals(1, call(RearEndorsementTest.class, "levenshteinDistance", "ENDORSE", "ENDORSF"));
    }

    @Test
    public void higherAdaptiveThresholdGivesMoreBlack() throws Exception {
        int width = 64, height = 32;
        byte[] luma = new byte[width * height];
        long total = 0;
        for (int i = 0; i < luma.length; i++) {
            luma[i] = (byte) (100 + (i * 37) % 100);
            total += luma[i] & 0xFF;
        }
        int[] integral = new int[luma.length];
        assertEquals((int) total, call(VIPLibrary.class, "setImageIntegral", luma, integral, width, height));

        int last = -1;
        for (float threshold : new float[] {0.7f, 0.85f, 1.0f}) {
            short[] pixels16 = new short[luma.length];
            int black = (Integer) call(VIPLibrary.class, "setImageBWAdaptive", luma, integral, pixels16, width, height, threshold);
            int counted = 0;
            for (short pixel : pixels16) counted += pixel == 0 ? 1 : 0;
            assertEquals(counted, black);
            assertTrue("threshold " + threshold + " gives " + black, black > last);
            last = black;
        }
    }

    @Test
    public void perspectiveTransformMapsTheCornersOntoTheOutput() throws Exception {
        double[] matrix = new double[9], inverse = new double[9];
        int[][] corners = {{12, 20}, {610, 4}, {30, 300}, {590, 280}};
        call(VIPLibrary.class, "getPerspectiveTransform", 600, 280, 12, 20, 610, 4, 30, 300, 590, 280, matrix, inverse);
        int[][] outputs = {{0, 0}, {599, 0}, {0, 279}, {599, 279}};
        for (int i = 0; i < 4; i++) {
            double[] mapped = apply(matrix, corners[i][0], corners[i][1]), back = apply(inverse, outputs[i][0], outputs[i][1]);
            assertEquals(outputs[i][0], mapped[0], 1e-6);
            assertEquals(outputs[i][1], mapped[1], 1e-6);
            assertEquals(corners[i][0], back[0], 1e-6);
            assertEquals(corners[i][1], back[1], 1e-6);
        }
    }

    private static double[] apply(double[] m, double x, double y) {
        double z = m[6] * x + m[7] * y + m[8];
        return new double[] {(m[0] * x + m[1] * y + m[2]) / z, (m[3] * x + m[4] * y + m[5]) / z};
    }
}
