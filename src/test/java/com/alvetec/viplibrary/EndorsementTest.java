package com.alvetec.viplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.alvetec.viplibrary.RearEndorsementTest.IURearEndorsement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/** The endorsement text, read by the Vision stand-in under stubs/. */
@RunWith(RobolectricTestRunner.class)
public class EndorsementTest {

    private static final String KEY = "test-key";
    private static Process stub;
    private static String url;

    /** Starts stubs/VisionStub.java on a free localhost port; returns its URL. */
    static Process startStub(String key, String[] urlOut) throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/VisionStub.java", "0", key).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        urlOut[0] = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return process;
    }

    @BeforeClass
    public static void start() throws Exception {
        String[] urlOut = new String[1];
        stub = startStub(KEY, urlOut);
        url = urlOut[0];
    }

    @AfterClass
    public static void stop() {
        stub.destroy();
    }

    /** A back with the name written across its right-hand quarter, reading downwards. */
    private static Bitmap back(String name) {
        Bitmap back = Bitmap.createBitmap(1200, 550, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(back);
        canvas.drawColor(0xFFEBEBE1);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF14143C);
        paint.setTextSize(56);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.translate(1010, 40);
        canvas.rotate(90);
        canvas.drawText(name, 0, 0, paint);
        return back;
    }

    private static IURearEndorsement test(String key, String... names) {
        return VIPLibrary.restrictiveEndorsementTest(back("JOHN Q SMITH"), new ArrayList<>(Arrays.asList(names)), (short) 80, url, key);
    }

    @Test
    public void writtenNamePasses() {
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_PASSED, test(KEY, "Mary Brown", "John Q Smith"));
        assertTrue("score " + VIPLibrary.getEndorsementScore(), VIPLibrary.getEndorsementScore() >= 80);
        assertNotNull(RearEndorsementTest.getAnnotatedBitmap());
    }

    @Test
    public void otherNameFails() {
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED, test(KEY, "Mary Ann Brown"));
        assertTrue("score " + VIPLibrary.getEndorsementScore(), VIPLibrary.getEndorsementScore() < 50);
    }

    @Test
    public void wrongKeyFails() {
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_FAILED, test("wrong-key", "John Q Smith"));
        assertEquals(0, VIPLibrary.getEndorsementScore());
    }

    @Test
    public void noNamesOrNoKeyIsNotTested() {
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED, test(KEY));
        assertEquals(IURearEndorsement.VIP_ENDORSEMENT_TEST_NOT_TESTED, test("", "John Q Smith"));
    }
}
