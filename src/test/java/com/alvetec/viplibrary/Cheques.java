package com.alvetec.viplibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** Draws photos of cheques for the tests: a light cheque, slightly turned, on a darker ground. */
final class Cheques {

    static final int PHOTO_WIDTH = 2000, PHOTO_HEIGHT = 1200;
    /** The cheque is 6 by 2.75 inches, photographed at this many pixels an inch. */
    static final int DPI = 240;
    static final int WIDTH = 6 * DPI, HEIGHT = 660;

    boolean cheque = true, front = true, endorsed = true, micr = true, upsideDown, blurred, tall;
    Bitmap.Config config = Bitmap.Config.ARGB_8888;

    Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(PHOTO_WIDTH, PHOTO_HEIGHT, config);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(0xFF3C3C46);
        if (!cheque) return photo;
        int height = tall ? HEIGHT * 4 / 3 : HEIGHT;
        canvas.translate(PHOTO_WIDTH / 2f, PHOTO_HEIGHT / 2f);
        canvas.rotate(upsideDown ? 181.5f : 1.5f);
        canvas.translate(-WIDTH / 2f, -height / 2f);

        Paint paint = new Paint();
        paint.setColor(0xFFEBEBE1);
        canvas.drawRect(0, 0, WIDTH, height, paint);
        paint.setColor(0xFF1E1E28);
        if (front) {
            // three lines of words in the upper half, clear of the top edge
            for (int line = 0; line < 3; line++) {
                for (int word = 0; word < 8; word++) {
                    float x = 0.4f * DPI + word * 0.68f * DPI, y = (0.6f + line * 0.45f) * DPI;
                    canvas.drawRect(x, y, x + 0.4f * DPI, y + 0.1f * DPI, paint);
                }
            }
        } else if (endorsed) {
            // handwriting along the right-hand quarter
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            for (int stroke = 0; stroke < 4; stroke++) {
                Path path = new Path();
                float x = WIDTH * 0.8f + stroke * 0.3f * DPI;
                path.moveTo(x, height * 0.15f);
                for (float y = height * 0.15f; y < height * 0.85f; y += 10) {
                    path.lineTo(x + (float) Math.sin(y / 17.0) * 0.08f * DPI, y);
                }
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
        if (micr) {
            // E-13B-like characters, 0.117 in tall, their right edges 0.125 in apart and their
            // bottoms 0.25 in above the bottom edge: 9, a blank, 10, a blank, 4
            float bottom = height - 0.25f * DPI, top = bottom - 0.117f * DPI, stroke = 0.018f * DPI;
            for (int slot = 0; slot < 25; slot++) {
                if (slot == 9 || slot == 20) continue;
                float right = 0.6f * DPI + slot * 0.125f * DPI, left = right - (0.06f + 0.015f * (slot % 3)) * DPI;
                canvas.drawRect(left, top, right, top + stroke, paint);
                canvas.drawRect(left, bottom - stroke, right, bottom, paint);
                canvas.drawRect(left, top, left + stroke, bottom, paint);
                canvas.drawRect(right - stroke, top, right, bottom, paint);
            }
        }
        if (blurred) {
            Bitmap small = Bitmap.createScaledBitmap(photo, PHOTO_WIDTH / 8, PHOTO_HEIGHT / 8, true);
            photo = Bitmap.createScaledBitmap(small, PHOTO_WIDTH, PHOTO_HEIGHT, true);
        }
        return photo;
    }
}
