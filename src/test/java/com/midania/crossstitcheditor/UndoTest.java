/*
 * Robolectric checks, with native graphics, that each kind of edit in the editor can be undone and
 * redone, and that changes reach the current file. createDesign starts the app, builds the 4 × 4
 * design from a picture and keeps the activity and its DesignView. A test then picks a tool and a
 * colour, takes a snapshot with state, edits by tapping or dragging, and calls assertUndoRedo to
 * compare the undo and redo results with the snapshots. The buttons are pressed through their ids,
 * so both the history and the buttons' enabled state are exercised.
 */
package com.midania.crossstitcheditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J28 undo and redo of each kind of change, J25 mark all / clear all and J34 unsaved actions. The
 * design: red columns 0-1, blue columns 2-3 above a green bottom row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UndoTest {
	/**
	 * Set by createDesign. view must be fetched again after another screen has replaced the
	 * editor.
	 */
	private MainActivity activity;
	private DesignView view;

	private void createDesign() throws IOException {
		activity = AppTestSupport.start();
		AppTestSupport.createDesignFromPicture(activity, AppTestSupport.threeColourPicture(), 4, 4);
		view = activity.findViewById(R.id.design_view_designer);
	}

	/**
	 * Every cell with its colour, type and mark, the lines and the palette, in a fixed order.
	 */
	private static String state() {
		CrossStitchEditorApplication app = AppTestSupport.app();
		List<String> items = new ArrayList<>();
		for (Map.Entry<Integer, ArrayList<GridPoint>> entry : app.getDesign().stitches.entrySet()) {
			for (GridPoint cell : entry.getValue()) {
				// One entry per cell: its coordinates, its colour in hex, its stitch type and
				// whether it is marked.
				items.add(cell.first + "," + cell.second + " " + Integer.toHexString(entry.getKey()) + " " + cell.type + " " + cell.highlighted);
			}
		}
		for (Map.Entry<Integer, ArrayList<LineSegment>> entry : app.getDesign().backStitches.entrySet()) {
			for (LineSegment line : entry.getValue()) {
				// Back stitch lines appear as their serialized text, trimmed.
				items.add(Integer.toHexString(entry.getKey()) + " " + line.toSerializedString(0).trim());
			}
		}
		// Sorting means map and list order cannot make equal designs compare unequal. The palette
		// is appended in its own order, so a changed or reordered palette also shows.
		Collections.sort(items);
		return items + " " + app.getColorIds();
	}

	/**
	 * The last action changed the design from before: undo gives before back, redo the change.
	 */
	private void assertUndoRedo(String before) {
		String after = state();
		// Checks first that the edit changed something; otherwise undo and redo would pass
		// trivially.
		assertNotEquals(before, after);
		AppTestSupport.click(activity, R.id.button_undo);
		assertEquals(before, state());
		AppTestSupport.click(activity, R.id.button_redo);
		assertEquals(after, state());
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	@Test
	public void j28UndoRedoRestoreAndButtonsFollowHistory() throws IOException {
		createDesign();
		// A fresh design has no history, so both buttons start disabled.
		assertFalse(enabled(R.id.button_undo));
		assertFalse(enabled(R.id.button_redo));
		AppTestSupport.tool(activity, DesignView.EditTool.FILL_CELL);
		// colorAt(3, 0) is blue in this design, so the fill turns the red cell 0,0 blue.
		CrossStitchEditorApplication.setSelectedColor(AppTestSupport.colorAt(3, 0));
		String before = state();
		AppTestSupport.tap(view, 0, 0);
		String after = state();
		assertEquals(AppTestSupport.colorAt(3, 0), AppTestSupport.colorAt(0, 0));
		assertTrue(enabled(R.id.button_undo));
		assertFalse(enabled(R.id.button_redo));

		AppTestSupport.click(activity, R.id.button_undo);
		assertEquals(before, state());
		assertFalse(enabled(R.id.button_undo));
		assertTrue(enabled(R.id.button_redo));
		AppTestSupport.click(activity, R.id.button_redo);
		assertEquals(after, state());
		assertTrue(enabled(R.id.button_undo));
		assertFalse(enabled(R.id.button_redo));

		// a new change drops what could be redone; a new design has no history
		AppTestSupport.click(activity, R.id.button_undo);
		AppTestSupport.tap(view, 1, 0);
		assertFalse(enabled(R.id.button_redo));
		// A new design resets the history.
		AppTestSupport.createEmptyDesign(activity, 4, 4);
		assertFalse(enabled(R.id.button_undo));
		assertFalse(enabled(R.id.button_redo));
	}

	@Test
	public void j28UndoRedoShapeAndFloodFill() throws IOException {
		createDesign();
		CrossStitchEditorApplication.setSelectedColor(AppTestSupport.colorAt(3, 3));
		AppTestSupport.tool(activity, DesignView.EditTool.DRAW_SHAPE);
		String before = state();
		AppTestSupport.drag(view, 0, 0, 2, 2);
		// The green shape dragged from 0,0 to 2,2 covers cell 1,1.
		assertEquals(AppTestSupport.colorAt(3, 3), AppTestSupport.colorAt(1, 1));
		assertUndoRedo(before);

		AppTestSupport.tool(activity, DesignView.EditTool.FILL_AREA);
		before = state();
		// A flood fill from the blue cell 3,0 spreads through the connected blue cells and reaches
		// 2,2 above the green row.
		AppTestSupport.tap(view, 3, 0);
		assertEquals(AppTestSupport.colorAt(3, 3), AppTestSupport.colorAt(2, 2));
		assertUndoRedo(before);
	}

	@Test
	public void j28UndoRedoStitchTypeAndCompleteness() throws IOException {
		createDesign();
		AppTestSupport.tool(activity, DesignView.EditTool.EDIT_TYPE);
		AppTestSupport.click(activity, R.id.StitchModeStitch);
		// A half stitch in stitch mode changes one cell, and area mode then changes the whole area
		// tapped.
		AppTestSupport.click(activity, R.id.StitchTypeHalfLeft);
		String before = state();
		AppTestSupport.tap(view, 0, 0);
		assertUndoRedo(before);

		AppTestSupport.click(activity, R.id.StitchModeArea);
		before = state();
		AppTestSupport.tap(view, 3, 0);
		assertUndoRedo(before);

		AppTestSupport.tool(activity, DesignView.EditTool.EDIT_COMPLETENESS);
		// Marking a single stitch and marking a whole area are separate undoable changes.
		AppTestSupport.click(activity, R.id.mark_stitch_button);
		before = state();
		AppTestSupport.tap(view, 0, 0);
		assertUndoRedo(before);

		AppTestSupport.click(activity, R.id.mark_area_button);
		before = state();
		AppTestSupport.tap(view, 3, 0);
		assertUndoRedo(before);
	}

	@Test
	public void j28UndoRedoCutAndPasteWithItsColours() throws IOException {
		createDesign();
		AppTestSupport.tool(activity, DesignView.EditTool.COPY_PASTE);
		AppTestSupport.click(activity, R.id.copyPasteCut);
		String before = state();
		// A cut from 0,0 to 2,2 and then a paste at 2,0, each undone and redone on its own.
		AppTestSupport.drag(view, 0, 0, 2, 2);
		assertUndoRedo(before);

		AppTestSupport.click(activity, R.id.copyPastePaste);
		before = state();
		AppTestSupport.tap(view, 2, 0);
		assertUndoRedo(before);

		// copy the green row; on the colours screen remove green and add a colour; paste green back
		int green = AppTestSupport.colorAt(3, 3);
		AppTestSupport.click(activity, R.id.copyPasteCopy);
		AppTestSupport.drag(view, 2, 3, 4, 4);
		AppTestSupport.openScreen(activity, 3);
		ListView list = activity.findViewById(R.id.colorList);
		// The list row for green is found by green's palette index, and removing it needs the
		// confirm dialog.
		list.getChildAt(AppTestSupport.app().getColorIds().indexOf(green)).performClick();
		AppTestSupport.click(activity, R.id.colorRemove);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.click(activity, R.id.colorAdd);
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView choices = picker.findViewById(R.id.colorList);
		choices.getChildAt(0).performClick();
		// The first colour the picker offers is added, and its value is kept for the last check.
		int added = (Integer) choices.getItemAtPosition(0);
		picker.dismiss();
		AppTestSupport.openScreen(activity, 2);
		// Returning to the editor builds a new DesignView, so the field is refreshed.
		view = activity.findViewById(R.id.design_view_designer);
		AppTestSupport.tool(activity, DesignView.EditTool.COPY_PASTE);
		AppTestSupport.click(activity, R.id.copyPastePaste);
		before = state();
		AppTestSupport.tap(view, 0, 0);
		// Pasting the copied green cells brings green back into the palette, and undo must remove
		// it again because state includes the palette.
		assertTrue(AppTestSupport.app().getColorIds().contains(green));
		assertUndoRedo(before);

		// back to before the colour was added: drawing with it still works
		AppTestSupport.click(activity, R.id.button_undo);
		AppTestSupport.click(activity, R.id.button_undo);
		CrossStitchEditorApplication.setSelectedColor(added);
		AppTestSupport.tool(activity, DesignView.EditTool.FILL_CELL);
		AppTestSupport.tap(view, 0, 0);
		assertEquals(added, AppTestSupport.colorAt(0, 0));
	}

	@Test
	public void j28UndoRedoLineAndEraser() throws IOException {
		createDesign();
		CrossStitchEditorApplication.setSelectedColor(AppTestSupport.colorAt(3, 0));
		AppTestSupport.tool(activity, DesignView.EditTool.DRAW_LINE);
		String before = state();
		// A blue line dragged from 0,0 to 2,0.
		AppTestSupport.drag(view, 0, 0, 2, 0);
		assertUndoRedo(before);

		CrossStitchEditorApplication.setSelectedColor(CrossStitchEditorApplication.ERASER);
		before = state();
		// With the eraser selected, a single tap is also one undoable change.
		AppTestSupport.tap(view, 0, 0);
		assertUndoRedo(before);
	}

	@Test
	public void j25MarkAllClearAllAndUndo() throws IOException {
		createDesign();
		AppTestSupport.tool(activity, DesignView.EditTool.EDIT_COMPLETENESS);
		// Marks every cell, so no entry is left unmarked, and undo must unmark them all.
		AppTestSupport.click(activity, R.id.completed_button);
		String all = state();
		assertFalse(all.contains("false"));
		AppTestSupport.click(activity, R.id.button_undo);
		assertFalse(state().contains("true"));
		AppTestSupport.click(activity, R.id.button_redo);
		assertEquals(all, state());

		// Clearing all marks must be undone back to the fully marked state.
		AppTestSupport.click(activity, R.id.clear_all_button);
		assertFalse(state().contains("true"));
		AppTestSupport.click(activity, R.id.button_undo);
		assertEquals(all, state());
	}

	/**
	 * J34 unsaved actions setting: after that many changes the design is kept for J2's restore.
	 */
	@Test
	public void j34UnsavedActionsKeepTheDesignInCurrent() throws IOException {
		createDesign();
		// After 2 unsaved changes the design is written to current. The file is deleted first, so
		// its reappearance shows the write.
		AppTestSupport.app().getPreferences().edit().putString("unsavedActions", "2").commit();
		File current = new File(AppTestSupport.designRoot(), "current/current.cst.bmp");
		current.delete();
		AppTestSupport.tool(activity, DesignView.EditTool.FILL_CELL);
		CrossStitchEditorApplication.setSelectedColor(AppTestSupport.colorAt(3, 0));
		AppTestSupport.tap(view, 0, 0);
		// One change is below the setting, so nothing is written yet.
		assertFalse(current.exists());
		AppTestSupport.tap(view, 0, 1);
		int index = AppTestSupport.app().getColorIds().indexOf(AppTestSupport.colorAt(3, 0));
		List<String> lines = Files.readAllLines(current.toPath());
		// The file lists each changed cell by its coordinates and its palette index.
		assertTrue(lines.contains("0 0 " + index + " 0 0"));
		assertTrue(lines.contains("0 1 " + index + " 0 0"));
	}
}
