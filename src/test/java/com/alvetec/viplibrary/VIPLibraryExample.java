package com.alvetec.viplibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The calling app's part, on the photos that the user names. Not part of the test run:
 * mvn -q test -Dtest=VIPLibraryExample -Dfront=FRONT -Dback=BACK -Dnames="John Q Smith" -Dout=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class VIPLibraryExample {

    private static final RectF VIEWPORT = new RectF(0f, 0f, 1f, 1f);

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("out", "out"));
        out.mkdirs();
        System.out.println("VIPLibrary " + VIPLibrary.getVersion());

        Bitmap frontPhoto = decode(System.getProperty("front"));
        JSONObject frame = VIPLibrary.processFrame(nv21(frontPhoto), new Rect(0, 0, frontPhoto.getWidth(), frontPhoto.getHeight()), VIEWPORT);
        VIPQuadrilateral quad = (VIPQuadrilateral) frame.get("quadPoints");
        System.out.println("frame: quadPoints TL " + quad.topLeft + " TR " + quad.topRight + " BR " + quad.bottomRight + " BL " + quad.bottomLeft
                + ", luma " + frame.get("luma") + ", focus " + frame.get("focus"));

        JSONObject front = new VIPLibrary().processPhoto(frontPhoto, null, VIEWPORT, 0.5f);
        Bitmap frontBW = report("front", front, out);
        if (frontBW == null) return;

        Bitmap backPhoto = decode(System.getProperty("back"));
        JSONObject back = new VIPLibrary().processPhoto(backPhoto, new Rect(0, 0, frontBW.getWidth(), frontBW.getHeight()), VIEWPORT, 0.5f);
        if (report("back", back, out) == null) return;

        // the Vision text-detection stand-in from stubs/, on a free localhost port
        String[] url = new String[1];
        Process stub = EndorsementTest.startStub("example", url);
        try {
            ArrayList<String> names = new ArrayList<>(Arrays.asList(System.getProperty("names", "").split(",")));
            RearEndorsementTest.IURearEndorsement endorsement =
                    VIPLibrary.restrictiveEndorsementTest((Bitmap) back.get("imageColor"), names, (short) 80, url[0], "example");
            System.out.println("endorsement: " + endorsement + ", score " + VIPLibrary.getEndorsementScore());
            if (RearEndorsementTest.getAnnotatedBitmap() != null) {
                try (FileOutputStream stream = new FileOutputStream(new File(out, "endorsement.png"))) {
                    RearEndorsementTest.getAnnotatedBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
            }
        } finally {
            stub.destroy();
        }
    }

    private static Bitmap decode(String path) throws Exception {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** A camera's NV21 preview frame of the photo: its luma plane, then neutral chroma. */
    private static byte[] nv21(Bitmap photo) {
        int width = photo.getWidth(), height = photo.getHeight();
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            frame[i] = (byte) ((299 * Color.red(pixels[i]) + 587 * Color.green(pixels[i]) + 114 * Color.blue(pixels[i])) / 1000);
        }
        return frame;
    }

    /** Prints the errors of a processPhoto result and writes its images; returns its imageBW. */
    private static Bitmap report(String side, JSONObject result, File out) throws Exception {
        System.out.println(side + " errors: " + result.getJSONArray("errors"));
        if (!result.has("imageBW")) return null;
        Files.write(new File(out, side + "-bw.png").toPath(), (byte[]) result.get("imageBWData"));
        Files.write(new File(out, side + "-color.jpg").toPath(), (byte[]) result.get("imageColorData"));
        return (Bitmap) result.get("imageBW");
    }
}
