/*
 * Bitmap helpers for Base64 and byte-array conversion, JPEG compression, scaling, rotation and
 * simple generated images. The decode and encode methods catch exceptions, log them through
 * ErrorHandler and return null or an empty string rather than throwing. The resize methods only
 * ever shrink and return the input bitmap unchanged when no reduction is needed.
 */
package net.dalneza.jendelasekolah.android.util.func;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class ImageUtil {
    /**
     * Returns null if Base64 decoding throws. BitmapFactory also returns null when the bytes are
     * not a decodable image.
     */
    public static Bitmap fromBase64(String base64) {
        Bitmap result;

        try {
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            result = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        catch (Exception e) {
            ErrorHandler.Log("ImageUtil.fromBase64", e.getMessage(), e);
            result = null;
        }

        return result;
    }

    /**
     * If decoding fails, it decodes a fixed embedded string instead, so callers always get a
     * non-null array.
     */
    public static byte[] base64Decode(String base64) {
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        }
        catch (Exception e) {
            base64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNk+A8AAQUBAScY42YAAAAASUVORK5CYII=";
            return Base64.decode(base64, Base64.DEFAULT);
        }
    }

    public static byte[] base64ToArray(String base64) {
        byte[] result;

        try {
            result = Base64.decode(base64, Base64.DEFAULT);
        }
        catch (Exception e) {
            ErrorHandler.Log("ImageUtil.base64ToArray", e.getMessage(), e);
            result = null;
        }

        return result;
    }

    public static Bitmap fromByteArray(byte[] byteArray) {
        Bitmap result;

        try {
            result = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
        catch (Exception e) {
            ErrorHandler.Log("ImageUtil.fromByteArray", e.getMessage(), e);
            result = null;
        }

        return result;
    }

    /**
     * Returns null for a null bitmap but an empty string when compression or encoding fails. JPEG
     * output carries no alpha channel, and quality ranges from 0 to 100.
     */
    public static String toBase64(Bitmap bmp, int quality) {
        String result;

        if (bmp == null)
            return null;

        try {
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream);
            byte[] imageByteArray = byteArrayBitmapStream.toByteArray();
            result = Base64.encodeToString(imageByteArray, Base64.DEFAULT);
        }
        catch (Exception e) {
            ErrorHandler.Log("ImageUtil.toBase64", e.getMessage(), e);
            result = "";
        }

        return result;
    }

    public static String toBase64(Bitmap bmp) {
        return toBase64(bmp, 100);
    }

    public static int tryParseColor(String color, int def) {
        try {
            return Color.parseColor(color);
        }
        catch (Exception e) {
            return def;
        }
    }

    public static Bitmap fromResource(Context context, int resourceID) {
        return BitmapFactory.decodeResource(context.getResources(), resourceID);
    }

    public static byte[] toByteArray(Bitmap bmp, int quality) {
        byte[] result;

        if (bmp == null)
            return null;

        try {
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayBitmapStream);
            result = byteArrayBitmapStream.toByteArray();
        }
        catch (Exception e) {
            ErrorHandler.Log("ImageUtil.toByteArray", e.getMessage(), e);
            result = null;
        }

        return result;
    }

    public static byte[] toByteArray(Bitmap bmp) {
        return toByteArray(bmp, 100);
    }

    /**
     * Sizes the view to the target height, keeping the bitmap's aspect ratio. For example, a
     * 400x200 bitmap at height 100 gives a scale of 0.5 and a width of 200.
     */
    public static void scaleImageViewByHeight(ImageView imageView, Bitmap bitmap, int height) {
        float scale = (float) height / bitmap.getHeight();
        int width = Float.valueOf(bitmap.getWidth() * scale).intValue();

        imageView.setMinimumHeight(height);
        imageView.setMaxHeight(height);
        imageView.setMinimumWidth(width);
        imageView.setMaxWidth(width);
        imageView.setScaleType( ImageView.ScaleType.FIT_START );
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Reads only the first plane, which holds the whole data for compressed formats such as JPEG.
     * The buffer's position is advanced by the read.
     */
    public static Bitmap imageToBitmap(Image img) {
        ByteBuffer buffer = img.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
    }

    /**
     * Rotates about the origin. createBitmap with a matrix sizes the output to the rotated bounds,
     * so 90 degrees swaps width and height.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(rotationAngleDegree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);

        return rotatedBitmap;
    }

    /**
     * Fits the bitmap inside a newSize square. For example, 2000x1000 with newSize 500 gives
     * ratios 0.25 and 0.5, so the min of 0.25 yields 500x250.
     */
    public static Bitmap resizeBitmapAuto(Bitmap bitmap, float newSize) {
        float ratioX = newSize / bitmap.getWidth();
        float ratioY = newSize / bitmap.getHeight();
        float ratio = Math.min(ratioX, ratioY);

        if (ratio >= 1.0f)
            return bitmap;

        int newWidth = Math.round(bitmap.getWidth() * ratio);
        int newHeight = Math.round(bitmap.getHeight() * ratio);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Scales to the given width with the height in proportion, and does nothing if the bitmap is
     * already that narrow or narrower.
     */
    public static Bitmap resizeBitmapWidth(Bitmap bitmap, float newWidth) {
        float ratioX = newWidth / bitmap.getWidth();
        float ratio = ratioX;

        if (ratio >= 1.0f)
            return bitmap;

        newWidth = Math.round(newWidth);
        int newHeight = Math.round(bitmap.getHeight() * ratio);

        return Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
    }

    public static Bitmap resizeBitmapHeight(Bitmap bitmap, float newHeight) {
        float ratioY = newHeight / bitmap.getHeight();
        float ratio = ratioY;

        if (ratio >= 1.0f)
            return bitmap;

        newHeight = Math.round(newHeight);
        int newWidth = Math.round(bitmap.getWidth() * ratio);

        return Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
    }

    /**
     * Uses the larger ratio, so the result covers both targets rather than fitting inside them.
     * For example, 2000x1000 to 500x500 gives 1000x500, and the bitmap is returned unchanged if
     * either ratio is 1 or more.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, float newWidth, float newHeight) {
        float ratioX = newWidth / bitmap.getWidth();
        float ratioY = newHeight / bitmap.getHeight();
        float ratio = Math.max(ratioX, ratioY);

        if (ratio >= 1.0f)
            return bitmap;

        int newW = Math.round(bitmap.getWidth() * ratio);
        int newH = Math.round(bitmap.getHeight() * ratio);

        return Bitmap.createScaledBitmap(bitmap, (int) newW, (int) newH, true);
    }

    /**
     * Fills the bitmap with white and draws the text in black at 14 px, centred horizontally. The
     * vertical midpoint is used as the text baseline.
     */
    public static Bitmap createTextBitmap(String text, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(14f);
        paint.setTextAlign(Paint.Align.CENTER);

        canvas.drawText(text, width / 2f, height / 2f, paint);

        return bitmap;
    }

    public static Bitmap createBlankBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        return bitmap;
    }
}
