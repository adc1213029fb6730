/*
 * Robolectric checks of the app's secondary actions: the tip box, the storage folder picker, the
 * review prompt, the about, help and market links, the settings screen, the free memory dialog and
 * the pro copy of designs. Each test starts a fresh MainActivity through AppTestSupport.start and
 * drives it as a user would, by clicks, menu item identifiers and dialog buttons found by title.
 * Loopers are idled so posted and background work finishes before the assertions. Navigation and
 * dialog helpers come from StartTest.
 */
package com.midania.crossstitcheditor;

import static com.midania.crossstitcheditor.AppTestSupport.app;
import static com.midania.crossstitcheditor.AppTestSupport.click;
import static com.midania.crossstitcheditor.AppTestSupport.createEmptyDesign;
import static com.midania.crossstitcheditor.AppTestSupport.designRoot;
import static com.midania.crossstitcheditor.AppTestSupport.idle;
import static com.midania.crossstitcheditor.AppTestSupport.openScreen;
import static com.midania.crossstitcheditor.AppTestSupport.start;
import static com.midania.crossstitcheditor.StartTest.dialogTitled;
import static com.midania.crossstitcheditor.StartTest.menu;
import static com.midania.crossstitcheditor.StartTest.openDrawer;
import static com.midania.crossstitcheditor.StartTest.saveAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void j13TipChangesOnEachTap() {
		MainActivity activity = start();
		String[] tips = activity.getResources().getStringArray(R.array.recommendations);
		TextView tip = activity.findViewById(R.id.ChangeTextBox);
		// shown is the index of the tip displayed at start, and each tap must move one step and
		// wrap. With 5 tips and shown 3, the expected indices are 4, 0, 1, 2, 3, ending back on
		// the first tip.
		int shown = Arrays.asList(tips).indexOf(tip.getText().toString());
		for (int taps = 1; taps <= tips.length; taps++) {
			tip.performClick();
			assertEquals(tips[(shown + taps) % tips.length], tip.getText().toString());
		}
	}

	@Test
	public void j14StorageFolderCheckKeepsTheGrantedTree() {
		MainActivity activity = start();
		// The storage folder warning appears at start, and its positive button must start the
		// system folder picker for a result.
		dialogTitled(R.string.str_Warning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

		// A tree URI as the picker returns it, with the folder path percent-encoded. The result
		// carries read and write grants, and the activity must both store the URI under
		// DesignStorageUri and take a persisted permission on it.
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FCrossStitchDesigns");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		idle();
		assertEquals(tree.toString(), app().getPreferences().getString("DesignStorageUri", null));
		assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
	}

	/**
	 * J15. No Play Store answers under Robolectric, so the flow's task never completes; what shows
	 * that the app asked is Play Core binding to Play's review service, which the host records.
	 */
	@Test
	public void j15ReviewFlowIsAskedAfterADayAndTheListStillOpens() {
		MainActivity activity = start();
		// Loopers are idled so the review check on the first start finishes; it records the time
		// of the first ask and starts no service.
		idleAllLoopers();
		assertNull(shadowOf(app()).peekNextStartedService());
		SharedPreferences preferences = app().getPreferences();
		long asked = preferences.getLong("ReviewAskDate", 0);
		assertTrue(asked > 0);

		// Moves the recorded time back 25 hours, 25 × 60 × 60 × 1000 = 90,000,000 ms, so more than
		// a day has passed when the actions screen opens again.
		preferences.edit().putLong("ReviewAskDate", asked - 25 * 60 * 60 * 1000).commit();
		openScreen(activity, 0);
		idleAllLoopers();
		// The bind action of the in-app review service is the sign that the flow was asked for,
		// since no answer ever arrives.
		assertEquals("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE", shadowOf(app()).getNextStartedService().getAction());

		// Read access is granted so the open button reaches its dialog; the list must still open
		// while the review flow is pending.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		click(activity, R.id.OpenDesignButton);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("open_design_dialog"));
	}

	@Test
	public void j33AboutHelpPrivacyAndMarketLinks() {
		MainActivity activity = start();
		ShadowActivity shadow = shadowOf(activity);
		// Clears intents recorded during start, so each getNextStartedActivity below returns the
		// intent of the action just taken.
		shadow.clearNextStartedActivities();

		menu(activity).performIdentifierAction(R.id.about, 0);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		// The about text must name the version with the current year and contain no '[' character.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		assertTrue(text(about, R.id.aboutText).contains("Version 1.0, " + year));
		assertFalse(text(about, R.id.aboutText).contains("["));
		assertEquals(MainActivity.readRawResource(activity, R.raw.about_translation_text), text(about, R.id.translationText));
		// The other text is the raw HTML rendered to plain text in legacy mode, so tags are gone
		// and entities decoded.
		assertEquals(Html.fromHtml(MainActivity.readRawResource(activity, R.raw.about_other_text), Html.FROM_HTML_MODE_LEGACY).toString(),
				text(about, R.id.otherText));
		about.dismiss();

		menu(activity).performIdentifierAction(R.id.help, 0);
		// Help opens HelpActivity on the raw help page through an android_res file URL, and
		// loadedUrl also checks the screen's class.
		assertEquals("file:///android_res/raw/help.html", loadedUrl(shadow.getNextStartedActivity()));
		// the privacy link of the storage folder warning
		dialogTitled(R.string.str_Warning).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(activity.getString(R.string.privacy_policy_url), loadedUrl(shadow.getNextStartedActivity()));

		menu(activity).performIdentifierAction(R.id.review_the_app, 0);
		// The review entries open market URIs for the free and the pro package ids.
		assertEquals("market://details?id=com.midania.crossstitcheditor", shadow.getNextStartedActivity().getDataString());
		menu(activity).performIdentifierAction(R.id.review_the_pro, 0);
		assertEquals("market://details?id=com.midania.crossstitcheditorpro", shadow.getNextStartedActivity().getDataString());
	}

	@Test
	public void j34SettingsShowValuesAndALanguageChangeAsksForRestart() {
		// Set before start so the settings screen shows 18 in its title.
		app().getPreferences().edit().putString("fabricCount", "18").commit();
		MainActivity activity = start();
		shadowOf(activity).clearNextStartedActivities();
		menu(activity).performIdentifierAction(R.id.settings, 0);
		// The intent the menu started is used to build SettingsActivity, which shows a
		// PreferenceFragment in the content frame.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		SettingsActivity settings = controller.get();
		PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListView list = screen.getView().findViewById(android.R.id.list);
		// There are nine preference rows, and each title shows its current value after a colon,
		// including values the test never set.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Fabric count: 18 count", screen.findPreference("fabricCount").getTitle());
		assertEquals("Save automatically: After 5 changes", screen.findPreference("unsavedActions").getTitle());
		assertEquals("Brightness threshold: 125", screen.findPreference("brightnessThreshold").getTitle());
		assertEquals("Language: English", screen.findPreference("language").getTitle());

		// Row 0 opens the language choice, where item 1 is Español. Choosing it must update the
		// title and show the restart toast.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getListView().performItemClick(null, 1, 1);
		// the choice closes its dialog through a posted dismissal that does not run under the host
		choice.dismiss();
		idle();
		assertEquals("Language: Español", screen.findPreference("language").getTitle());
		assertEquals(settings.getString(R.string.restart_required), ShadowToast.getTextOfLatestToast());

		// paused, the screen no longer follows changes; opened again, it has a screen of its own
		controller.pause();
		ShadowToast.reset();
		// A language change written while the screen is paused must not raise the restart toast.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("language", "English").commit();
		assertNull(ShadowToast.getLatestToast());
		// Built from the same intent, the new activity reads English from the preferences again.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup().get();
		PreferenceFragment second = (PreferenceFragment) again.getFragmentManager().findFragmentById(android.R.id.content);
		assertNotSame(screen, second);
		assertEquals("Language: English", second.findPreference("language").getTitle());
		controller.stop().destroy();
	}

	@Test
	public void j35FreeMemoryShowsTheLargestSizeThatFits() {
		MainActivity activity = start();
		menu(activity).performIdentifierAction(R.id.check_free_memory, 0);
		CharSequence message = shadowOf(dialogTitled(R.string.dlg_title_memory_available)).getMessage();
		// The back-reference \1 matches only a square size, such as 120 × 120; 120 × 80 would
		// fail. The side must also be a positive multiple of 10.
		Matcher size = Pattern.compile("(\\d+) × \\1").matcher(message);
		assertTrue(String.valueOf(message), size.find());
		int cells = Integer.parseInt(size.group(1));
		assertTrue(cells > 0 && cells % 10 == 0);
	}

	@Test
	public void j36GoProAsksForStorageThenNeedsTheProVersionThenCopiesDesigns() throws IOException {
		MainActivity activity = start();
		// With no storage permission granted yet, go pro must request read and write storage, in
		// that order.
		menu(activity).performIdentifierAction(R.id.go_pro, 0);
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

		// A saved design gives the copy something to move. With no pro folder present, the
		// activation reports that the pro version is missing.
		createEmptyDesign(activity, 4, 4);
		saveAs(activity, "mine");
		goPro(activity);
		assertEquals(activity.getString(R.string.activation_no_pro_version), ShadowToast.getTextOfLatestToast());

		// The pro folder is the design root's path with " Pro" appended; creating it lets the
		// second attempt copy.
		File pro = new File(designRoot().getPath() + " Pro");
		assertTrue(pro.mkdirs());
		goPro(activity);
		// One design is copied, its bitmap file and preview included. The current working folder
		// is left out, and DesignsRenamed is recorded.
		assertEquals(activity.getString(R.string.designs_copied_format, 1), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(pro, "mine/mine.cst.bmp").isFile());
		assertTrue(new File(pro, "mine/preview.jpeg").isFile());
		assertFalse(new File(pro, "current").exists());
		assertTrue(app().getPreferences().getBoolean("DesignsRenamed", false));

		// a copy with no screen that moves the designs: one that cannot be copied keeps them all
		File blocked = new File(designRoot().getPath() + " Blocked");
		assertTrue(blocked.mkdirs());
		// A plain file named mine in the target takes the place of the design folder, so that
		// design cannot be copied there.
		assertTrue(new File(blocked, "mine").createNewFile());
		FileCopyTask move = new FileCopyTask(null, designRoot().getPath(), blocked.getPath());
		move.deleteSource = true;
		// deleteSource makes the task move rather than copy. With the copy failing, the toast
		// reports 0 and the source design is still in place.
		move.execute();
		idle();
		assertEquals(activity.getString(R.string.designs_copied_format, 0), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(designRoot(), "mine/mine.cst.bmp").isFile());
	}

	/**
	 * Opens the drawer first so the go pro item is in the menu, confirms the activation dialog,
	 * then idles until the copy has reported its toast.
	 */
	private static void goPro(MainActivity activity) {
		openDrawer(activity);
		menu(activity).performIdentifierAction(R.id.go_pro, 0);
		dialogTitled(R.string.activation_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the help screen the intent starts and gives the page its web view loaded.
	 */
	private static String loadedUrl(Intent intent) {
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		// The page is the first child of the content frame, and its shadow records the last URL
		// loaded.
		WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(page).getLastLoadedUrl();
	}

	/**
	 * Lets the background loopers (Play Core's service thread) finish what they were given.
	 */
	private static void idleAllLoopers() {
		// getAllLoopers includes the main looper as well as background ones, and each is idled in
		// turn.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}
}
