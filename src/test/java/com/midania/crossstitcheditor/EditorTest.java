/*
 * Drives the editor through its views under Robolectric, on a design built from a generated
 * picture, and checks the design's stitch lists, the selected colour and rendered pixels. Each
 * test first calls openEditor, which sets the activity and view fields that the other helpers
 * read. The option helpers search only the options frame, so a tool must be chosen before clicking
 * or typing into its options. The cell helpers read AppTestSupport.app().getDesign().stitches, a
 * map from colour to the cells of that colour, so they see each edit once the tap or drag has been
 * idled.
 */
package com.midania.crossstitcheditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The editor and its tools, on a 6x5 design made from a picture: columns 0-2 white, columns 3-5
 * black in rows 0-1 and yellow in rows 2-4.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	private static final int WHITE = Color.WHITE;
	private static final int BLACK = Color.BLACK;
	/**
	 * An opaque ARGB value, distinct from Color.YELLOW, which the minimap check compares against
	 * instead.
	 */
	private static final int YELLOW = 0xFFFFEB3B;

	private MainActivity activity;
	private DesignView view;

	/**
	 * Must run before any other helper: it sets activity and view, and the tests expect each cell
	 * of the new design to take its pixel's colour.
	 */
	private void openEditor(int width, int height) throws IOException {
		activity = AppTestSupport.start();
		AppTestSupport.createDesignFromPicture(activity, picture(width, height), width, height);
		view = activity.findViewById(R.id.design_view_designer);
	}

	/**
	 * Columns from width/2 on are coloured, and rows below 2*height/5 (integer division) are
	 * black. For 6x5 that is columns 3-5 with rows 0-1 black; for 12x12 it is columns 6-11 with
	 * rows 0-3 black, since 24/5 = 4.
	 */
	private static Bitmap picture(int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(WHITE);
		for (int x = width / 2; x < width; x++) {
			for (int y = 0; y < height; y++) {
				picture.setPixel(x, y, y < 2 * height / 5 ? BLACK : YELLOW);
			}
		}
		return picture;
	}

	/** A view of the current tool's options. */
	private <T extends View> T option(int id) {
		// Searching from the options frame keeps the lookup to the tool now shown, and the
		// assertion fails at once when that tool has no such option.
		T option = activity.findViewById(R.id.options_screen_frame).findViewById(id);
		assertNotNull(option);
		return option;
	}

	private void click(int optionId) {
		option(optionId).performClick();
		// Idling runs what the click posted before the test reads the result.
		AppTestSupport.idle();
	}

	/** Types the value into the picker's text field, as a user does. */
	private void type(int pickerId, int value) {
		NumberPicker picker = option(pickerId);
		// The text field is found among the picker's children instead of calling setValue, so the
		// value goes through the picker's own input handling.
		for (int i = 0; i < picker.getChildCount(); i++) {
			if (picker.getChildAt(i) instanceof EditText) {
				EditText input = (EditText) picker.getChildAt(i);
				input.requestFocus();
				input.setText(String.valueOf(value));
				// Clearing focus ends the edit as a user leaving the field would; the assertion
				// below then confirms the picker took the value.
				input.clearFocus();
			}
		}
		assertEquals(value, picker.getValue());
	}

	/**
	 * Scans every colour's list; indexOf matches by coordinates through Pair equality, and null
	 * comes back when no list holds the cell.
	 */
	private static GridPoint cell(int x, int y) {
		for (ArrayList<GridPoint> cells : AppTestSupport.app().getDesign().stitches.values()) {
			int index = cells.indexOf(Pair.create(x, y));
			if (index != -1) {
				return cells.get(index);
			}
		}
		return null;
	}

	/**
	 * A colour absent from the map makes get return null, so this suits only colours that have a
	 * list.
	 */
	private static int count(int color) {
		return AppTestSupport.app().getDesign().stitches.get(color).size();
	}

	/**
	 * Sums all lists. With each cell in one list this stays 30 on the 6x5 design, so the tests use
	 * it to show an edit moved cells between lists without adding or dropping any.
	 */
	private static int cellCount() {
		int count = 0;
		for (ArrayList<GridPoint> cells : AppTestSupport.app().getDesign().stitches.values()) {
			count += cells.size();
		}
		return count;
	}

	/**
	 * Draws the view into an offscreen bitmap of its current size; NATIVE graphics mode gives real
	 * pixels to compare.
	 */
	private Bitmap render() {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Coordinates are in the target's own pixels, unlike AppTestSupport.tap, which the tests give
	 * cell coordinates.
	 */
	private static void tapAt(View target, float x, float y) {
		AppTestSupport.touch(target, MotionEvent.ACTION_DOWN, x, y);
		AppTestSupport.touch(target, MotionEvent.ACTION_UP, x, y);
		AppTestSupport.idle();
	}

	/** Taps the zoom slider at one of its nine stops. */
	private static void seekTo(SeekBar seek, int stop) {
		// Stop s lands at s/8 of the track inside the padding, so stop 0 is the left end and stop
		// 8 the right; stop 5 gives the 2.0 scale checked below.
		int width = seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight();
		tapAt(seek, seek.getPaddingLeft() + width * stop / 8f, seek.getHeight() / 2f);
	}

	@Test
	public void j18ZoomChangesCellSizeAndMinimapTapScrolls() throws IOException {
		openEditor(6, 5);
		// the minimap: one pixel a cell
		ImageView map = activity.findViewById(R.id.hintImage_imageView);
		Bitmap bitmap = ((BitmapDrawable) map.getDrawable()).getBitmap();
		// One pixel per cell: 6x5 for the 6x5 design, with pixel (4,0) showing a black cell.
		assertEquals(6, bitmap.getWidth());
		assertEquals(5, bitmap.getHeight());
		assertEquals(WHITE, bitmap.getPixel(0, 0));
		assertEquals(BLACK, bitmap.getPixel(4, 0));

		AppTestSupport.tool(activity, DesignView.EditTool.MOVE);
		SeekBar seek = option(R.id.seekZoom);
		seekTo(seek, 5);
		assertEquals(2.0f, DesignView.getScaleFactor(), 0);
		// The 32-pixel cells of scale 1.0, confirmed by the width check further down, double to
		// 64.
		assertEquals(64, DesignView.getSquareSize());
		assertEquals("200%", ((TextView) option(R.id.tvPercent)).getText().toString());
		// The view is the cells plus a 36-pixel margin on each side: 72 + 384 = 456.
		assertEquals(2 * 36 + 6 * 64, view.getWidth());
		// now the minimap frames the visible part
		assertEquals(Color.YELLOW, ((BitmapDrawable) map.getDrawable()).getBitmap().getPixel(0, 0));
		// a tap on its last column scrolls as far right as five visible columns allow
		float[] matrix = new float[9];
		map.getImageMatrix().getValues(matrix);
		// The image matrix's scale (entries 0 and 4) and translation (entries 2 and 5) map the
		// centre of minimap pixel (5.5, 0.5) into view coordinates, padding added.
		tapAt(map, map.getPaddingLeft() + matrix[2] + 5.5f * matrix[0], map.getPaddingTop() + matrix[5] + 0.5f * matrix[4]);
		// The expected 100 is one 36-pixel margin plus one 64-pixel column.
		assertEquals(36 + 64, activity.findViewById(R.id.horizontalScroll).getScrollX());
		assertEquals(36 + 64, (int) DesignView.scrollPosition.first);

		click(R.id.rb100);
		assertEquals(1.0f, DesignView.getScaleFactor(), 0);
		// Back at 1.0 the width is 72 + 6 * 32 = 264.
		assertEquals(2 * 36 + 6 * 32, view.getWidth());
		seekTo(seek, 0);
		assertEquals(DesignView.MIN_SCALE, DesignView.getScaleFactor(), 0);
		AppTestSupport.click(activity, R.id.fab_zoom_reset);
		assertEquals(1.0f, DesignView.getScaleFactor(), 0);

		// the scroll listener that both scroll views add to the window goes with the editor
		seekTo(seek, 8);
		View horizontal = activity.findViewById(R.id.horizontalScroll);
		ViewTreeObserver window = horizontal.getViewTreeObserver();
		// Counted before the swipes, so the checks measure what scrolling and leaving the editor
		// change.
		int listeners = scrollListeners(window);
		swipe(horizontal, -80, 0);
		swipe(horizontal, 0, -80);
		assertTrue(horizontal.getScrollX() > 0);
		assertTrue(activity.findViewById(R.id.verticalScroll).getScrollY() > 0);
		// One more listener after scrolling; opening screen 0 removes it, back to the earlier
		// count.
		assertEquals(listeners + 1, scrollListeners(window));
		AppTestSupport.openScreen(activity, 0);
		assertEquals(listeners, scrollListeners(window));
	}

	/**
	 * Moves from (150,150) in two steps, half the distance and then all of it; a negative dx drags
	 * left, which raises the horizontal scroll.
	 */
	private static void swipe(View target, float dx, float dy) {
		AppTestSupport.touch(target, MotionEvent.ACTION_DOWN, 150, 150);
		AppTestSupport.touch(target, MotionEvent.ACTION_MOVE, 150 + dx / 2, 150 + dy / 2);
		AppTestSupport.touch(target, MotionEvent.ACTION_MOVE, 150 + dx, 150 + dy);
		AppTestSupport.touch(target, MotionEvent.ACTION_UP, 150 + dx, 150 + dy);
		AppTestSupport.idle();
	}

	private static int scrollListeners(ViewTreeObserver observer) {
		// Reads the observer's private listener list by name; the field is null until a listener
		// is added, which counts as 0, otherwise its size() is called.
		Object listeners = ReflectionHelpers.getField(observer, "mOnScrollChangedListeners");
		return listeners == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(listeners, "size");
	}

	@Test
	public void j19PickTakesTheColourOfTheTappedStitch() throws IOException {
		openEditor(6, 5);
		// A starting colour unlike either picked colour shows each pick changed it.
		CrossStitchEditorApplication.setSelectedColor(0);
		AppTestSupport.tool(activity, DesignView.EditTool.PICK_COLOR);
		// The pick tool shows no options fragment.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.options_screen_frame));
		AppTestSupport.tap(view, 4, 0);
		assertEquals(BLACK, (int) CrossStitchEditorApplication.getSelectedColor());
		AppTestSupport.tap(view, 4, 3);
		assertEquals(YELLOW, (int) CrossStitchEditorApplication.getSelectedColor());
		// Picking changes no stitch: the white area keeps its 3 * 5 = 15 cells.
		assertEquals(15, count(WHITE));
	}

	@Test
	public void j20PenFillsOneCellOrADiscOfItsWidth() throws IOException {
		openEditor(6, 5);
		CrossStitchEditorApplication.setSelectedColor(BLACK);
		AppTestSupport.tool(activity, DesignView.EditTool.FILL_CELL);
		AppTestSupport.tap(view, 1, 0);
		// A width-1 pen fills the tapped cell and leaves its neighbours white.
		assertEquals(BLACK, (int) AppTestSupport.colorAt(1, 0));
		assertEquals(WHITE, (int) AppTestSupport.colorAt(0, 0));
		assertEquals(WHITE, (int) AppTestSupport.colorAt(2, 0));
		// a colour outside the palette (a recent colour of another design) has no stitch list:
		// the pen of either width leaves the cells where they are
		CrossStitchEditorApplication.setSelectedColor(Color.RED);
		AppTestSupport.tap(view, 0, 0);
		assertEquals(WHITE, (int) AppTestSupport.colorAt(0, 0));

		type(R.id.penWidthPicker, 3);
		AppTestSupport.tap(view, 1, 2);
		assertEquals(30, cellCount());
		CrossStitchEditorApplication.setSelectedColor(YELLOW);
		AppTestSupport.tap(view, 1, 2);
		// Width 3 around (1,2) covers columns 0-2 and rows 1-3, a full 3x3 block; (1,0) keeps the
		// black of the first tap and (1,4) lies outside.
		for (int x = 0; x < 3; x++) {
			for (int y = 1; y < 4; y++) {
				assertEquals(YELLOW, (int) AppTestSupport.colorAt(x, y));
			}
		}
		assertEquals(BLACK, (int) AppTestSupport.colorAt(1, 0));
		assertEquals(WHITE, (int) AppTestSupport.colorAt(1, 4));
		// Cells moved into yellow's list without the total changing.
		assertEquals(30, cellCount());
	}

	@Test
	public void j21LineHasWidthAndAnchorsAndTheEraserRemovesIt() throws IOException {
		openEditor(6, 5);
		CrossStitchEditorApplication.setSelectedColor(BLACK);
		AppTestSupport.tool(activity, DesignView.EditTool.DRAW_LINE);
		// Width 3 is stored as a stroke width of 0.3, as asserted below.
		type(R.id.npLineWidth, 3);
		AppTestSupport.drag(view, 0, 0, 2, 2);
		// The live list from the design, so later sizes are read through this same reference.
		List<LineSegment> lines = AppTestSupport.app().getDesign().backStitches.get(BLACK);
		assertEquals(1, lines.size());
		// The ends land on grid points in cell units, not pixels.
		assertEquals(new PointF(0, 0), lines.get(0).getStart());
		assertEquals(new PointF(2, 2), lines.get(0).getEnd());
		assertEquals(0.3f, lines.get(0).getStrokeWidth(), 0.001f);

		// the bottom right corner as the beginning anchor: the line starts half a cell in
		click(R.id.rbBeginningAnchor);
		GridView anchors = ShadowDialog.getLatestDialog().findViewById(R.id.anchors_gridView);
		// Item 3 of the anchor grid is the bottom right corner; clicking it closes the dialog.
		anchors.performItemClick(anchors.getAdapter().getView(3, null, anchors), 3, 3);
		AppTestSupport.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		AppTestSupport.drag(view, 3, 2, 5, 4);
		assertEquals(2, lines.size());
		// From cell (3,2) with that anchor the start moves half a cell, to (3.5, 2.5).
		assertEquals(new PointF(3.5f, 2.5f), lines.get(1).getStart());

		CrossStitchEditorApplication.setSelectedColor(CrossStitchEditorApplication.ERASER);
		// The eraser tapped on (1,1), a cell the first line crosses, removes that line and shifts
		// the second to index 0.
		AppTestSupport.tap(view, 1, 1);
		assertEquals(1, lines.size());
		assertEquals(new PointF(3.5f, 2.5f), lines.get(0).getStart());
	}

	@Test
	public void j22FloodFillStopsAtOtherColours() throws IOException {
		openEditor(6, 5);
		// a black stitch apart from the black area
		CrossStitchEditorApplication.setSelectedColor(BLACK);
		AppTestSupport.tool(activity, DesignView.EditTool.FILL_CELL);
		AppTestSupport.tap(view, 0, 4);

		CrossStitchEditorApplication.setSelectedColor(WHITE);
		AppTestSupport.tool(activity, DesignView.EditTool.FILL_AREA);
		// The area fill has no options fragment either.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.options_screen_frame));
		// Filling from (4,1) whitens the connected black block, columns 3-5 rows 0-1, but not the
		// separate stitch at (0,4), which alone keeps black's list at one cell.
		AppTestSupport.tap(view, 4, 1);
		for (int x = 3; x < 6; x++) {
			assertEquals(WHITE, (int) AppTestSupport.colorAt(x, 0));
			assertEquals(WHITE, (int) AppTestSupport.colorAt(x, 1));
			assertEquals(YELLOW, (int) AppTestSupport.colorAt(x, 2));
		}
		assertEquals(BLACK, (int) AppTestSupport.colorAt(0, 4));
		assertEquals(1, count(BLACK));
		// Still 30: the fill moved six cells from black to white.
		assertEquals(30, cellCount());

		// a colour outside the palette fills nothing, and the area keeps its stitches
		CrossStitchEditorApplication.setSelectedColor(Color.RED);
		AppTestSupport.tap(view, 4, 3);
		assertEquals(YELLOW, (int) AppTestSupport.colorAt(4, 3));
		assertEquals(30, cellCount());
	}

	@Test
	public void j23RectanglesAndEllipsesFilledOrOutlined() throws IOException {
		openEditor(6, 5);
		AppTestSupport.tool(activity, DesignView.EditTool.DRAW_SHAPE);
		// corners snap to the grid: 3x3 cells from (0,0)
		click(R.id.rbRectAll);
		CrossStitchEditorApplication.setSelectedColor(BLACK);
		// Grid corners (0,0) and (3,3) enclose cells 0-2 each way, so (0,3) stays white.
		AppTestSupport.drag(view, 0, 0, 3, 3);
		assertEquals(BLACK, (int) AppTestSupport.colorAt(1, 1));
		assertEquals(BLACK, (int) AppTestSupport.colorAt(2, 2));
		assertEquals(WHITE, (int) AppTestSupport.colorAt(0, 3));

		click(R.id.rbRectBorder);
		CrossStitchEditorApplication.setSelectedColor(YELLOW);
		// The border of the same block turns the edge cells yellow while the centre (1,1) keeps
		// its black.
		AppTestSupport.drag(view, 0, 0, 3, 3);
		assertEquals(YELLOW, (int) AppTestSupport.colorAt(1, 0));
		assertEquals(YELLOW, (int) AppTestSupport.colorAt(2, 2));
		assertEquals(BLACK, (int) AppTestSupport.colorAt(1, 1));

		// 5x5 cells: an ellipse leaves the corner cells
		click(R.id.rbEllipseAll);
		CrossStitchEditorApplication.setSelectedColor(BLACK);
		// Corners (0,0) and (5,5) enclose cells 0-4; (0,0) keeps the yellow border and (4,4) its
		// picture yellow, while the edge midpoints (2,0) and (4,2) turn black.
		AppTestSupport.drag(view, 0, 0, 5, 5);
		assertEquals(YELLOW, (int) AppTestSupport.colorAt(0, 0));
		assertEquals(YELLOW, (int) AppTestSupport.colorAt(4, 4));
		assertEquals(BLACK, (int) AppTestSupport.colorAt(2, 0));
		assertEquals(BLACK, (int) AppTestSupport.colorAt(4, 2));

		click(R.id.rbEllipseBorder);
		CrossStitchEditorApplication.setSelectedColor(WHITE);
		// The white outline takes the edge midpoints; the inside cells (2,2) and (1,1) keep the
		// black fill.
		AppTestSupport.drag(view, 0, 0, 5, 5);
		assertEquals(WHITE, (int) AppTestSupport.colorAt(2, 0));
		assertEquals(WHITE, (int) AppTestSupport.colorAt(0, 2));
		assertEquals(BLACK, (int) AppTestSupport.colorAt(2, 2));
		assertEquals(BLACK, (int) AppTestSupport.colorAt(1, 1));
	}

	@Test
	public void j24StitchTypePerStitchAndPerArea() throws IOException {
		openEditor(6, 5);
		CrossStitchEditorApplication.setSelectedColor(BLACK);
		AppTestSupport.tool(activity, DesignView.EditTool.EDIT_TYPE);
		click(R.id.StitchTypeHalfLeft);
		click(R.id.StitchModeStitch);
		// Stitch mode changes the tapped cell's type; its neighbour (1,2) stays a cross.
		AppTestSupport.tap(view, 1, 1);
		assertEquals(GridPoint.StitchType.HalfLeft, cell(1, 1).type);
		assertEquals(GridPoint.StitchType.Cross, cell(1, 2).type);

		click(R.id.StitchTypeHalfRight);
		click(R.id.StitchModeArea);
		// Area mode changes the whole yellow block, rows 2-4 of columns 3-5, and leaves the black
		// rows above as crosses.
		AppTestSupport.tap(view, 4, 3);
		for (int x = 3; x < 6; x++) {
			assertEquals(GridPoint.StitchType.HalfRight, cell(x, 2).type);
			assertEquals(GridPoint.StitchType.HalfRight, cell(x, 4).type);
			assertEquals(GridPoint.StitchType.Cross, cell(x, 1).type);
		}
		// The type tool changes no colour: yellow keeps 9 cells and the selected colour stays
		// black.
		assertEquals(9, count(YELLOW));
		assertEquals(BLACK, (int) CrossStitchEditorApplication.getSelectedColor());

		click(R.id.StitchTypeCross);
		click(R.id.StitchModeStitch);
		AppTestSupport.tap(view, 4, 3);
		// Back in stitch mode, (4,3) turns to a cross while (4,2) stays a half stitch.
		assertEquals(GridPoint.StitchType.Cross, cell(4, 3).type);
		assertEquals(GridPoint.StitchType.HalfRight, cell(4, 2).type);
	}

	@Test
	public void j25MarkStitchAndArea() throws IOException {
		openEditor(6, 5);
		AppTestSupport.tool(activity, DesignView.EditTool.EDIT_COMPLETENESS);
		click(R.id.mark_stitch_button);
		// Marking a stitch highlights the tapped cell but not its neighbour.
		AppTestSupport.tap(view, 1, 1);
		assertTrue(cell(1, 1).highlighted);
		assertFalse(cell(1, 2).highlighted);

		click(R.id.mark_area_button);
		// Marking an area from (4,0) highlights the connected black block, rows 0-1 of columns
		// 3-5, but not the yellow below or the white cells.
		AppTestSupport.tap(view, 4, 0);
		for (int x = 3; x < 6; x++) {
			assertTrue(cell(x, 0).highlighted);
			assertTrue(cell(x, 1).highlighted);
			assertFalse(cell(x, 2).highlighted);
		}
		assertFalse(cell(0, 0).highlighted);
	}

	@Test
	public void j26CopyCutPasteAndTheirToasts() throws IOException {
		openEditor(6, 5);
		AppTestSupport.tool(activity, DesignView.EditTool.COPY_PASTE);
		click(R.id.copyPasteCopy);
		// As with shapes, the drag between grid corners (3,0) and (5,2) takes a 2x2 block of black
		// cells; copying leaves black's six cells in place.
		AppTestSupport.drag(view, 3, 0, 5, 2);
		assertEquals(6, count(BLACK));
		click(R.id.copyPastePaste);
		// The checks place the pasted 2x2 block on columns 0-1 and rows 2-3 for a tap on (1,3),
		// and the total stays 30 as cells change lists.
		AppTestSupport.tap(view, 1, 3);
		assertEquals(BLACK, (int) AppTestSupport.colorAt(0, 2));
		assertEquals(BLACK, (int) AppTestSupport.colorAt(1, 3));
		assertEquals(WHITE, (int) AppTestSupport.colorAt(2, 2));
		assertEquals(WHITE, (int) AppTestSupport.colorAt(0, 4));
		assertEquals(30, cellCount());

		click(R.id.copyPasteCut);
		// Cutting the 2x2 block between corners (3,3) and (5,5) leaves eraser cells; (5,3) and
		// (3,2) lie outside it and stay yellow.
		AppTestSupport.drag(view, 3, 3, 5, 5);
		assertEquals(CrossStitchEditorApplication.ERASER, (int) AppTestSupport.colorAt(3, 3));
		assertEquals(CrossStitchEditorApplication.ERASER, (int) AppTestSupport.colorAt(4, 4));
		assertEquals(YELLOW, (int) AppTestSupport.colorAt(5, 3));
		assertEquals(YELLOW, (int) AppTestSupport.colorAt(3, 2));

		// a new design starts with an empty clipboard
		AppTestSupport.createDesignFromPicture(activity, picture(6, 5), 6, 5);
		view = activity.findViewById(R.id.design_view_designer);
		AppTestSupport.tool(activity, DesignView.EditTool.COPY_PASTE);
		click(R.id.copyPastePaste);
		AppTestSupport.tap(view, 1, 1);
		assertEquals(activity.getString(R.string.error_clipboard_is_empty), ShadowToast.getTextOfLatestToast());

		// copied here, pasted into a design of another fabric
		click(R.id.copyPasteCopy);
		AppTestSupport.drag(view, 0, 0, 2, 2);
		// What is written here is what the app reads after the delete below, as the Pastel fabric
		// name shows.
		try (FileWriter out = new FileWriter(new File(AppTestSupport.designRoot(), "current/current.cst.bmp"))) {
			out.write("1 1\nPastel\n1\n-8262 0 1 Peach\n1\n0 0 0 0 0\n0\n");
		}
		// Reading the file needs the storage permission granted first.
		shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		AppTestSupport.openScreen(activity, 0);
		AppTestSupport.click(activity, R.id.DeleteDesignButton);
		assertEquals("Pastel", AppTestSupport.app().getFabricName());
		view = activity.findViewById(R.id.design_view_designer);
		AppTestSupport.tool(activity, DesignView.EditTool.COPY_PASTE);
		click(R.id.copyPastePaste);
		AppTestSupport.tap(view, 0, 0);
		// The clipboard copied from the old design is still there, so the paste gives the
		// different-size toast rather than the empty one.
		assertEquals(activity.getString(R.string.error_copy_paste_different_size), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j27TextIsStampedInItsSizeAndStyle() throws IOException {
		// On 12x12, columns 6-11 are black in rows 0-3 and yellow below, leaving columns 0-5 all
		// white.
		openEditor(12, 12);
		CrossStitchEditorApplication.setSelectedColor(BLACK);
		AppTestSupport.tool(activity, DesignView.EditTool.DRAW_TEXT);
		((EditText) option(R.id.text_to_render)).setText("I");
		// Plain text must blacken some cells to serve as the baseline.
		int plain = stamp();
		assertTrue(plain > 0);
		// Each style is switched on, measured and switched off again, so every measurement differs
		// from plain in one setting.
		click(R.id.button_bold);
		assertTrue(stamp() > plain);
		click(R.id.button_bold);
		click(R.id.button_strike);
		assertTrue(stamp() > plain);
		click(R.id.button_strike);
		click(R.id.button_underline);
		assertTrue(stamp() > plain);
		click(R.id.button_underline);
		// A size of 20 stamps more cells than the plain size.
		type(R.id.number_picker, 20);
		assertTrue(stamp() > plain);
		// no font folder here: the font list still takes the default font
		FontRegistry.initFonts();
	}

	/** Taps the text onto the white half and returns how many of its cells turned black, then undoes. */
	private int stamp() {
		// (3,6) lies in the white half, so each black cell in columns 0-5 comes from the text.
		AppTestSupport.tap(view, 3, 6);
		int stamped = 0;
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 12; y++) {
				stamped += AppTestSupport.colorAt(x, y) == BLACK ? 1 : 0;
			}
		}
		// 144 = 12 * 12: the stamp moved cells between lists without adding any.
		assertEquals(144, cellCount());
		AppTestSupport.click(activity, R.id.button_undo);
		// Undo must bring back the picture's 6 * 4 = 24 black cells, so the next stamp starts from
		// the same design.
		assertEquals(6 * 4, count(BLACK));
		return stamped;
	}

	@Test
	public void j29ToolsDrawerSwitchesMenuAndKeepScreenOn() throws IOException {
		openEditor(6, 5);
		// the first editor start shows the tools drawer once
		DrawerLayout tools = (DrawerLayout) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		assertTrue(tools.isDrawerOpen(Gravity.RIGHT));
		// Showing the drawer records the tool_options_learned preference.
		assertTrue(AppTestSupport.app().getPreferences().getBoolean("tool_options_learned", false));

		Bitmap before = render();
		activity.findViewById(R.id.gridSwitch).performClick();
		activity.findViewById(R.id.colorsSwitch).performClick();
		Bitmap after = render();
		// the line between cells (0,0) and (1,0), the middle of yellow cell (4,3)
		assertNotEquals(WHITE, before.getPixel(36 + 32, 36 + 16));
		// x 68 is the line one 32-pixel cell past the 36-pixel margin and y 52 the middle of row
		// 0; (180, 148) is the middle of cell (4,3). With grid and colours off, both read white.
		assertEquals(WHITE, after.getPixel(36 + 32, 36 + 16));
		assertEquals(YELLOW, before.getPixel(36 + 4 * 32 + 16, 36 + 3 * 32 + 16));
		assertEquals(WHITE, after.getPixel(36 + 4 * 32 + 16, 36 + 3 * 32 + 16));
		activity.findViewById(R.id.iconsSwitch).performClick();
		// The icons switch also changes the drawing.
		assertFalse(render().sameAs(after));

		activity.findViewById(R.id.currentActionSwitch).performClick();
		activity.findViewById(R.id.recentColorsViewSwitch).performClick();
		// Idling a second lets the slide animations finish before the translations are read: the
		// action button moves right and the recent colours view left.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(activity.findViewById(R.id.fab).getTranslationX() > 0);
		assertTrue(activity.findViewById(R.id.recent_colors_view).getTranslationX() < 0);

		// the menu item closes and opens the tools drawer, once the navigation drawer is closed
		AppTestSupport.settle((DrawerLayout) activity.findViewById(R.id.drawer_layout));
		Toolbar bar = activity.findViewById(R.id.action_bar);
		// The menu handles the item and each press toggles the tools drawer: closed, then open
		// again.
		assertTrue(bar.getMenu().performIdentifierAction(R.id.action_show_recent_colors, 0));
		AppTestSupport.settle(tools);
		assertFalse(tools.isDrawerOpen(Gravity.RIGHT));
		bar.getMenu().performIdentifierAction(R.id.action_show_recent_colors, 0);
		AppTestSupport.settle(tools);
		assertTrue(tools.isDrawerOpen(Gravity.RIGHT));

		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// The keep-screen-on flag starts clear; the preference takes effect when screen 2 is
		// opened.
		assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
		AppTestSupport.app().getPreferences().edit().putBoolean("screenKeepOn", true).commit();
		AppTestSupport.openScreen(activity, 2);
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
	}
}
