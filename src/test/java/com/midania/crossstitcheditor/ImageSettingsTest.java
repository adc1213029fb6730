/*
 * Tests the picture-to-design screen under Robolectric: the preview's turns, mirrors, saturation
 * and crop, the size fields with their range, aspect lock and unit labels, the palette and
 * colour-count spinners, and Dithering.reduce. Each screen test starts the activity, picks a
 * generated picture with known colour regions, adjusts the controls and calls
 * AppTestSupport.create with a size. cells() then turns the design's colour-to-cells map into a
 * grid of rows, so one run can be compared by position with a plain or transformed one.
 */
package com.midania.crossstitcheditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSettingsTest {
	/** 40x20: red top left, blue top right, green bottom left, white bottom right. */
	private static Bitmap quadrants() {
		// Each 20x10 quadrant has its own colour, so a turn or mirror shows at any pixel well
		// inside one.
		Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 40; x++) {
				picture.setPixel(x, y, y < 10 ? (x < 20 ? Color.RED : Color.BLUE) : (x < 20 ? Color.GREEN : Color.WHITE));
			}
		}
		return picture;
	}

	/** Hue across, brightness down. */
	private static Bitmap rainbow() {
		// Hue runs 6 degrees a column, 0 to 354 over 60 columns; brightness falls from 1 to 1 -
		// 29/40 = 0.275, so no pixel is black.
		Bitmap picture = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 60; x++) {
				picture.setPixel(x, y, Color.HSVToColor(new float[]{x * 6, 1, 1 - y / 40f}));
			}
		}
		return picture;
	}

	private static Bitmap shown(View preview) {
		return ((BitmapDrawable) ((ImageViewSelectable) preview).getDrawable()).getBitmap();
	}

	/** The colour of every cell of the design, checking that each cell is in exactly one list. */
	private static int[][] cells() {
		// Indexed [y][x]: rows by height, columns by width.
		int[][] grid = new int[CrossStitchEditorApplication.getHeight()][CrossStitchEditorApplication.getWidth()];
		int count = 0;
		for (Map.Entry<Integer, ArrayList<GridPoint>> entry : AppTestSupport.app().getDesign().stitches.entrySet()) {
			for (GridPoint p : entry.getValue()) {
				// A cell met again finds its slot already set and fails here when the first colour
				// is nonzero; the total below then needs one entry per cell, 8 * 2 = 16 for an 8x2
				// design.
				assertEquals(0, grid[p.second][p.first]);
				grid[p.second][p.first] = entry.getKey();
				count++;
			}
		}
		assertEquals(grid.length * grid[0].length, count);
		return grid;
	}

	private static void select(Spinner spinner, int position) {
		// Idling lets the spinner's selection listener run before the test goes on.
		spinner.setSelection(position);
		AppTestSupport.idle();
	}

	/** Drags on the preview between fractions of the shown picture. */
	private static void dragOnPreview(MainActivity activity, float fromX, float fromY, float toX, float toY) {
		// Fractions are of the shown image's bounds, not the view; values under 0 or over 1 start
		// or end the drag outside the picture.
		ImageViewSelectable preview = activity.findViewById(R.id.preview);
		Rect bounds = ImageViewSelectable.getImageBounds(preview);
		AppTestSupport.touch(preview, MotionEvent.ACTION_DOWN, bounds.left + fromX * bounds.width(), bounds.top + fromY * bounds.height());
		AppTestSupport.touch(preview, MotionEvent.ACTION_MOVE, bounds.left + toX * bounds.width(), bounds.top + toY * bounds.height());
		AppTestSupport.touch(preview, MotionEvent.ACTION_UP, bounds.left + toX * bounds.width(), bounds.top + toY * bounds.height());
		AppTestSupport.idle();
	}

	@Test
	public void j16PreviewTurnsMirrorsDesaturatesAndCrops() throws IOException {
		MainActivity activity = AppTestSupport.start();
		AppTestSupport.pickPicture(activity, quadrants());
		View preview = activity.findViewById(R.id.preview);
		// (5,5) lies inside the red top-left quadrant.
		assertEquals(Color.RED, shown(preview).getPixel(5, 5));

		AppTestSupport.click(activity, R.id.rotate_right);
		// A quarter turn makes 40x20 into 20x40.
		assertEquals(20, shown(preview).getWidth());
		assertEquals(40, shown(preview).getHeight());
		AppTestSupport.click(activity, R.id.rotate_left);
		assertEquals(40, shown(preview).getWidth());
		AppTestSupport.click(activity, R.id.flip_h);
		// Mirrored left to right, (5,5) shows the blue quadrant; mirrored top to bottom as well,
		// the white one.
		assertEquals(Color.BLUE, shown(preview).getPixel(5, 5));
		AppTestSupport.click(activity, R.id.flip_v);
		assertEquals(Color.WHITE, shown(preview).getPixel(5, 5));

		SeekBar saturation = activity.findViewById(R.id.zoomSeekBar);
		// Touching the far left end sets the bar to its lowest value.
		AppTestSupport.touch(saturation, MotionEvent.ACTION_DOWN, 0, saturation.getHeight() / 2f);
		AppTestSupport.touch(saturation, MotionEvent.ACTION_UP, 0, saturation.getHeight() / 2f);
		AppTestSupport.idle();
		// After both mirrors (35,5) shows the green quadrant, so equal channels that are not white
		// show desaturation rather than a white quadrant.
		int grey = shown(preview).getPixel(35, 5);
		assertEquals(Color.red(grey), Color.green(grey));
		assertEquals(Color.red(grey), Color.blue(grey));
		assertNotEquals(Color.WHITE, grey);

		// a fresh screen, the right half dragged: only the right half's colours are left in each row
		AppTestSupport.openScreen(activity, 1);
		// From the middle to past the right and both edges: the blue top right and the white
		// bottom right.
		dragOnPreview(activity, 0.5f, -0.1f, 1.1f, 1.1f);
		AppTestSupport.create(activity, 8, 2);
		int[][] grid = cells();
		for (int[] row : grid) {
			for (int color : row) {
				assertEquals(row[0], color);
			}
		}
		// Row 0 comes from the blue quarter and row 1 from the white, so they differ.
		assertNotEquals(grid[0][0], grid[1][0]);
	}

	@Test
	public void j16SizeFieldsRangeAspectLockAndUnits() throws IOException {
		// At 11 stitches an inch, 110 stitches are 10 in or 25.4 cm, and 55 are 5 in or 12.7 cm.
		AppTestSupport.app().getPreferences().edit().putString("fabricCount", "11").commit();
		MainActivity activity = AppTestSupport.start();
		AppTestSupport.pickPicture(activity, quadrants());
		EditText width = activity.findViewById(R.id.sizeX);
		EditText height = activity.findViewById(R.id.sizeY);

		width.setText("25");
		// 250 is accepted but 2501 is refused, leaving the text unchanged, and 0 clears the field.
		width.getText().append("0");
		assertEquals("250", width.getText().toString());
		width.getText().append("1");
		assertEquals("250", width.getText().toString());
		width.setText("0");
		assertEquals("", width.getText().toString());

		// locked: the height follows the width in the picture's proportions
		assertFalse(height.isEnabled());
		width.setText("110");
		// Locked to the 40x20 picture's 2:1 proportions, width 110 gives height 55.
		assertEquals("55", height.getText().toString());
		boolean imperial = UnitSystem.getDefault() == UnitSystem.IMPERIAL;
		// The unit labels follow the default unit system.
		assertEquals(imperial ? "10.0 in" : "25.4 cm", ((TextView) activity.findViewById(R.id.sizeXUnit)).getText().toString());
		assertEquals(imperial ? "5.0 in" : "12.7 cm", ((TextView) activity.findViewById(R.id.sizeYUnit)).getText().toString());

		// a square selection makes the height equal to the width
		dragOnPreview(activity, 0.25f, 0.25f, 0.5f, 0.75f);
		assertEquals("110", height.getText().toString());

		// a quarter turn swaps the proportions
		AppTestSupport.click(activity, R.id.rotate_right);
		// 220 = 110 * 40 / 20, the turned picture's proportions.
		assertEquals("220", height.getText().toString());

		// unlocked: the height is typed, in range
		AppTestSupport.click(activity, R.id.keepAspect);
		assertTrue(height.isEnabled());
		height.setText("300");
		// 300 is out of range and cleared; a typed 7 then stays when the width changes, since the
		// lock is off.
		assertEquals("", height.getText().toString());
		height.setText("7");
		width.setText("30");
		assertEquals("7", height.getText().toString());
	}

	@Test
	public void j17CreatesPatternInChosenPaletteAndColourCount() throws IOException {
		MainActivity activity = AppTestSupport.start();
		AppTestSupport.pickPicture(activity, rainbow());
		// Palette position 1 gives a palette containing 0xFFFFD1DC; colour-count position 1 gives
		// 4 colours here and position 0 gives 2.
		select((Spinner) activity.findViewById(R.id.paletteSpinner), 1);
		select((Spinner) activity.findViewById(R.id.colorsSpinner), 1);
		AppTestSupport.create(activity, 20, 10);

		// Creating switches the container to the editor.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditorFragment);
		assertEquals(20, CrossStitchEditorApplication.getWidth());
		assertEquals(10, CrossStitchEditorApplication.getHeight());
		List<Integer> pastel = AppTestSupport.app().getPaletteColors();
		assertTrue(pastel.contains(0xFFFFD1DC));
		List<Integer> colors = AppTestSupport.app().getColorIds();
		// Every used colour is from the palette, and every cell has a used colour.
		assertTrue(pastel.containsAll(colors));
		assertEquals(4, colors.size());
		for (int[] row : cells()) {
			for (int color : row) {
				assertTrue(colors.contains(color));
			}
		}

		AppTestSupport.openScreen(activity, 1);
		select((Spinner) activity.findViewById(R.id.colorsSpinner), 0);
		AppTestSupport.create(activity, 20, 10);
		assertEquals(2, AppTestSupport.app().getColorIds().size());
		assertTrue(pastel.containsAll(AppTestSupport.app().getColorIds()));
	}

	@Test
	public void j17WithoutPictureEmptyDesignAndBadSizesGiveToast() throws IOException {
		MainActivity activity = AppTestSupport.start();
		// An empty 12x7 design puts every cell in the eraser list.
		AppTestSupport.createEmptyDesign(activity, 12, 7);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditorFragment);
		for (int[] row : cells()) {
			for (int color : row) {
				assertEquals(CrossStitchEditorApplication.ERASER, color);
			}
		}
		assertEquals(12, CrossStitchEditorApplication.getWidth());

		StitchData design = AppTestSupport.app().getDesign();
		AppTestSupport.openScreen(activity, 1);
		// A zero width is refused with a toast, leaving the same design object, its size and its
		// 12 * 7 = 84 eraser cells.
		AppTestSupport.create(activity, 0, 5);
		assertEquals(activity.getString(R.string.set_target_size_toast), ShadowToast.getTextOfLatestToast());
		assertSame(design, AppTestSupport.app().getDesign());
		assertEquals(12, CrossStitchEditorApplication.getWidth());
		assertEquals(7, CrossStitchEditorApplication.getHeight());
		assertEquals(12 * 7, design.stitches.get(CrossStitchEditorApplication.ERASER).size());

		// a wide picture: the locked height of width 1 rounds to 0
		Bitmap wide = Bitmap.createBitmap(100, 2, Bitmap.Config.ARGB_8888);
		AppTestSupport.pickPicture(activity, wide);
		// Reset so that the toast checked below can only come from the next create.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.sizeX)).setText("1");
		// Locked to 100x2, width 1 gives 1 * 2 / 100 = 0.02, which rounds to 0, and create refuses
		// that too.
		assertEquals("0", ((EditText) activity.findViewById(R.id.sizeY)).getText().toString());
		AppTestSupport.click(activity, R.id.createButton);
		assertEquals(activity.getString(R.string.set_target_size_toast), ShadowToast.getTextOfLatestToast());
		assertSame(design, AppTestSupport.app().getDesign());
	}

	@Test
	public void j16j17TurnsFlipsAndCropLandOnTheRightCells() throws IOException {
		MainActivity activity = AppTestSupport.start();
		AppTestSupport.pickPicture(activity, quadrants());
		// Colour-count position 2 keeps the quadrants apart: row 0 differs at its ends, and the
		// rows differ at column 0.
		select((Spinner) activity.findViewById(R.id.colorsSpinner), 2);
		AppTestSupport.create(activity, 8, 2);
		int[][] plain = cells();
		assertNotEquals(plain[0][0], plain[0][7]);
		assertNotEquals(plain[0][0], plain[1][0]);

		AppTestSupport.openScreen(activity, 1);
		AppTestSupport.click(activity, R.id.flip_h);
		AppTestSupport.create(activity, 8, 2);
		int[][] flipped = cells();
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 8; x++) {
				// Mirroring reverses each row: cell x takes plain's cell 7 - x.
				assertEquals(plain[y][7 - x], flipped[y][x]);
			}
		}

		// a clockwise turn: the left column becomes the top row
		AppTestSupport.openScreen(activity, 1);
		AppTestSupport.click(activity, R.id.rotate_right);
		AppTestSupport.create(activity, 2, 8);
		int[][] turned = cells();
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 2; x++) {
				// Turned row y reads plain's column y from bottom to top, so turned[0] is
				// {plain[1][0], plain[0][0]}.
				assertEquals(plain[1 - x][y], turned[y][x]);
			}
		}

		// the crop is taken from the turned picture: its top half is the picture's left half
		AppTestSupport.openScreen(activity, 1);
		AppTestSupport.click(activity, R.id.rotate_right);
		// The drag covers the full width and the top half of the turned picture, reaching past its
		// edges.
		dragOnPreview(activity, -0.1f, -0.1f, 1.1f, 0.5f);
		AppTestSupport.create(activity, 2, 8);
		int[][] cropped = cells();
		for (int y = 0; y < 8; y++) {
			// Each of the 8 rows is plain's left column read bottom to top.
			assertArrayEquals(new int[]{plain[1][0], plain[0][0]}, cropped[y]);
		}
	}

	@Test
	public void j17ReduceMapsToNearestColourAndDiffusesError() {
		int[] palette = {Color.BLACK, Color.WHITE, Color.RED};
		int[] pixels = new int[64];
		Arrays.fill(pixels, Color.rgb(128, 128, 128));
		// reduce returns one palette index per pixel.
		int[] plain = Dithering.reduce(pixels, 8, 8, palette, Dithering.Algorithm.None);
		int[] dithered = Dithering.reduce(pixels, 8, 8, palette, Dithering.Algorithm.JarvisJudiceNinke);
		int black = 0;
		for (int i = 0; i < 64; i++) {
			// Grey 128 is 128 from black on each channel and 127 from white, so without dithering
			// each pixel maps to white, index 1.
			assertEquals(1, plain[i]);
			assertNotEquals(2, dithered[i]);
			black += dithered[i] == 0 ? 1 : 0;
		}
		// Error diffusion mixes black and white without red, roughly half black: between 21 and 43
		// of the 64.
		assertTrue(black > 20 && black < 44);

		int[] mixed = {Color.rgb(200, 40, 30), Color.rgb(30, 30, 30), Color.TRANSPARENT};
		// (200,40,30) is nearest to red and (30,30,30) to black; the transparent pixel maps to -1.
		assertArrayEquals(new int[]{2, 0, -1}, Dithering.reduce(mixed, 3, 1, palette, Dithering.Algorithm.None));
	}
}
