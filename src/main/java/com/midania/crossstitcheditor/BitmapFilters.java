/*
 * Static filters for Android bitmaps, each returning a new bitmap and leaving the input unchanged.
 * Per-channel colour changes (auto levels, saturation) are built as a ColorMatrix and drawn
 * through applyColorFilter onto a fresh bitmap of the same size and config. Sharpening runs
 * applyKernel instead, which convolves pixel by pixel with getPixel and setPixel. autoLevels first
 * measures the grey-level range with BoofCV in computeLevels, then buildLevelFilter turns that
 * range into a linear stretch.
 */
package com.midania.crossstitcheditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import boofcv.alg.enhance.EnhanceImageOps;
import boofcv.alg.misc.ImageStatistics;
import boofcv.android.ConvertBitmap;
import boofcv.struct.image.GrayU8;

public class BitmapFilters {
    /**
     * Clamps into 0..255 and then truncates toward zero, e.g. 300.7 gives 255, -4 gives 0 and 12.9
     * gives 12.
     */
    public static int clampToByte(float input) {
        return (int)Math.min(Math.max(input, 0), 255);
    }

    /**
     * Lowest and highest grey levels found, both in 0..255; both stay at their default 0 when no
     * level is found.
     */
    private static class PixelRange {
        public int low;
        public int high;
    }

    private static PixelRange computeLevels(Bitmap bitmap) {
        GrayU8 matrix = new GrayU8(bitmap.getWidth(), bitmap.getHeight());
        ConvertBitmap.bitmapToGray(bitmap, matrix, null);
        int[] histogram = new int[256];
        ImageStatistics.histogram(matrix, 0, histogram);
        int[] cumulativeHistogram = new int[256];
        // The range is read from the array that equalize fills, not from the raw histogram: low is
        // its first index with an entry above zero and high its last.
        EnhanceImageOps.equalize(histogram, cumulativeHistogram);

        PixelRange range = new PixelRange();
        // If every entry is zero, low and high both keep 0, which buildLevelFilter treats as a
        // flat picture.
        for (int i = 0; i < 256; i++) {
            if (cumulativeHistogram[i] > 0) {
                range.low = i;
                break;
            }
        }
        for (int i = 255; i >= 0; i--) {
            if (cumulativeHistogram[i] > 0) {
                range.high = i;
                break;
            }
        }

        return range;
    }

    private static Bitmap applyColorFilter(Bitmap src, ColorMatrixColorFilter filter) {
        // Drawing src through a Paint that carries the filter onto a blank bitmap of the same size
        // and config applies the matrix to every pixel in one pass.
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        canvas.drawBitmap(src, 0, 0, paint);

        return dst;
    }

    private static ColorMatrixColorFilter buildLevelFilter(PixelRange range) {
        // Maps low to 0 and high to 255. For example, low 20 and high 220 give scale 1.275 and
        // offset -25.5. Alpha passes through unchanged, and a flat picture (low equals high) is
        // left as it is.
        if (range.high == range.low) {
            return new ColorMatrixColorFilter(new ColorMatrix());
        }
        float scaleFactor = 255.0f / (range.high - range.low);
        float addFactor = -range.low * scaleFactor;
        ColorMatrix matrix = new ColorMatrix(new float[] {
                scaleFactor, 0, 0, 0, addFactor,
                0, scaleFactor, 0, 0, addFactor,
                0, 0, scaleFactor, 0, addFactor,
                0, 0, 0, 1, 0 });
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Expects a 3x3 kernel, since the centre is read at [1][1] and written at offset +1. The
     * window's top-left corner visits only positions where the whole window fits, so the one-pixel
     * border is never written and keeps the copied source values. u steps x and v steps y, so
     * kernel[u][v] is indexed column first; the kernels in this class are symmetric.
     */
    private static Bitmap applyKernel(Bitmap src, float[][] kernel) {
        int kernelSize = kernel.length;
        int w = src.getWidth();
        int h = src.getHeight();
        // Reads come only from src and writes go only to the mutable copy, so every output pixel
        // uses unfiltered neighbours.
        Bitmap dst = src.copy(src.getConfig(), true);

        int[][] pixels = new int[kernelSize][kernelSize];
        // For a 3x3 kernel on a 10x8 bitmap, i runs 0..5 and j runs 0..7, which writes pixels x
        // 1..8 and y 1..6.
        for (int i = 0; i < h - (kernelSize - 1); i++) {
            for (int j = 0; j < w - (kernelSize - 1); j++) {
                for (int u = 0; u < kernelSize; u++) {
                    for (int v = 0; v < kernelSize; v++) {
                        pixels[u][v] = src.getPixel(j + u, i + v);
                    }
                }

                // Alpha is taken unweighted from the centre of the window.
                int sumA = Color.alpha(pixels[1][1]);
                float sumR = 0;
                float sumG = 0;
                float sumB = 0;

                for (int u = 0; u < kernelSize; u++) {
                    for (int v = 0; v < kernelSize; v++) {
                        // The sums are float, so no term is truncated; clampToByte truncates the
                        // total.
                        sumR += Color.red(pixels[u][v]) * kernel[u][v];
                        sumG += Color.green(pixels[u][v]) * kernel[u][v];
                        sumB += Color.blue(pixels[u][v]) * kernel[u][v];
                    }
                }

                dst.setPixel(j + 1, i + 1, Color.argb(sumA, clampToByte(sumR), clampToByte(sumG), clampToByte(sumB)));
            }
        }

        return dst;
    }

    public static Bitmap autoLevels(Bitmap bitmap) {
        PixelRange range = computeLevels(bitmap);
        ColorMatrixColorFilter filter = buildLevelFilter(range);
        return applyColorFilter(bitmap, filter);
    }

    /**
     * The weights sum to 0, so a uniform area of value 100 maps to 0 and only differences from the
     * eight neighbours remain.
     */
    public static Bitmap sharpen(Bitmap src) {
        float[][] filter = {
                {-1, -1, -1},
                {-1,  8, -1},
                {-1, -1, -1} };
        return applyKernel(src, filter);
    }

    /**
     * The weights sum to 1 for any strength, so flat areas keep their value. Strength 0.5 gives a
     * centre of 5 and neighbours of -0.5, and strength 0 leaves the interior unchanged.
     */
    public static Bitmap sharpenWithStrength(Bitmap src, float strength) {
        float[][] filter = {
                {-strength, -strength, -strength},
                {-strength,  1.0f + 8.0f * strength, -strength},
                {-strength, -strength, -strength} };
        return applyKernel(src, filter);
    }

    /**
     * With setSaturation, 0 gives greyscale, 1 keeps the colours and values above 1 strengthen
     * them.
     */
    public static Bitmap adjustSaturation(Bitmap bitmap, float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        return applyColorFilter(bitmap, filter);
    }
}
