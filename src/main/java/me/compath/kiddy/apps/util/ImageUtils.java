/*
 * Produces new bitmaps for photo posting in two groups of methods. The decoders read the image
 * bounds first, pick a power-of-two sample size from them, then decode and, in the two optimize
 * methods, scale and rotate through one Matrix. The filters copy the pixels into an int array and
 * apply either a 4x5 colour matrix, a neighbour-based sharpen or a two-pass box blur. Each filter
 * writes the result into a fresh ARGB_8888 bitmap, and all channels are clamped to 0..255 before
 * packing.
 */
package me.compath.kiddy.apps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Bitmap decoding, resizing, rotation, blur and colour filters for posting photos. Every method
 * returns a new bitmap and leaves its input untouched.
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getCanonicalName();

    /**
     * Decodes camera JPEG data, scales it so its longer side is at most maxSize and rotates it by
     * rotationDegrees.
     */
    public static Bitmap optimizeImageForCamera(byte[] jpegData, float rotationDegrees, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels, so the sample size
        // can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        // Sampling gets within a power of two of maxSize; scaleAndRotate then makes the exact fit.
        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        return scaleAndRotate(bitmap, rotationDegrees, maxSize);
    }

    /**
     * Decodes an image file, turns it upright by its EXIF orientation and scales it so its
     * longer side is at most maxSize.
     */
    public static Bitmap optimizeImageForLibrary(Context context, String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return scaleAndRotate(bitmap, getExifRotation(path), maxSize);
    }

    /**
     * Decodes an image file subsampled by a power of two so that it stays at least
     * reqWidth x reqHeight.
     */
    public static Bitmap getSampledImage(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The EXIF DateTime of the image file, or null when it is absent or unreadable.
     */
    public static Calendar getExifDate(String path) {
        try {
            String dateTime = new ExifInterface(path).getAttribute(ExifInterface.TAG_DATETIME);
            if (StringUtils.isEmpty(dateTime)) {
                return null;
            }
            Calendar cal = Calendar.getInstance();
            // SimpleDateFormat uses the default time zone, so the EXIF time is read as local time;
            // Locale.US keeps the digits parsed in ASCII.
            cal.setTime(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dateTime));
            return cal;
        } catch (IOException | ParseException e) {
            Log.e(TAG, "[getExifDate] " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Scales the source by scale and blurs it with a box blur of the given radius (one horizontal
     * and one vertical pass).
     */
    public static Bitmap fastblur(Bitmap source, float scale, int radius) {
        // Math.max keeps at least one pixel, because a 0 size is rejected by createScaledBitmap;
        // e.g. a 100 px side at scale 0.004 rounds to 0 and becomes 1.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, false);

        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap can hand back the source itself, so only a separate copy is recycled
        // and the caller's bitmap stays usable.
        if (scaled != source) {
            scaled.recycle();
        }

        // The horizontal pass writes into temp and the vertical pass writes back into pixels, so
        // the blurred result ends up in pixels; a radius of 0 or less leaves the image only
        // scaled.
        if (radius > 0) {
            int[] temp = new int[width * height];
            boxBlur(pixels, temp, width, height, radius, true);
            boxBlur(temp, pixels, width, height, radius, false);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Adds amount (0..1 of full scale) to each colour channel.
     */
    public static Bitmap filterBright(Bitmap bitmap, float amount) {
        // E.g. amount 0.2 gives t = 51 added to R, G and B, while alpha is left alone; values
        // above 255 are clamped.
        float t = amount * 255;
        return applyColorMatrix(bitmap, new float[] {
                1, 0, 0, 0, t,
                0, 1, 0, 0, t,
                0, 0, 1, 0, t,
                0, 0, 0, 1, 0 });
    }

    /**
     * Sharpens with a 4-neighbour Laplacian; amount 1 leaves the image as it is.
     */
    public static Bitmap filterSharp(Bitmap bitmap, float amount) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] src = new int[width * height];
        int[] dst = new int[width * height];
        bitmap.getPixels(src, 0, width, 0, 0, width, height);
        // Each channel becomes vc + k * (4 * vc - sum); e.g. vc 100 with four neighbours of 80
        // (sum 320) and amount 1.5 gives k 0.5 and 100 + 0.5 * 80 = 140.
        float k = amount - 1;
        int[] out = new int[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = src[y * width + x];
                // At the borders the min/max indices reuse the pixel itself in place of the
                // missing neighbour.
                int l = src[y * width + Math.max(x - 1, 0)];
                int r = src[y * width + Math.min(x + 1, width - 1)];
                int u = src[Math.max(y - 1, 0) * width + x];
                int d = src[Math.min(y + 1, height - 1) * width + x];
                for (int ch = 0; ch < 3; ch++) {
                    int shift = 16 - ch * 8;
                    int vc = (c >> shift) & 0xff;
                    int sum = ((l >> shift) & 0xff) + ((r >> shift) & 0xff) + ((u >> shift) & 0xff) + ((d >> shift) & 0xff);
                    out[ch] = clamp(Math.round(vc + k * (4 * vc - sum)));
                }
                // Alpha is copied from the source pixel; only R, G and B are sharpened.
                dst[y * width + x] = (c & 0xff000000) | (out[0] << 16) | (out[1] << 8) | out[2];
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(dst, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Scales the colour saturation; 1 leaves the image as it is.
     */
    public static Bitmap filterColorful(Bitmap bitmap, float saturation) {
        return applyColorMatrix(bitmap, saturationMatrix(saturation));
    }

    /**
     * Scales the saturation, then the red and blue channels by pink.
     */
    public static Bitmap filterPink(Bitmap bitmap, float saturation, float pink) {
        float[] m = saturationMatrix(saturation);
        // Entries 0..4 form the red output row and 10..14 the blue row, so scaling whole rows
        // scales red and blue output while green stays as the saturation left it.
        for (int i = 0; i < 5; i++) {
            m[i] *= pink;
            m[10 + i] *= pink;
        }
        return applyColorMatrix(bitmap, m);
    }

    /**
     * Blends the image with its sepia tone; amount 1 is full sepia.
     */
    public static Bitmap filterSepia(Bitmap bitmap, float amount) {
        float[] sepia = {
                0.393f, 0.769f, 0.189f, 0, 0,
                0.349f, 0.686f, 0.168f, 0, 0,
                0.272f, 0.534f, 0.131f, 0, 0,
                0, 0, 0, 1, 0 };
        // With s = 1 the saturation matrix is the identity, so each entry is interpolated
        // linearly; amount 0.5 lands halfway between the original and full sepia.
        float[] identity = saturationMatrix(1);
        float[] m = new float[20];
        for (int i = 0; i < 20; i++) {
            m[i] = identity[i] * (1 - amount) + sepia[i] * amount;
        }
        return applyColorMatrix(bitmap, m);
    }

    public static Bitmap filterMono(Bitmap bitmap) {
        // Saturation 0 makes the three rows equal, so R = G = B = 0.213r + 0.715g + 0.072b.
        return applyColorMatrix(bitmap, saturationMatrix(0));
    }

    /**
     * E.g. 4000x3000 with a request of 1024: halves are 2000x1500, both at least 1024 at sample 1,
     * so it doubles to 2; 2000 / 2 = 1000 is under 1024, so 2 is returned and the decode is
     * 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static Bitmap scaleAndRotate(Bitmap bitmap, float rotationDegrees, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Math.min caps the factor at 1, so images already within maxSize are never enlarged; e.g.
        // 2000x1500 with 1024 gives 0.512 and 1024x768.
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Scaling comes before rotation; createBitmap fits the rotated bounds, so 90 or 270
        // degrees swap width and height.
        matrix.postRotate(rotationDegrees);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // createBitmap can return the same bitmap when the matrix changes nothing, and that one
        // must not be recycled.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    private static float getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Flip and transpose orientations are treated as no rotation.
            default:
                return 0;
            }
        } catch (IOException e) {
            Log.e(TAG, "[getExifRotation] " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * The 4x5 colour matrix that scales saturation (same luminance weights as
     * android.graphics.ColorMatrix#setSaturation).
     */
    private static float[] saturationMatrix(float s) {
        float invSat = 1 - s;
        // The weights 0.213, 0.715 and 0.072 add up to 1, so grey pixels stay grey at any
        // saturation.
        float r = 0.213f * invSat;
        float g = 0.715f * invSat;
        float b = 0.072f * invSat;
        return new float[] {
                r + s, g, b, 0, 0,
                r, g + s, b, 0, 0,
                r, g, b + s, 0, 0,
                0, 0, 0, 1, 0 };
    }

    /**
     * Applies a 4x5 colour matrix (rows R, G, B, A; columns r, g, b, a, offset) pixel by pixel.
     */
    private static Bitmap applyColorMatrix(Bitmap bitmap, float[] m) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = (c >>> 24) & 0xff;
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            // Each row is dotted with (r, g, b, a) and its offset is added; the rounded result is
            // clamped before it is packed.
            int nr = clamp(Math.round(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]));
            int ng = clamp(Math.round(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]));
            int nb = clamp(Math.round(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]));
            int na = clamp(Math.round(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]));
            pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns, with the edge pixels repeated.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // The window covers 2 * radius + 1 pixels, e.g. 5 for radius 2.
        int div = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int sa = 0;
            int sr = 0;
            int sg = 0;
            int sb = 0;
            // The first window is centred on position 0; indices below 0 clamp to the edge pixel,
            // so that pixel is counted radius + 1 times.
            for (int i = -radius; i <= radius; i++) {
                int c = src[index(line, clampIndex(i, length), width, horizontal)];
                sa += (c >>> 24) & 0xff;
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
            }
            for (int pos = 0; pos < length; pos++) {
                // After writing the truncated average, the window slides one step by adding the
                // pixel entering at pos + radius + 1 and dropping the one at pos - radius, so the
                // cost per pixel does not grow with the radius.
                dst[index(line, pos, width, horizontal)] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                int in = src[index(line, clampIndex(pos + radius + 1, length), width, horizontal)];
                int out = src[index(line, clampIndex(pos - radius, length), width, horizontal)];
                sa += ((in >>> 24) & 0xff) - ((out >>> 24) & 0xff);
                sr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                sg += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                sb += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int line, int pos, int width, boolean horizontal) {
        // In the vertical pass line is the column and pos the row.
        return horizontal ? line * width + pos : pos * width + line;
    }

    private static int clampIndex(int i, int length) {
        // Out-of-range positions map to the nearest end, which repeats the edge pixels.
        return Math.max(0, Math.min(length - 1, i));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
