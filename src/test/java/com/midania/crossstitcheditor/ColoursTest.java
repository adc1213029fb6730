/*
 * Drives the colours screen, the colour picker dialog and the recent-colours bar with real clicks
 * and touches, then checks the application's palette, its stitch map and the editor's drawn
 * pixels. Most tests start MainActivity through AppTestSupport and build a 4 × 4 design from the
 * three-colour picture. Helpers open the colours screen (drawer entry 3), read list rows as "name
 * (count)" text, open the picker from the add button, and draw the editor (drawer entry 2) into a
 * bitmap to sample cell centres. The shared activity field must be set by createDesign or start
 * before any helper runs. NATIVE graphics mode gives the drawn bitmap real pixels.
 */
package com.midania.crossstitcheditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J30 colours screen and J19 colour picker search and recent colours bar. The design: red
 * columns 0-1 (8 stitches), blue columns 2-3 (6) above a green bottom row (2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoursTest {
	/**
	 * Every helper finds its views through this activity, so it must be non-null before colours(),
	 * picker() or drawnAt() runs.
	 */
	private MainActivity activity;

	/**
	 * Keeps an activity a test has already started, as j30ColourScreenErrors does, so the design
	 * is built in the screen being checked.
	 */
	private CrossStitchEditorApplication createDesign() throws IOException {
		if (activity == null) {
			activity = AppTestSupport.start();
		}
		// The picture and the requested size are both 4 × 4, so pixels and cells match one to one,
		// which the counts 8, 6 and 2 rely on.
		AppTestSupport.createDesignFromPicture(activity, AppTestSupport.threeColourPicture(), 4, 4);
		return AppTestSupport.app();
	}

	/**
	 * Switches screens first and returns the list, so callers can keep the ListView and re-read it
	 * after later clicks.
	 */
	private ListView colours() {
		AppTestSupport.openScreen(activity, 3);
		return activity.findViewById(R.id.colorList);
	}

	/**
	 * Reads attached child views rather than the adapter, so it reports only rows that are laid
	 * out, each as name, a space and the count text, e.g. "Red (8)".
	 */
	private List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.colorName)).getText() + " " + ((TextView) row.findViewById(R.id.colorStitchCount)).getText());
		}
		return rows;
	}

	/**
	 * The colour the editor draws in the middle of the cell.
	 */
	private List<Integer> drawnAt(int... cells) {
		AppTestSupport.openScreen(activity, 2);
		DesignView view = activity.findViewById(R.id.design_view_designer);
		// The bitmap has the view's own size, so every sampled cell centre must lie inside the
		// laid-out view.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		List<Integer> colors = new ArrayList<>();
		// Cells come as x,y pairs: drawnAt(1, 1, 2, 1) samples cell (1,1), then cell (2,1), each
		// at its centre truncated to whole pixels.
		for (int i = 0; i < cells.length; i += 2) {
			colors.add(shot.getPixel((int) AppTestSupport.cellX(view, cells[i]), (int) AppTestSupport.cellY(view, cells[i + 1])));
		}
		return colors;
	}

	private Dialog picker() {
		AppTestSupport.click(activity, R.id.colorAdd);
		// The latest shown dialog is taken to be the picker, so nothing else may open a dialog
		// between the click and this call.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void j30ListShowsCountsAndHiddenColoursDrawAsBackground() throws IOException {
		createDesign();
		// Ids are read from the stitch map, not hard-coded: the picture's blue is listed as
		// "Navy", so expected pixels use the colours the design actually holds.
		int red = AppTestSupport.colorAt(0, 0);
		int blue = AppTestSupport.colorAt(3, 0);
		ListView list = colours();
		assertEquals(Arrays.asList("Red (8)", "Navy (6)", "Green (2)"), rows(list));

		// Hiding row 0 (red) makes cell (1,1) draw as white background while cell (2,1) keeps its
		// blue.
		list.getChildAt(0).findViewById(R.id.colorVisibility).performClick();
		assertEquals(Arrays.asList(Color.WHITE, blue), drawnAt(1, 1, 2, 1));

		// all hidden, then all shown
		colours();
		// The colours screen is reopened because drawnAt left the editor showing; the first click
		// hides all colours, the second shows them again.
		AppTestSupport.click(activity, R.id.colorsVisibility);
		assertEquals(Arrays.asList(Color.WHITE, Color.WHITE), drawnAt(1, 1, 2, 1));
		colours();
		AppTestSupport.click(activity, R.id.colorsVisibility);
		assertEquals(Arrays.asList(red, blue), drawnAt(1, 1, 2, 1));
	}

	@Test
	public void j30AddRemoveColourAndChooseIcon() throws IOException {
		CrossStitchEditorApplication app = createDesign();
		ListView list = colours();
		Dialog picker = picker();
		ListView choices = picker.findViewById(R.id.colorList);
		// Two picker taps add two colours, giving 3 + 2 = 5 rows; the first one added becomes row
		// index 3 with count 0, having no stitches.
		choices.getChildAt(0).performClick();
		choices.getChildAt(1).performClick();
		int first = (Integer) choices.getItemAtPosition(0);
		picker.dismiss();
		AppTestSupport.idle();
		assertEquals(5, list.getChildCount());
		assertEquals(app.getColorName(first) + " (0)", rows(list).get(3));

		// remove green after confirmation: its stitches become empty cells
		int green = AppTestSupport.colorAt(3, 3);
		// Row index equals the colour's position in getColorIds, so this click selects green
		// before remove is pressed.
		list.getChildAt(app.getColorIds().indexOf(green)).performClick();
		AppTestSupport.click(activity, R.id.colorRemove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals(4, list.getChildCount());
		assertFalse(app.getColorIds().contains(green));
		// After the positive button the removed colour's cell (3,3) belongs to ERASER.
		assertEquals(CrossStitchEditorApplication.ERASER, AppTestSupport.colorAt(3, 3));

		// a symbol not in use yet for the first colour
		ImageButton icon = list.getChildAt(0).findViewById(R.id.colorIcon);
		Bitmap old = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		icon.performClick();
		AppTestSupport.idle();
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
		// With four colours left, the grid offers getColorCount() - 4 symbols, those not yet
		// taken.
		assertEquals(app.getColorCount() - 4, grid.getAdapter().getCount());
		Bitmap chosen = ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppTestSupport.idle();
		// The row is looked up again because the list rebinds its rows after the change;
		// assertSame then proves the row shows the very bitmap tapped in the grid.
		icon = list.getChildAt(0).findViewById(R.id.colorIcon);
		assertSame(chosen, ((BitmapDrawable) icon.getDrawable()).getBitmap());
		assertNotSame(old, chosen);
	}

	@Test
	public void j30ColourScreenErrors() throws IOException {
		// Started with no design, so the add button reports the null-colour error.
		activity = AppTestSupport.start();
		colours();
		AppTestSupport.click(activity, R.id.colorAdd);
		assertEquals(activity.getString(R.string.error_add_color_null), ShadowToast.getTextOfLatestToast());

		CrossStitchEditorApplication app = createDesign();
		ListView list = colours();
		// Selection 0 means no colour, so remove reports its error; row 0 is then selected and the
		// negative button leaves all three colours.
		CrossStitchEditorApplication.setSelectedColor(0);
		AppTestSupport.click(activity, R.id.colorRemove);
		assertEquals(activity.getString(R.string.error_remove_color_null), ShadowToast.getTextOfLatestToast());
		list.getChildAt(0).performClick();
		AppTestSupport.click(activity, R.id.colorRemove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(3, app.getColors().size());

		// every symbol in use: no icon dialog
		Dialog picker = picker();
		ListView choices = picker.findViewById(R.id.colorList);
		for (int i = 0; i < choices.getCount(); i++) {
			// Uses fresh adapter views instead of children so every picker entry is tapped,
			// including ones scrolled out of view; afterwards the palette is full.
			choices.getAdapter().getView(i, null, choices).performClick();
		}
		picker.dismiss();
		AppTestSupport.idle();
		assertEquals(app.getColorCount(), app.getColors().size());
		// Remembered so the icon click below can be shown to open no new dialog.
		Dialog last = ShadowDialog.getLatestDialog();
		list.getChildAt(0).findViewById(R.id.colorIcon).performClick();
		assertEquals(activity.getString(R.string.error_no_more_icons), ShadowToast.getTextOfLatestToast());
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void j19PickerSearchSelectsAndScrollsToTheColour() throws Exception {
		CrossStitchEditorApplication app = createDesign();
		colours();
		Dialog picker = picker();
		ColorAutoCompleteTextView search = picker.findViewById(R.id.colorSearchBox);
		search.setText("vend");
		// suggestions are filtered on a background thread
		for (int i = 0; i < 250 && search.getAdapter().getCount() != 1; i++) {
			Thread.sleep(20);
			AppTestSupport.idle();
		}
		search.showDropDown();
		AppTestSupport.idle();
		// The dropdown is a ListPopupWindow, tracked on the application's shadow.
		ListView suggestions = shadowOf(app).getLatestListPopupWindow().getListView();
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		// Idles a second of main-looper time so the picker's delayed scroll to the chosen colour
		// completes.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		int lavender = 0xFFE1BEE7;
		ListView choices = picker.findViewById(R.id.colorList);
		int position = ((ColorListAdapter) choices.getAdapter()).getPosition(lavender);
		// The list must have scrolled away from the top, the entry must be visible, and its row is
		// highlighted in light grey.
		assertTrue(choices.getFirstVisiblePosition() > 0);
		assertTrue(position >= choices.getFirstVisiblePosition() && position <= choices.getLastVisiblePosition());
		View row = choices.getChildAt(position - choices.getFirstVisiblePosition());
		assertEquals(Color.LTGRAY, ((ColorDrawable) row.getBackground()).getColor());
		picker.dismiss();
		AppTestSupport.idle();
		// Dismissing the picker is what adds the chosen colour to the design.
		assertTrue(app.getColorIds().contains(lavender));
	}

	@Test
	public void j19RecentColoursMostUsedFirstAndTapPicks() throws IOException {
		createDesign();
		RecentColorsView bar = activity.findViewById(R.id.recent_colors_view);
		int size = (int) activity.getResources().getDimension(R.dimen.recent_color_dimension);
		int margin = (int) activity.getResources().getDimension(R.dimen.recent_color_margin);
		List<Integer> picked = new ArrayList<>();
		for (int slot = 2; slot < 5; slot++) {
			// Centre of slot number slot: with size 40 and margin 4, slot 2 gives 4 + 2 × 44 + 20
			// = 112; x is the centre of the single column.
			float y = margin + slot * (size + margin) + size / 2f;
			AppTestSupport.touch(bar, MotionEvent.ACTION_DOWN, margin + size / 2f, y);
			AppTestSupport.touch(bar, MotionEvent.ACTION_UP, margin + size / 2f, y);
			picked.add(CrossStitchEditorApplication.getSelectedColor());
		}
		// Expected order follows stitch counts, red (8), blue (6), green (2), most used first.
		assertEquals(Arrays.asList(AppTestSupport.colorAt(0, 0), AppTestSupport.colorAt(3, 0), AppTestSupport.colorAt(3, 3)), picked);
	}
}
