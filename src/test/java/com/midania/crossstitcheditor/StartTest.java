/*
 * Robolectric checks of starting the app and moving through it: the first launch, the intro,
 * restoring after an abnormal end, the drawer screens, designs opened by view and edit intents,
 * ads that fail to load and a saved language. Tests drive MainActivity through AppTestSupport and
 * check the container's fragment, the action bar, the drawer status text and the design the
 * application holds. The static helpers here for the container, the menu, the drawer, dialogs
 * found by title and save as are also used by other test classes, and xsd builds the pattern bytes
 * the intent tests open.
 */
package com.midania.crossstitcheditor;

import static com.midania.crossstitcheditor.AppTestSupport.app;
import static com.midania.crossstitcheditor.AppTestSupport.click;
import static com.midania.crossstitcheditor.AppTestSupport.createEmptyDesign;
import static com.midania.crossstitcheditor.AppTestSupport.designRoot;
import static com.midania.crossstitcheditor.AppTestSupport.idle;
import static com.midania.crossstitcheditor.AppTestSupport.openScreen;
import static com.midania.crossstitcheditor.AppTestSupport.settle;
import static com.midania.crossstitcheditor.AppTestSupport.start;
import static com.midania.crossstitcheditor.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void j1StartShowsDrawerAndCreatesDesignFolders() {
		// Mounted storage lets the start create the design folders under the public Documents
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		ListView entries = activity.findViewById(R.id.title_list);
		// The drawer lists four entries.
		assertEquals(4, entries.getAdapter().getCount());
		File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
				RuntimeEnvironment.getApplication().getString(R.string.app_folder_name));
		assertTrue(new File(root, "current").isDirectory());
		// A first start also opens the intro.
		Intent intro = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(IntroView.class.getName(), intro.getComponent().getClassName());
	}

	@Test
	public void introOpensOnFirstStartOnly() {
		Intent intro = shadowOf(start()).getNextStartedActivity();
		assertEquals(IntroView.class.getName(), intro.getComponent().getClassName());
		// Built from the started intent; a click on the intro's root view must finish it.
		IntroView introView = Robolectric.buildActivity(IntroView.class, intro).setup().get();
		((ViewGroup) introView.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(introView.isFinishing());

		// A second start in the same test starts nothing, so the intro was recorded as seen.
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void j2StartAfterAbnormalEndRestoresCurrentDesign() {
		// The first run keeps its new design in "current" and is never stopped, so "isTerminated"
		// stays set; the next run starts with no design in memory, as a new process does.
		createEmptyDesign(start(), 7, 5);
		// An empty StitchData clears the design in memory, as a new process would have.
		app().setNewDesign(new StitchData(), 0, 0, new ArrayList<Integer>(), null, "", "");
		MainActivity activity = start();

		dialogTitled(R.string.ask_restore_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(container(activity) instanceof EditorFragment);
		assertEquals("current", CrossStitchEditorApplication.getDesignName());
		assertEquals(7, CrossStitchEditorApplication.getWidth());
		// Restored from current: every cell of the 7 × 5 empty design is an eraser cell, 7 × 5 =
		// 35.
		assertEquals(35, app().getDesign().stitches.get(CrossStitchEditorApplication.ERASER).size());
	}

	@Test
	public void j3DrawerEntriesShowTheirScreensTitlesStatusAndMenus() throws IOException {
		// The design comes from a 3 × 2 single-colour xsd, so the status summary is built from 3,
		// 2 and 1.
		MainActivity activity = start(viewIntent(xsd(3, 2)));
		openDrawer(activity);
		assertEquals(status(activity, R.string.title_status_new), ((TextView) activity.findViewById(R.id.title_status)).getText().toString());
		// go pro is in the menu while the drawer is open and absent once a screen is shown.
		assertNotNull(menu(activity).findItem(R.id.go_pro));

		// Parallel arrays indexed by drawer position: the fragment class, a view that fragment
		// must contain, and the action bar title.
		Class<?>[] screens = {DesignActionsFragment.class, ImageSettingsFragment.class, EditorFragment.class, SectionFragment.class};
		int[] views = {R.id.LoadImageButton, R.id.createButton, R.id.design_view_designer, R.id.colorList};
		int[] titles = {R.string.title_importer, R.string.title_editor, R.string.title_exporter, R.string.nav_section4};
		for (int i = 0; i < 4; i++) {
			openDrawer(activity);
			openScreen(activity, i);
			// Settling lets the drawer finish closing before the container is read.
			settle((DrawerLayout) activity.findViewById(R.id.drawer_layout));
			Fragment screen = container(activity);
			assertEquals(screens[i], screen.getClass());
			assertNotNull(screen.getView().findViewById(views[i]));
			assertEquals(activity.getString(titles[i]), activity.getSupportActionBar().getTitle());
			assertNotNull(menu(activity).findItem(R.id.action_show_recent_colors));
			assertNull(menu(activity).findItem(R.id.go_pro));
		}

		// one pen stroke with the eraser colour takes the stitch away
		openScreen(activity, 2);
		click(activity, R.id.tool2_fab);
		CrossStitchEditorApplication.setSelectedColor(CrossStitchEditorApplication.ERASER);
		// The tap erases cell 0,0, so there is one eraser cell and the colour keeps 5 of its 6
		// stitches.
		tap((DesignView) activity.findViewById(R.id.design_view_designer), 0, 0);
		assertEquals(1, app().getDesign().stitches.get(CrossStitchEditorApplication.ERASER).size());
		assertEquals(5, app().getDesign().stitches.get(0xFF123456).size());
		openDrawer(activity);
		// After the edit, the status switches from new to edit.
		assertEquals(status(activity, R.string.title_status_edit), ((TextView) activity.findViewById(R.id.title_status)).getText().toString());
	}

	@Test
	public void j4ViewIntentImportsXsdAndOpensOwnDesignFile() throws IOException {
		// another app hands the .xsd over as a content:// link
		Uri link = Uri.parse("content://com.example.files/shared/pattern.xsd");
		// The resolver answers the link with the xsd bytes.
		shadowOf(app().getContentResolver()).registerInputStream(link, new ByteArrayInputStream(xsd(3, 2)));
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, link));
		assertTrue(container(activity) instanceof EditorFragment);
		assertEquals(Arrays.asList(0xFF123456), app().getColorIds());
		// 6 = 3 × 2 cells, all of the one colour.
		assertEquals(6, app().getDesign().stitches.get(0xFF123456).size());

		saveAs(activity, "own");
		// A different empty design replaces the one in memory, so the counts after reopening must
		// come from the saved file.
		createEmptyDesign(activity, 5, 5);
		// ACTION_EDIT on the app's own .cst.bmp reopens it by name in the editor.
		activity = start(new Intent(Intent.ACTION_EDIT, Uri.fromFile(new File(designRoot(), "own/own.cst.bmp"))));
		assertTrue(container(activity) instanceof EditorFragment);
		assertEquals("own", CrossStitchEditorApplication.getDesignName());
		assertEquals(6, app().getDesign().stitches.get(0xFF123456).size());
	}

	@Test
	public void j37NoAdLoadsAndSavingOpeningAndTheBannerCarryOn() {
		MainActivity activity = start();
		// No ad loads under Robolectric, and the first Ads log reports the interstitial failure.
		// Saving must still finish with its toast.
		assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.startsWith("Interstitial Ad failed to load"));
		createEmptyDesign(activity, 3, 3);
		saveAs(activity, "ads");
		assertEquals(activity.getString(R.string.saved_title) + " ads", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.DeleteDesignButton);
		assertTrue(container(activity) instanceof EditorFragment);

		// the editor's banner is replaced by a new AdView in its place
		ListView entries = activity.findViewById(R.id.title_list);
		entries.performItemClick(entries.getAdapter().getView(2, null, entries), 2, 2);
		// Runs the transaction now so the editor's adView is in place before idling.
		activity.getSupportFragmentManager().executePendingTransactions();
		View banner = activity.findViewById(R.id.adView);
		RelativeLayout parent = (RelativeLayout) banner.getParent();
		// Idling runs the replacement, which must put a new AdView under the same RelativeLayout
		// parent.
		idle();
		View renewed = activity.findViewById(R.id.adView);
		assertNotSame(banner, renewed);
		assertTrue(renewed instanceof AdView);
		assertSame(parent, renewed.getParent());
	}

	@Test
	public void savedLanguageIsAppliedAtStart() {
		app().getPreferences().edit().putString("language", "Español").commit();
		// Español, read from the preferences at start, must select the es locale for the
		// resources.
		assertEquals("es", start().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}

	private static String status(MainActivity activity, int state) {
		// The expected status line: the state name, a colon, and the summary of a 3 × 2 design
		// with one colour.
		return activity.getString(state) + ": " + activity.getString(R.string.design_summary, 3, 2, 1);
	}

	static Fragment container(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * The options menu the action bar shows.
	 */
	static Menu menu(MainActivity activity) {
		return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
	}

	/**
	 * Settles after opening so the drawer animation has ended and the menu and status reflect the
	 * open drawer.
	 */
	static void openDrawer(MainActivity activity) {
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		settle((DrawerLayout) activity.findViewById(R.id.drawer_layout));
	}

	static AlertDialog dialogTitled(int title) {
		// Searches every dialog shown so far for one that is still showing and whose title equals
		// the resource string. If none matches, the test fails with that title.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && app().getString(title).equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no dialog " + app().getString(title));
	}

	/**
	 * Save as from the actions screen (J8), with storage access granted.
	 */
	static void saveAs(MainActivity activity, String name) {
		// Granted first so saving needs no permission prompt.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openScreen(activity, 0);
		click(activity, R.id.SaveAsImageButton);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.xml_name)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the save finish before the caller continues.
		idle();
	}

	private static Intent viewIntent(byte[] pattern) throws IOException {
		File file = File.createTempFile("pattern", ".xsd");
		// Written to a temporary file and handed over as a file URI.
		Files.write(file.toPath(), pattern);
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
	}

	/**
	 * A w × h .xsd pattern (xsd-format.md) with zero keys, every cell a stitch of its one colour
	 * 0x123456, and no small stitches or joints.
	 */
	private static byte[] xsd(int w, int h) {
		// cells is the offset at which the stitch count is written as an int, with 4 bytes per
		// cell after it.
		int cells = 886 + 2 + 18 + 16 + 240 * 117 + 12 + 380 + 56 + 41 + 68 + 2626 + 17008 + 16;
		// For w = 3, h = 2 the buffer is cells + 4 + 24 bytes. allocate fills it with zeros, so
		// every byte not set below stays 0.
		ByteBuffer bytes = ByteBuffer.allocate(cells + 4 + 4 * w * h).order(ByteOrder.LITTLE_ENDIAN);
		bytes.putShort(0, (short) 0x0510).putShort(0x2E5, (short) w).putShort(0x2E7, (short) h);
		// The three colour bytes give 0x123456, which the tests look up as 0xFF123456.
		bytes.putShort(761, (short) 1).put(818, (byte) 0x12).put(819, (byte) 0x34).put(820, (byte) 0x56);
		// The stitch count is w × h, which is 6 for a 3 × 2 pattern.
		bytes.putInt(cells, w * h);
		return bytes.array();
	}
}
