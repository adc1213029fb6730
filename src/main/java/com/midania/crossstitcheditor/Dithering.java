package com.midania.crossstitcheditor;

/**
 * Maps pixels to the nearest colours of a palette, optionally with error diffusion.
 */
public class Dithering {
	public enum Algorithm {
		None,
		JarvisJudiceNinke
	}

	// Jarvis-Judice-Ninke weights, out of 48, for the current row (right of the pixel) and the
	// two rows below; the middle column is the pixel's own.
	private static final int[][] KERNEL = {
			{0, 0, 0, 7, 5},
			{3, 5, 7, 5, 3},
			{1, 3, 5, 3, 1}};
	private static final float DIVISOR = 48.0f;

	private static float clamp(float value) {
		return Math.min(Math.max(value, 0), 255);
	}

	/**
	 * Returns the index of the palette colour nearest by squared RGB distance, -1 for an empty
	 * palette. Ties go to the lower index.
	 */
	private static int nearest(int[] palette, float r, float g, float b) {
		int best = -1;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < palette.length; i++) {
			float dr = r - ((palette[i] >> 16) & 0xff);
			float dg = g - ((palette[i] >> 8) & 0xff);
			float db = b - (palette[i] & 0xff);
			float distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Returns, for each ARGB pixel (row by row), the index of its palette colour. Pixels with alpha
	 * below 128 get -1 (no stitch).
	 */
	static int[] reduce(int[] pixels, int width, int height, int[] palette, Algorithm algorithm) {
		int count = width * height;
		int[] result = new int[count];
		boolean diffuse = algorithm == Algorithm.JarvisJudiceNinke;

		// Channels as floats, so the diffused errors accumulate without rounding.
		float[] red = new float[count];
		float[] green = new float[count];
		float[] blue = new float[count];
		for (int i = 0; i < count; i++) {
			red[i] = (pixels[i] >> 16) & 0xff;
			green[i] = (pixels[i] >> 8) & 0xff;
			blue[i] = pixels[i] & 0xff;
		}

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				if ((pixels[i] >>> 24) < 128) {
					result[i] = -1;
					continue;
				}

				float r = clamp(red[i]);
				float g = clamp(green[i]);
				float b = clamp(blue[i]);
				int index = nearest(palette, r, g, b);
				result[i] = index;
				if (!diffuse || index < 0)
					continue;

				float errorR = r - ((palette[index] >> 16) & 0xff);
				float errorG = g - ((palette[index] >> 8) & 0xff);
				float errorB = b - (palette[index] & 0xff);

				for (int dy = 0; dy < KERNEL.length; dy++) {
					int ny = y + dy;
					if (ny >= height)
						break;
					for (int dx = -2; dx <= 2; dx++) {
						int weight = KERNEL[dy][dx + 2];
						int nx = x + dx;
						if (weight == 0 || nx < 0 || nx >= width)
							continue;

						int n = ny * width + nx;
						red[n] += errorR * weight / DIVISOR;
						green[n] += errorG * weight / DIVISOR;
						blue[n] += errorB * weight / DIVISOR;
					}
				}
			}
		}

		return result;
	}
}
