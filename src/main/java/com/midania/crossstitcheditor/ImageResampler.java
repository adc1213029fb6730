/*
 * Scales a bitmap to a given size with a separable windowed-sinc filter. It filters each RGB
 * channel along rows and then, through transposition, along columns. It then sharpens the result
 * by an amount taken from the ratio of sharpened-grayscale sums of a nearest-neighbour copy and
 * the filtered image. Alpha is not resampled: the target starts opaque black and each channel is
 * ORed into it.
 */
package com.midania.crossstitcheditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

public class ImageResampler
{
	public static Bitmap resample(final Bitmap source, int width, int height)
	{
		int srcHeight = source.getHeight(), srcWidth = source.getWidth();

		// Prepare the filter
		//
		double filterWidth0 = filterLength(srcWidth, width), filterHeight0 = filterLength(srcHeight, height);
		Log.i("ImageResampler", "Filter length: " + filterWidth0 + ", " + filterHeight0);

		// Prepare the target and read the channels
		Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The black fill gives every pixel zero RGB and full alpha, so the channel bits ORed in
		// later build the final color.
		new Canvas(target).drawColor(Color.BLACK);
		for (int ch = 0; ch < 3; ch++)
		{
			// Shifts of 0, 8 and 16 select blue, green and red in the ARGB int.
			int offset = ch * 8;
			// Prepare the buffer and fill it
			float[][] buf = new float[srcHeight][srcWidth];
			for (int y = 0; y < srcHeight; y++)
			{
				for (int x = 0; x < srcWidth; x++)
				{
					buf[y][x] = (source.getPixel(x, y) >>> offset) & 0xFF;
				}
			}

			// Filter rows, then columns; clamp the values and read into the target
			float[][] result = transpose(filterRows(transpose(filterRows(buf, width, filterWidth0)), height, filterHeight0));

			// After two filter passes and two transposes, the result is height rows by width
			// columns, matching the target.
			for (int y = 0; y < height; y++)
			{
				for (int x = 0; x < width; x++)
				{
					// Clamped to 0..255 before shifting, so a filter overshoot cannot spill into
					// the next channel's bits.
					float res = BitmapFilters.clampToByte(result[y][x]);
					target.setPixel(x, y, target.getPixel(x, y) | (Math.round(res) << offset));
				}
			}
		}

		// Calculate the 'sharpness loss' between the original and resampled images by comparing bitmap sharpening results
		//
		float sharpnessLoss = (float)grayscaleSum(Bitmap.createScaledBitmap(source, width, height, false)) / grayscaleSum(target);
		Log.i("ImageResampler", "Sharpness loss: " + sharpnessLoss);
		// For example, a sum ratio of 1.5 gives a sharpening strength of 0.15.
		float scalingFactor = 0.1f;

		return BitmapFilters.sharpenWithStrength(target, sharpnessLoss * scalingFactor);
	}

	private static Bitmap toGrayscale(Bitmap src)
	{
		Bitmap res = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(res);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(colorMatrixColorFilter);
		c.drawBitmap(src, 0, 0, paint);
		return res;
	}

	private static double filterLength(int source, int target)
	{
		double length = source;
		int n = 4;      // n parameter of Lanczos
		if (target > source)
		{
			// When upscaling, the filter spans a fixed 4 source pixels; when downscaling, for
			// example from 400 to 100, it spans 400 * 4 / 100 = 16 pixels.
			length = n;
		}
		else
		{
			length = length * n / target;
		}
		return length;
	}

	private static double lanczosWeight(double x, double a)
	{
		x *= Math.PI;
		// Normalized sinc, with the x = 0 limit of 1 handled explicitly.
		double sinc = x != 0 ? Math.sin(x) / x : 1.;
		// a is the tap's position across the filter span: it gives a Hann window that is 1 at the
		// centre and 0 at both ends, and any tap outside 0..1 gets zero weight.
		double window = 0 <= a && a <= 1 ? (1 - Math.cos(2 * Math.PI * a)) / 2 : 0;
		return sinc * window;
	}

	private static float[][] filterRows(float[][] source, int targetWidth, double filterWidth)
	{
		int srcWidth = source[0].length, srcHeight = source.length;

		// When downscaling, distances are shrunk by the scale ratio, which stretches the sinc
		// across the wider span; when upscaling, the ratio stays 1.
		double fs = Math.min(1. * targetWidth / srcWidth, 1.);

		float[][] result = new float[srcHeight][targetWidth];

		for (int y = 0; y < srcHeight; y++)
		{
			for (int x = 0; x < targetWidth; x++)
			{
				// Centre of target pixel x in source coordinates; for example, x = 0 when scaling
				// 400 to 100 gives 2.0.
				double centerXSrc = (x + .5) * srcWidth / targetWidth,
					   leftX      = centerXSrc - filterWidth / 2.,
					   value      = 0,
					   sum        = 0;

				for (int x0 = (int)Math.ceil(leftX - .5), shiftX = 0; shiftX <= filterWidth; shiftX++)
				{
					int curX = x0 + shiftX;
					double curXC = curX + 0.5;
					double w = lanczosWeight((curXC - centerXSrc) * fs, (curXC - leftX) / filterWidth);      // getting the weight of neighboring core
					// Out-of-range taps reuse the edge pixel, so the borders are not darkened by
					// missing neighbours.
					value += source[y][Math.min(Math.max(curX, 0), srcWidth - 1)] * w;     // adding the neighbors
					sum += w;
				}
				// Dividing by the weight sum keeps a flat area at its original value.
				result[y][x] = (float)(value / sum);
			}
		}

		return result;
	}

	private static float[][] transpose(float[][] M)
	{
		// Output dimensions are swapped; the input needs at least one row.
		float[][] ans = new float[M[0].length][M.length];

		for (int i = 0; i < ans.length; i++)
		{
			for (int j = 0; j < ans[i].length; j++)
			{
				ans[i][j] = M[j][i];
			}
		}

		return ans;
	}

	// Calculate the sum of the sharpened grayscale values of every pixel.
	//
	private static int grayscaleSum(Bitmap data)
	{
		int srcHeight = data.getHeight(), srcWidth = data.getWidth();
		Bitmap sharpened = BitmapFilters.sharpen(toGrayscale(data));

		int ans = 0;
		for (int y = 0; y < srcHeight; ++y)
		{
			for (int x = 0; x < srcWidth; ++x)
			{
				// The image is grayscale, so the lowest byte alone gives each pixel's level.
				ans += sharpened.getPixel(x, y) & 0xFF;  // max = 255
			}
		}
		return ans;
	}
}
