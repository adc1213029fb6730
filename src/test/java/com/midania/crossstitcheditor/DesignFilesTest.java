/*
 * Exercises the design actions screen end to end: new and picture-based designs, save-as naming
 * rules, export, reload, delete, import of .xsd files and a denied permission, checking files
 * under designRoot(), toasts and dialogs. A synthetic .xsd pattern is built byte by byte by xsd()
 * through the little-endian Xsd writer, written to a temp file by file(), and loaded either
 * through loadDesign or through the import menu, after which assertImported checks what it must
 * yield. describe() reduces the whole design to an ordered string so a saved design can be
 * compared after reopening. Dialog helpers read and tap rows through the adapter and press the
 * positive button, idling after each step so posted work runs.
 */
package com.midania.crossstitcheditor;

import static com.midania.crossstitcheditor.AppTestSupport.app;
import static com.midania.crossstitcheditor.AppTestSupport.click;
import static com.midania.crossstitcheditor.AppTestSupport.create;
import static com.midania.crossstitcheditor.AppTestSupport.createEmptyDesign;
import static com.midania.crossstitcheditor.AppTestSupport.designRoot;
import static com.midania.crossstitcheditor.AppTestSupport.idle;
import static com.midania.crossstitcheditor.AppTestSupport.openScreen;
import static com.midania.crossstitcheditor.AppTestSupport.pickPicture;
import static com.midania.crossstitcheditor.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The design actions screen and the design files (J5–J12, J31, J32). LEGACY graphics: in NATIVE
 * mode BitmapFactory.decodeFile (the list thumbnails) needs --add-opens java.base/java.io on Java 17.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DesignFilesTest {
	/**
	 * Colour ids as the design stores them, with full alpha; RED carries the rgb given to the 666
	 * palette entry.
	 */
	private static final int BLACK = 0xFF000000;
	private static final int RED = 0xFFE31D42;
	/**
	 * The eight EMPTY words among the twelve CELLS are what become the eight ERASER cells
	 * assertImported expects.
	 */
	private static final int EMPTY = 0x0F000000;
	private static final int[] NO_KEY = {0, 0, 0, 0};
	/**
	 * Twelve cell words for the 4 × 3 grid in row order: (0,0) and (2,0) use palette 0, (1,0)
	 * palette 1, and (0,1) small record 0, matching cells(BLACK) and cells(RED) in assertImported.
	 */
	private static final int[] CELLS = {full(0), full(1), full(0), EMPTY, small(0), EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY, EMPTY};

	@Test
	public void j5LoadImageOpensImageSettingsWithThePicture() throws IOException {
		MainActivity activity = start();
		Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		pickPicture(activity, picture);

		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.preview)).getDrawable()).getBitmap();
		assertEquals(8, shown.getWidth());
		assertEquals(4, shown.getHeight());
		assertEquals("50", ((EditText) activity.findViewById(R.id.sizeY)).getText().toString());
		// With a picture loaded the action buttons are visible; j6 shows them invisible without
		// one.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons).getVisibility());
	}

	@Test
	public void j6NewDesignIsEmptyOfTheChosenSize() {
		// commit() writes synchronously, so the stored values are there before the activity starts
		// and reads them.
		app().getPreferences().edit().putBoolean("aspect", true).putInt("height", 7).commit();
		MainActivity activity = start();
		openScreen(activity, 0);
		click(activity, R.id.NewDesignButton);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttons).getVisibility());
		// no picture to keep the aspect of: the stored height is shown
		assertEquals("7", ((EditText) activity.findViewById(R.id.sizeY)).getText().toString());

		create(activity, 5, 3);
		assertEquals(5, CrossStitchEditorApplication.getWidth());
		assertEquals(3, CrossStitchEditorApplication.getHeight());
		assertTrue(app().getColors().isEmpty());
		// 5 × 3 gives 15 cells, all held by ERASER because nothing is stitched yet.
		assertEquals(15, app().getDesign().stitches.get(CrossStitchEditorApplication.ERASER).size());
		assertNotNull(activity.findViewById(R.id.design_view_designer));
	}

	@Test
	public void j7OpenSavedDesignFromTheList() throws IOException {
		MainActivity activity = started();
		loadPattern();
		// the completed flag, a chosen icon and a hidden colour are kept too
		app().getDesign().stitches.get(BLACK).get(1).highlighted = true;
		app().getColors().get(0).setIconIndex(7);
		app().getColors().get(1).setSelected(false);
		// describe() right after saving records the saved state; the new 3 × 3 design then
		// replaces it, so the reopen has to restore everything from disk.
		saveAs(activity, "rose");
		String saved = describe();
		createEmptyDesign(activity, 3, 3);

		openScreen(activity, 0);
		click(activity, R.id.OpenDesignButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// items() sorts design names, so the order is alphabetic whatever order the dialog uses.
		assertEquals(Arrays.asList("current", "rose"), items(dialog));
		View row = tapRow(dialog, "rose");
		assertEquals("rose: " + app().getString(R.string.design_summary, 4, 3, 2),
				((TextView) row.findViewById(R.id.textViewItem)).getText().toString());
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewItem)).getDrawable()).getBitmap();
		assertEquals(16, thumbnail.getWidth());

		ok(dialog);
		assertEquals("rose", CrossStitchEditorApplication.getDesignName());
		assertEquals(saved, describe());
		assertNotNull(activity.findViewById(R.id.design_view_designer));
	}

	@Test
	public void j8SaveAsRefusesEmptyNameAddsDateAndAsksBeforeOverwriting() {
		MainActivity activity = started();
		createEmptyDesign(activity, 3, 2);
		// Committed before Save As so the saved name gets the timestamp suffix the regex checks:
		// name, underscore, yyyy-MM-dd, underscore, HH-mm-ss.
		app().getPreferences().edit().putBoolean("uniqueNames", true).commit();
		openScreen(activity, 0);
		click(activity, R.id.SaveAsImageButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ok(dialog);
		assertEquals(app().getString(R.string.save_dialog_empty), ShadowToast.getTextOfLatestToast());
		// OK with an empty name only toasts; the dialog stays open for another try.
		assertTrue(dialog.isShowing());
		// a pasted name with a slash in it is refused
		((EditText) dialog.findViewById(R.id.xml_name)).setText("my/rose");
		// Read back empty, so the field's filter drops the whole pasted text, not just the slash.
		assertEquals("", ((EditText) dialog.findViewById(R.id.xml_name)).getText().toString());

		((EditText) dialog.findViewById(R.id.xml_name)).setText("rose");
		ok(dialog);
		String name = CrossStitchEditorApplication.getDesignName();
		assertTrue(name, name.matches("rose_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
		assertSaved(name);

		// An existing "tulip" folder makes the name taken; the second dialog starts with the last
		// saved name.
		assertTrue(new File(designRoot(), "tulip").mkdirs());
		click(activity, R.id.SaveAsImageButton);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = dialog.findViewById(R.id.xml_name);
		assertEquals(name, field.getText().toString());
		field.setText("tulip");
		ok(dialog);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.overwrite_dialog_title), shadowOf(confirm).getTitle().toString());
		// Nothing is written until the overwrite question is confirmed.
		assertFalse(new File(CrossStitchEditorApplication.getDesignFilePath("tulip")).exists());
		ok(confirm);
		assertSaved("tulip");
	}

	@Test
	public void j9j32SaveButtonExportsPicturesAndShowsThem() throws IOException {
		MainActivity activity = started();
		loadPattern();
		openScreen(activity, 0);
		click(activity, R.id.SaveButton);

		File folder = new File(designRoot(), "current");
		assertEquals(32, BitmapFactory.decodeFile(new File(folder, "current-preview.png").getPath()).getWidth());
		// The export writes into the current design's own folder; items() keeps .png lists in the
		// dialog's order, so the asserted order is the one the code produces.
		assertTrue(new File(folder, "current-pattern.png").isFile());
		assertEquals(Arrays.asList("current-preview.png", "current-palette.png", "current-pattern.png"),
				items(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void j10ReloadReopensTheDesignFromDisk() throws IOException {
		// A fresh start has no design name; earlier tests in this JVM may have left one.
		app().setNewDesign(new StitchData(), 0, 0, new ArrayList<Integer>(), null, "", "");
		MainActivity activity = started();
		openScreen(activity, 0);
		// With an empty design name the DeleteDesignButton action refuses with the empty-name
		// toast.
		click(activity, R.id.DeleteDesignButton);
		assertEquals(app().getString(R.string.str_saveas_empty_name_error_message), ShadowToast.getTextOfLatestToast());

		loadPattern();
		String saved = describe();
		// Removing BLACK changes the state; the same button then reloads from disk, bringing back
		// the string recorded before the removal.
		app().removeColor(BLACK);
		assertNotEquals(saved, describe());
		openScreen(activity, 0);
		click(activity, R.id.DeleteDesignButton);
		assertEquals(saved, describe());
		assertNotNull(activity.findViewById(R.id.design_view_designer));
	}

	@Test
	public void j11DeleteSavedDesignAfterConfirmation() {
		MainActivity activity = started();
		createEmptyDesign(activity, 3, 2);
		saveAs(activity, "rose");
		openScreen(activity, 0);
		click(activity, R.id.DeleteImageButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		tapRow(dialog, "rose");
		// The first OK only asks for confirmation, so the folder still exists until the second OK.
		ok(dialog);
		assertTrue(new File(designRoot(), "rose").exists());

		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(designRoot(), "rose").exists());
		assertEquals(app().getString(R.string.title_design_deleted) + ": rose", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j12ExportedPictureGoesToViewerThroughFileProvider() throws IOException {
		MainActivity activity = started();
		loadPattern();
		openScreen(activity, 0);
		click(activity, R.id.SaveButton);
		// Drops the activities started by the save so the next started activity is the viewer
		// intent.
		shadowOf(activity).clearNextStartedActivities();

		click(activity, R.id.ExportDesignButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		tapRow(dialog, "current-palette.png");
		ok(dialog);
		// The picture is handed over as a content URI from the app's FileProvider authority with
		// read permission granted, not as a file URI.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals("content", view.getData().getScheme());
		assertEquals(app().getString(R.string.filePickerProviderAuthority), view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void j31ImportXsdFromMenuAndRefuseOtherFiles() throws IOException {
		MainActivity activity = started();
		importFile(activity, file(".xsd", xsd(0x0510, NO_KEY, CELLS)));
		assertImported();
		assertNotNull(activity.findViewById(R.id.design_view_designer));

		// A .txt file is refused with the wrong-type toast.
		importFile(activity, file(".txt", new byte[] {1, 2, 3}));
		assertEquals(app().getString(R.string.wrong_file_type_error), ShadowToast.getTextOfLatestToast());
	}

	// Rules J31 rests on: cell words decoded with a non-zero key that carries across blocks (an
	// empty block among them), and a repeat marker.
	@Test
	public void xsdCellsDecodeWithKeyAndRepeats() throws IOException {
		start();
		int[] key = {0x12345678, 0x0BADF00D, 0x7EADBEEF, 0x01020304};
		// Blocks of 3, 0 and 4 words; the same cells as CELLS are expected, so decoding must carry
		// the key across the empty block and expand the marker.
		app().loadDesign(file(".xsd", xsd(0x0510, key, new int[] {full(0), full(1), full(0)}, new int[0],
				new int[] {EMPTY, small(0), 0x40000000 | (7 << 16), EMPTY})).getPath());
		assertImported();
	}

	// J31, J4: a file without the pattern signature leaves an empty design and no editor.
	@Test
	public void xsdWithBadSignatureLeavesEmptyDesign() throws IOException {
		MainActivity activity = started();
		createEmptyDesign(activity, 3, 2);
		openScreen(activity, 0);
		// Only the signature differs; twelve zero words follow, and the result is an empty design
		// with the editor view removed.
		importFile(activity, file(".xsd", xsd(0x0511, NO_KEY, new int[12])));
		assertTrue(app().getDesign().isEmpty());
		assertNull(activity.findViewById(R.id.design_view_designer));
	}

	// J8: saveDesign gives 2 when the design's folder is missing; MainActivity shows the error.
	@Test
	public void saveIntoMissingFolderGivesErrorDialog() throws IOException {
		MainActivity activity = start();
		createEmptyDesign(activity, 3, 2);
		assertEquals(2, app().saveDesign(new File(designRoot(), "missing/missing.cst.bmp").getPath()));
		assertEquals("current", CrossStitchEditorApplication.getDesignName());

		// A plain file named "blocked" sits where the design's folder would go, so onSaveDesign
		// fails with the general error and the name stays "current".
		assertTrue(new File(designRoot(), "blocked").createNewFile());
		activity.onSaveDesign("blocked");
		idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.error_title), shadowOf(error).getTitle().toString());
		assertEquals(app().getString(R.string.error_message), shadowOf(error).getMessage().toString());
		assertEquals("current", CrossStitchEditorApplication.getDesignName());

		// a preview that cannot be written (code 3) gives its dialog and no "saved" toast
		assertTrue(new File(designRoot(), "nopreview/preview.jpeg").mkdirs());
		// Clearing earlier toasts lets the null check prove no "saved" toast appeared.
		ShadowToast.reset();
		activity.onSaveDesign("nopreview");
		idle();
		error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.path_error_title), shadowOf(error).getTitle().toString());
		assertNull(ShadowToast.getLatestToast());
	}

	// J7: a denied storage permission only tells the user.
	@Test
	public void deniedStoragePermissionGivesToast() {
		MainActivity activity = start();
		openScreen(activity, 0);
		click(activity, R.id.OpenDesignButton);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] denied = new int[request.requestedPermissions.length];
		// Every requested permission is answered as denied.
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		idle();
		assertEquals(app().getString(R.string.str_storage_access_needed), ShadowToast.getTextOfLatestToast());
	}

	private static MainActivity started() {
		MainActivity activity = start();
		// Granted so the file-list actions proceed without a permission request.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return activity;
	}

	/** The pattern of xsd(), imported as "current". */
	private static void loadPattern() throws IOException {
		app().loadDesign(file(".xsd", xsd(0x0510, NO_KEY, CELLS)).getPath());
	}

	/** The save dialog's own callback. */
	private static void saveAs(MainActivity activity, String name) {
		activity.onSaveDesign(name);
		idle();
	}

	private static void assertSaved(String name) {
		assertTrue(new File(CrossStitchEditorApplication.getDesignFilePath(name)).isFile());
		assertTrue(new File(CrossStitchEditorApplication.getPreviewPath(name)).isFile());
		assertEquals(app().getString(R.string.saved_title) + " " + name, ShadowToast.getTextOfLatestToast());
	}

	private static void ok(AlertDialog dialog) {
		// Idling lets work posted by the click, such as follow-up dialogs and toasts, run before
		// the caller checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static List<String> items(AlertDialog dialog) {
		ListAdapter adapter = ((ListView) dialog.findViewById(R.id.list_view)).getAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add((String) adapter.getItem(i));
		}
		// Design names are sorted, exported picture names kept in dialog order; the list must hold
		// at least one item for get(0).
		if (!items.get(0).endsWith(".png")) {
			Collections.sort(items);
		}
		return items;
	}

	private static View tapRow(AlertDialog dialog, String name) {
		ListView list = dialog.findViewById(R.id.list_view);
		// The loop ends only on a match, so name must be among the items; a fresh row view is
		// built and clicked, then returned so callers can read its text and thumbnail.
		for (int i = 0; ; i++) {
			if (list.getAdapter().getItem(i).equals(name)) {
				View row = list.getAdapter().getView(i, null, list);
				row.performClick();
				return row;
			}
		}
	}

	private static void importFile(MainActivity activity, File file) {
		shadowOf(activity).clickMenuItem(R.id.import_project);
		ShadowActivity shadow = shadowOf(activity);
		// Answers the chooser started by the menu item with RESULT_OK and the file's URI, as a
		// picker would.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	private static File file(String suffix, byte[] bytes) throws IOException {
		// The suffix is what separates the accepted .xsd from the refused .txt.
		File file = File.createTempFile("pattern", suffix);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Size, palette, and every colour's cells and back stitches, in a fixed order. */
	private static String describe() {
		StringBuilder text = new StringBuilder(CrossStitchEditorApplication.getWidth() + "x" + CrossStitchEditorApplication.getHeight());
		for (ColorEntry entry : app().getColors()) {
			// Name, icon index and visibility are included so the j7 changes to the palette must
			// survive a save and reopen.
			text.append(' ').append(entry.getColor()).append(entry.getName()).append(entry.getIconIndex()).append(entry.isSelected());
		}
		// TreeMap orders colours by id and cells are sorted, so the string does not depend on map
		// or list order.
		for (Map.Entry<Integer, ArrayList<GridPoint>> entry : new TreeMap<>(app().getDesign().stitches).entrySet()) {
			List<String> cells = new ArrayList<>();
			for (GridPoint cell : entry.getValue()) {
				cells.add(cell.first + "," + cell.second + cell.type + cell.highlighted);
			}
			Collections.sort(cells);
			text.append(entry.getKey()).append(cells);
		}
		for (Map.Entry<Integer, ArrayList<LineSegment>> entry : new TreeMap<>(app().getDesign().backStitches).entrySet()) {
			for (LineSegment line : entry.getValue()) {
				text.append(entry.getKey()).append(line.toSerializedString(0));
			}
		}
		return text.toString();
	}

	private static List<String> cells(int color) {
		List<String> cells = new ArrayList<>();
		// Each cell becomes "x,y type", sorted; the colour must have a list in the stitch map.
		for (GridPoint cell : app().getDesign().stitches.get(color)) {
			cells.add(cell.first + "," + cell.second + " " + cell.type);
		}
		Collections.sort(cells);
		return cells;
	}

	/** What the 4 × 3 pattern of xsd() holds. */
	private static void assertImported() {
		assertEquals(4, CrossStitchEditorApplication.getWidth());
		assertEquals(3, CrossStitchEditorApplication.getHeight());
		assertEquals(Arrays.asList(BLACK, RED), app().getColorIds());
		assertEquals("310 Black", app().getColors().get(0).getName());
		assertEquals("666 Bright Red", app().getColors().get(1).getName());
		assertEquals(Arrays.asList("0,0 Cross", "2,0 Cross"), cells(BLACK));
		assertEquals(Arrays.asList("0,1 HalfLeft", "1,0 Cross"), cells(RED));
		// 12 cells minus the 4 stitched ones leaves 8 for ERASER.
		assertEquals(8, app().getDesign().stitches.get(CrossStitchEditorApplication.ERASER).size());
		List<LineSegment> lines = app().getDesign().backStitches.get(RED);
		assertEquals(1, lines.size());
		assertEquals("0 0 4 2 0 0.2\n", lines.get(0).toSerializedString(0));
	}

	private static int full(int index) {
		// Puts the palette index in the upper 16 bits: full(1) is 0x00010000.
		return index << 16;
	}

	private static int small(int record) {
		// Sets the top bit with the record number in the upper bits: small(0) is 0x80000000.
		return 0x80000000 | (record << 16);
	}

	/**
	 * A 4 × 3 pattern (xsd-format.md) with the palette 310 Black and 666 Bright Red, one "\" record
	 * in 666 and one back stitch (0,0)-(2,1) in 666; its cell words go in the given blocks, each
	 * word encoded with the key made from r.
	 */
	private static byte[] xsd(int signature, int[] r, int[]... blocks) {
		Xsd x = new Xsd();
		// The signature comes first so xsdWithBadSignatureLeavesEmptyDesign can change only it; 4
		// and 3 are the grid size assertImported checks.
		x.u16(signature).zeros(0x2E5 - 2).u16(4).u16(3).u32(1).u16(1).u16(14).u16(14).zeros(6).u16(2);
		paletteItem(x, "310", "Black", 0x000000);
		paletteItem(x, "666", "Bright Red", 0xE31D42);
		x.zeros(2 * 2 + 2 * 9 * 2 + 2 * 16 + 240 * 117 + 2 * 12 + 380 + 56);
		x.string("Aida 14", 41).rgb(0xFFFFFF).zeros(65);
		x.zeros(41 + 41 + 41 + 201 + 2049 + 6 + 41 + 206 + 52 + 30 + 16414 + 512);
		// The four r words are written ahead of the cells so the reader can rebuild the key from
		// them.
		for (int value : r) {
			x.u32(value);
		}
		// Each step shifts left by 8, so only r[0]'s low byte survives, followed by bits 8-15 of
		// r[1], bits 16-23 of r[2] and the low byte of r[3]; the test key gives 0x78, 0xF0, 0xAD,
		// 0x04, so key is 0x78F0AD04.
		int key = r[0] << 8;
		key = (key | ((r[1] >>> 8) & 0xFF)) << 8;
		key = (key | ((r[2] >>> 16) & 0xFF)) << 8;
		key |= r[3] & 0xFF;
		int r0 = r[0];
		int j = 0;
		// Each block is prefixed by its word count; key, r0 and j are never reset between blocks,
		// so the stream continues across them, empty ones included.
		for (int[] block : blocks) {
			x.u32(block.length);
			for (int word : block) {
				// Each word is XORed with the current key and the running r0, which grows by r[1]
				// after every word.
				x.u32(word ^ key ^ r0);
				// Rotation amount comes from r[j / 4] shifted right by j % 4; for j = 0 with the
				// test key it is 0x12345678 % 32 = 24, and j cycles through 0-15.
				key = Integer.rotateLeft(key, (r[j / 4] >>> (j % 4)) % 32);
				r0 += r[1];
				j = (j + 1) % 16;
			}
		}
		x.u8(1).u8(0).u8(1).u8(0).zeros(6);
		x.u16(0).u16(0);
		x.u16(2).zeros(2).u16(0).u16(0).u16(4).u16(2).u8(1).zeros(1);
		return x.bytes();
	}

	private static void paletteItem(Xsd x, String number, String name, int rgb) {
		// Number padded to 11 bytes and name to 41, then the colour in three bytes, high byte
		// first.
		x.zeros(3).string(number, 11).string(name, 41).rgb(rgb).zeros(1 + 2 + 4 * 12 + 4 + 4 + 4 + 2);
	}

	/** Little-endian bytes. */
	private static final class Xsd {
		/**
		 * Every writer returns this so calls chain; ByteArrayOutputStream.write(int) keeps only
		 * the low 8 bits, so shifted values need no masking.
		 */
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Xsd u8(int v) {
			out.write(v);
			return this;
		}

		Xsd u16(int v) {
			// Low byte first: u16(0x0510) writes 0x10, then 0x05.
			return u8(v).u8(v >> 8);
		}

		Xsd u32(int v) {
			// Low half first, so u32 is little-endian too.
			return u16(v).u16(v >>> 16);
		}

		Xsd zeros(int n) {
			out.write(new byte[n], 0, n);
			return this;
		}

		Xsd rgb(int rgb) {
			// Unlike the numbers, colours go high byte first: 0xE31D42 writes E3, 1D, 42.
			return u8(rgb >> 16).u8(rgb >> 8).u8(rgb);
		}

		Xsd string(String s, int n) {
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			out.write(b, 0, b.length);
			// Pads with zeros to exactly n bytes, so n must be at least the string's ASCII length.
			return zeros(n - b.length);
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}
}
