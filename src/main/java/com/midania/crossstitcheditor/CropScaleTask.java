package com.midania.crossstitcheditor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the picked picture into a new design of the chosen size and colour count: the same
 * filters and transform as the preview, then the crop, the resampling and the palette reduction.
 * Without a picture it makes an empty design.
 */
public class CropScaleTask extends AsyncTask<Void, Void, Boolean> {
	public interface Listener {
		void onGenerate();
	}

	private final Listener listener;
	private final CrossStitchEditorApplication app;
	private final Matrix matrix;
	private final float saturation;
	private final RectF crop;

	/**
	 * The listener must be the ImageSettingsFragment, attached to its activity. The crop holds
	 * fractions of the transformed image; a crop without a positive, finite size keeps the whole
	 * image.
	 */
	public CropScaleTask(Listener listener, Matrix matrix, float saturation, RectF crop) {
		this.listener = listener;
		this.app = (CrossStitchEditorApplication) ((Fragment) listener).getActivity().getApplicationContext();
		// Copies, because the fragment keeps changing its matrix while the task runs.
		this.matrix = new Matrix(matrix);
		this.saturation = saturation;
		this.crop = new RectF(crop);
	}

	@Override
	protected void onPreExecute() {
		CrossStitchEditorApplication.runGarbageCollection();
	}

	@Override
	protected Boolean doInBackground(Void... voids) {
		int width = CrossStitchEditorApplication.getWidth();
		int height = CrossStitchEditorApplication.getHeight();

		try {
			Uri uri = CrossStitchEditorApplication.getDesignUri();
			if (Uri.EMPTY.equals(uri)) {
				int[] indices = new int[width * height];
				Arrays.fill(indices, -1);
				storeDesign(new int[0], indices, width, height);
				return true;
			}

			// The preview's own decode, then the same order as the preview: levels, saturation,
			// then rotation and flips, so the crop fractions refer to the same image.
			Bitmap bitmap = ((ImageSettingsFragment) listener).loadBitmap(uri);
			if (bitmap == null)
				return false;
			bitmap = BitmapFilters.autoLevels(bitmap);
			bitmap = BitmapFilters.adjustSaturation(bitmap, saturation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap = cropBitmap(bitmap);
			bitmap = ImageResampler.resample(bitmap, width, height);

			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			List<Integer> paletteColors = app.getPaletteColors();
			int[] palette = new int[paletteColors.size()];
			for (int i = 0; i < palette.length; i++) {
				palette[i] = paletteColors.get(i);
			}

			// Counts how many pixels each palette colour is nearest to, to keep the most used.
			final int[] counts = new int[palette.length];
			for (int index : Dithering.reduce(pixels, width, height, palette, Dithering.Algorithm.None)) {
				if (index >= 0)
					counts[index]++;
			}

			List<Integer> used = new ArrayList<>();
			for (int i = 0; i < palette.length; i++) {
				if (counts[i] > 0)
					used.add(i);
			}
			Collections.sort(used, new Comparator<Integer>() {
				@Override
				public int compare(Integer lhs, Integer rhs) {
					return Integer.compare(counts[rhs], counts[lhs]);
				}
			});

			int[] kept = new int[Math.min(CrossStitchEditorApplication.getMaxColors(), used.size())];
			for (int i = 0; i < kept.length; i++) {
				kept[i] = palette[used.get(i)];
			}

			int[] indices = Dithering.reduce(pixels, width, height, kept, CrossStitchEditorApplication.getMode());
			storeDesign(kept, indices, width, height);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			listener.onGenerate();
		} else {
			CrossStitchEditorApplication.showToast(Gravity.CENTER, app.getString(R.string.unsupported_message));
		}
	}

	/**
	 * Makes the design from the colour of every cell, given as an index into colors, -1 for no
	 * stitch. The palette entries follow the order of colors.
	 */
	private void storeDesign(int[] colors, int[] indices, int width, int height) {
		Map<Integer, ArrayList<GridPoint>> stitches = new LinkedHashMap<>();
		List<Integer> colorIds = new ArrayList<>();
		for (int color : colors) {
			colorIds.add(color);
			stitches.put(color, new ArrayList<GridPoint>());
		}
		ArrayList<GridPoint> eraser = new ArrayList<>();
		stitches.put(CrossStitchEditorApplication.ERASER, eraser);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = indices[y * width + x];
				ArrayList<GridPoint> list = index < 0 ? eraser : stitches.get(colors[index]);
				list.add(new GridPoint(x, y));
			}
		}

		app.setNewDesign(new StitchData(stitches), width, height, colorIds, null, app.getPaletteName(), "current");
		app.saveDesignAsCurrent();
	}

	private static float clamp(float value) {
		return Math.min(Math.max(value, 0.0f), 1.0f);
	}

	private Bitmap cropBitmap(Bitmap bitmap) {
		float cropWidth = crop.width();
		float cropHeight = crop.height();
		if (!(cropWidth > 0) || !(cropHeight > 0) || Float.isInfinite(cropWidth) || Float.isInfinite(cropHeight))
			return bitmap;

		int left = Math.round(clamp(crop.left) * bitmap.getWidth());
		int top = Math.round(clamp(crop.top) * bitmap.getHeight());
		int right = Math.round(clamp(crop.right) * bitmap.getWidth());
		int bottom = Math.round(clamp(crop.bottom) * bitmap.getHeight());
		if (right <= left || bottom <= top)
			return bitmap;

		return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
	}
}
