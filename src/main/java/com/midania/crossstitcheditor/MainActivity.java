/*
 * Hosts the cross-stitch editor's screens. A navigation drawer swaps four fragments into one
 * container, and this activity receives the callbacks of those fragments and dialogs, turning them
 * into screen changes, icon updates or background design jobs. Opening, importing, saving and
 * exporting all run through the inner DesignTask. It shows a blocking progress dialog and does the
 * work on the application object off the main thread. Afterwards it moves to the editor, shows an
 * interstitial ad or reports an error code. A persisted "isTerminated" flag is set while the
 * activity is started and cleared when it stops or is destroyed, which lets onCreate offer to
 * reopen the "current" design after an abnormal exit.
 */
package com.midania.crossstitcheditor;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.midania.crossstitcheditor.CopyPasteFragment.ClipMode;
import com.midania.crossstitcheditor.CopyPasteFragment.CopyPasteCallback;
import com.midania.crossstitcheditor.CompletenessModeDialogFragment.CompletenessActionChangedCallback;
import com.midania.crossstitcheditor.CompletenessModeDialogFragment.CompletenessMode;
import com.midania.crossstitcheditor.ShapeOptionsFragment.ShapeChangedCallback;
import com.midania.crossstitcheditor.GridPoint.StitchType;
import com.midania.crossstitcheditor.StitchTypeFragment.StitchTypeListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Implements the callback interfaces of its fragments and dialogs so they can report here without
 * knowing each other; most callbacks only forward to designFragment or start a DesignTask.
 */
public class MainActivity extends AppCompatActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, ToolsDrawerFragment.ToolsDrawerCallbacks,
		UriCallback, TextCallback, StitchTypeListener, ShapeChangedCallback,
		CompletenessActionChangedCallback, CopyPasteCallback, FileCopyTask.OnCopyFinishedListener {
	/**
	 * Key in the default shared preferences, set to true when a FileCopyTask reports success.
	 */
	private static String RENAMED_FLAG_KEY = "DesignsRenamed";
	/**
	 * Assigned in onCreate and used by onResume to register this activity with the application;
	 * stays null if the cast in onCreate fails.
	 */
	protected CrossStitchEditorApplication app;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment navigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #updateActionBarTitle()}.
	 */
	private CharSequence title;

	private EditorFragment designFragment = null; // Use reference to Editor fragment to update it
	/**
	 * Set when the export dialog could not be shown because the activity state was already saved;
	 * onResume shows the dialog and clears the flag.
	 */
	private boolean pendingExport = false;
	/**
	 * Loaded only in onCreate, and reset to null both on dismissal and on a failed show, so each
	 * activity instance shows at most one ad and later showInterstitial calls only log.
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Clears the application's activity reference only while it still points to this instance, so
	 * a newer activity that already registered itself keeps its reference.
	 */
	private void releaseAppCallback()
	{
		if (this.equals(app.getActivity()))
			app.setActivity(null); // We just terminating, so reset activity reference
	}

	private AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * Joins the resource's lines into one string; readLine strips line terminators, so lines "a"
	 * and "b" yield "ab". Returns null if reading fails; closing the BufferedReader also closes
	 * the raw stream, and a failed close is ignored.
	 */
	public static String readRawResource(Context context, int resId) {
		InputStream raw = context.getResources().openRawResource(resId);

		InputStreamReader reader = new InputStreamReader(raw);
		BufferedReader br = new BufferedReader(reader);

		StringBuilder sb = new StringBuilder();
		String line;

		try{
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		}
		catch (IOException e){
			return null;
		}
		finally {
			try {
				br.close();
			}
			catch (IOException e) {
			}
		}
		return sb.toString();
	}

    /**
     * stepId is a drawer position from 0 to 3; the title is then set and pushed to the action bar
     * right away.
     */
    private void goToStep(int stepId)
    {
    	navigationDrawerFragment.selectItem(stepId);
		// Drawer items count from 0 and titles from 1, as in the screens' section numbers, so
		// goToStep(2) shows title_exporter, the editor's title.
		setTitleForStep(stepId + 1); // Update title at least
		updateActionBarTitle();
    }
    
    /**
     * Sets the full screen content callback of the interstitial ad
     */
    private void setAdCallback()
    {
    	if (interstitialAd == null) {
			return;
		}
    	interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
    		@Override
    		public void onAdClicked() {
    			// Called when a click is recorded for an ad.
    			Log.d("Ads", "Ad was clicked.");
    		}
    		
    		@Override
    		public void onAdDismissedFullScreenContent() {
    			// Called when ad is dismissed.
    			Log.d("Ads", "Ad dismissed fullscreen content.");
    			// With the reference dropped, showInterstitial only logs from now on, since no new
    			// ad is loaded after this one.
    			interstitialAd = null;
    		}

    		@Override
    		public void onAdFailedToShowFullScreenContent(AdError adError) {
    			// Called when ad fails to show.
    			Log.e("Ads", "Ad failed to show fullscreen content.");
    			// Same reset when the ad cannot be shown, so a failed ad is not tried again.
    			interstitialAd = null;
    		}

    		@Override
    		public void onAdImpression() {
    			// Called when an impression is recorded for an ad.
    			Log.d("Ads", "Ad recorded an impression.");
    		}

    		@Override
    		public void onAdShowedFullScreenContent() {
    			// Called when ad is shown.
    			Log.d("Ads", "Ad showed fullscreen content.");
    		}
    	});
    }

    /**
     * Called after a successful open, import or save; with no loaded ad it only logs.
     */
    private void showInterstitial() {
		if (interstitialAd != null) {
			interstitialAd.show(this);
		} else {
			Log.d("Ads", "The interstitial wasn't loaded yet.");
		}
	}
    
    /**
     * These icon callbacks do nothing until the editor screen has been opened once, because
     * designFragment is assigned only for drawer position 2.
     */
    @Override
	public void onCompletenessChanged(CompletenessMode mode)
	{
		if (designFragment != null)
			designFragment.setStitchModeIcon(mode);
	}

	@Override
	public void onShapeChanged(ShapeTool shape)
	{
		if (designFragment != null)
			designFragment.setShapeIcon(shape);
	}

	@Override
	public void onStitchTypeChanged(StitchType stitchType)
	{
		if (designFragment != null)
			designFragment.setStitchTypeIcon(stitchType);
	}

	/**
	 * Asks for confirmation only when the design's folder exists under the root path; a missing
	 * folder is ignored without feedback. The deletion itself runs in the OK listener.
	 */
	@Override
	public void onDeleteDesign(String designName)
	{
		final File directory = new File(CrossStitchEditorApplication.getRootPath() + File.separator + designName);
		if (directory.exists())
		{
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					boolean succeeded;
					// Try to delete directory by common means first
					try
			        {
			        	succeeded = true;
			            // Deletes only the folder's direct files; a null from listFiles throws
			            // inside the try and counts as failure, and a folder with files left in it
			            // fails its own delete, ending in the catch.
			            for (File file : directory.listFiles()) {
			            	succeeded &= file.delete();
						}

						if (!directory.delete())
							throw new Exception();
			        } catch (Exception ex) {
			        	succeeded = false;
			        }
					
					// Did not succeed - try with more complicated way! :-)
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && !succeeded) {
						ContentResolver contentResolver = CrossStitchEditorApplication.getAppContext().getContentResolver();
						List<UriPermission> persistedUris = contentResolver.getPersistedUriPermissions();
						androidx.documentfile.provider.DocumentFile dir = null;
						// Stops at the first granted tree that holds a subdirectory named after
						// the design.
						for (UriPermission persistedUri : persistedUris) {
							dir = androidx.documentfile.provider.DocumentFile.fromTreeUri(CrossStitchEditorApplication.getAppContext(), persistedUri.getUri());
							if (dir.isDirectory()) {
								dir = dir.findFile(designName);
								if (dir != null && dir.isDirectory()) {
									break;
								}
							}
						}
						// A null from findFile counts as failure and picks the error text for the
						// toast.
						succeeded = dir == null ? false : dir.delete();
					}
					
				    Context appContext = CrossStitchEditorApplication.getAppContext();
			    	String resultMessage = getString(succeeded ? R.string.title_design_deleted : R.string.error_deleting_design);
			    	Toast.makeText(appContext, resultMessage + ": " + designName, Toast.LENGTH_SHORT).show();
				}
			};
			
			CrossStitchEditorApplication.showTextDialog(this, getString(R.string.confirm_deletion_title),
					getString(R.string.delete_collection_text), R.drawable.ic_delete_design, true, okListener);
		}
	}

	/**
	 * Only a successful copy writes the flag; a failed copy leaves the stored value as it was.
	 */
	@Override
	public void onFinished(boolean result) {
		if (result) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (preferences != null) {
				preferences.edit().putBoolean(RENAMED_FLAG_KEY, true).apply();
			}
		}
	}

	/**
	 * mkdirs returns false for a folder that already exists, so exists() lets saving into an
	 * existing design folder go ahead; only a folder that can neither be created nor found shows
	 * the path error.
	 */
	@Override
	public void onSaveDesign(String designName)
	{
		File directory = new File(CrossStitchEditorApplication.getRootPath() + File.separator + designName);
		if (directory.mkdirs() || directory.exists())
		{
			// The design file inside that folder is the target path of the SAVE task.
			String fromFile = CrossStitchEditorApplication.getDesignFilePath(designName);
			(new DesignTask(this, fromFile, TaskMode.SAVE)).execute();
		}
		else
		{
			CrossStitchEditorApplication app = (CrossStitchEditorApplication)this.getApplication();
		    CrossStitchEditorApplication.showToast(Gravity.CENTER,
		    		this.getString(R.string.error_creating_path) + " " + designName);
		}
	}

	/**
	 * Handles two kinds of input: button presses encoded as URIs with the scheme "button_pressed",
	 * and files picked by the user.
	 */
	@Override
	public void onUriPicked(Uri uri)
	{	
		boolean isButtonPressed = false;
		// A URI without a scheme makes getScheme return null, and the NullPointerException that
		// follows is treated as a file pick.
		try
		{
			isButtonPressed = uri.getScheme().contentEquals("button_pressed");
		}
		catch (NullPointerException npe)
		{
			isButtonPressed = false;
		}
		if (isButtonPressed)
		{
			// The scheme-specific part carries the pressed view's resource id in decimal, so a URI
			// "button_pressed:" plus the SaveButton id starts an export.
			switch (Integer.parseInt(uri.getSchemeSpecificPart()))
			{
				case R.id.LoadImageButton:
				case R.id.NewDesignButton:
					// Move to step №2 - import image
					goToStep(1);
					break;
				case R.id.createButton:
					// Resets DesignView's static scroll position, paints and zoom before showing
					// the editor, the same reset DesignTask does after a successful open.
					DesignView.scrollPosition = DesignView.ZERO_POSITION; // Move to top left position (0,0)
					DesignView.initPaints(this);
					DesignView.setScaleFactor(DesignView.DEFAULT_SCALE); // Set default zoom level
					goToStep(2);
					break;
				// EXPORT gets no path because doInBackground calls saveDesignImages without one.
				case R.id.SaveButton:
					(new DesignTask(this, null, TaskMode.EXPORT)).execute();
					break;
				case R.id.DeleteDesignButton:
					// The reload button sends the current design's name as the URI fragment.
					String designPath = CrossStitchEditorApplication.getDesignFilePath(uri.getFragment());
					(new DesignTask(this, designPath, TaskMode.OPEN)).execute();
					break;
			}
			// Button presses never reach the file handling below; ids not listed do nothing.
			return;
		}

		// Any failure while turning the URI into a file path ends with a chooser error toast.
		String path = null;
		try	{
			path = FileUtils.getPathFromUri(this, uri);
		} catch (Exception ex) {
			CrossStitchEditorApplication.showToast(Gravity.CENTER, this.getString(R.string.file_chooser_error));
			return;
		}

		// Only .xsd paths get past this check, so the else branch starts the task in IMPORT mode.
		// Other types, or a URI with no resolvable path, show the wrong-type toast.
		if (path == null || !path.endsWith(".xsd")) {
			CrossStitchEditorApplication.showToast(Gravity.CENTER,
					this.getString(R.string.wrong_file_type_error));
		}
		else {
			(new DesignTask(this, path, path.endsWith(".xsd") ? TaskMode.IMPORT : TaskMode.OPEN)).execute();
		}
	}

	/**
	 * Maps drawer positions 0 to 3 to new fragment instances, passing position + 1 as the section
	 * number; any other position leaves the container unchanged.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position)
	{
		// Update the main content by replacing fragments
		Fragment fragment = null;
		switch (position)
		{
			case 0:
				fragment = DesignActionsFragment.newInstance(position + 1);
				break;
			case 1:
				fragment = ImageSettingsFragment.newInstance(position + 1, CrossStitchEditorApplication.getDesignUri());
				break;
			case 2:
				// Each selection of the editor creates a new fragment and replaces the stored
				// reference, so the icon callbacks target the latest editor.
				designFragment = EditorFragment.newInstance(position + 1);
				fragment = designFragment;
				break;
			case 3:
				fragment = SectionFragment.newInstance(position + 1);
				break;
		}

		if (fragment != null)
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, fragment);
			transaction.commit();
		}
	}

	/**
	 * Copies the exported image into the app cache under the same name. It then opens the copy
	 * through the FileProvider authority with a read grant, so an outside image viewer can read
	 * it. A null name does nothing.
	 */
	@Override
	public void onViewExportedFile(String fileName)
	{
		if (fileName == null) return;
		try {
			File file = new File(CrossStitchEditorApplication.findFileByName(fileName));
			File realFile = new File(getCacheDir().getPath() + File.separator + file.getName());
			FileUtils.copyUriToFile(this, Uri.fromFile(file), realFile);
			String authority = getString(R.string.filePickerProviderAuthority);
			Uri finalUri = FileProvider.getUriForFile(MainActivity.this, authority, realFile);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(finalUri, "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (Exception ex) {
			CrossStitchEditorApplication.showToast(Gravity.CENTER,
					this.getString(R.string.no_found_file));
			ex.printStackTrace();
		}
	}

	@Override
	public void onOpenDesign(String designName) {
		String designPath = CrossStitchEditorApplication.getDesignFilePath(designName);
		(new DesignTask(this, designPath, TaskMode.OPEN)).execute();
	}

	@Override
	public void onModeChanged(ClipMode mode) {
		if (designFragment != null) {
			designFragment.setClipboardIcon(mode);
		}
	}

	/**
	 * The design view exists only while the editor layout is shown; otherwise the tool change is
	 * dropped.
	 */
	@Override
	public void onToolChanged(Uri toolDelta)
	{
		DesignView view = findViewById(R.id.design_view_designer);
		if (view != null)
			view.applyPreference(toolDelta);
	}

	/**
	 * Chooses which job DesignTask runs and how its result is reported.
	 */
	private enum TaskMode {
		SAVE, OPEN, EXPORT, IMPORT
	}

	/**
	 * Follows the AsyncTask phases. onPreExecute, on the main thread, marks the app busy and shows
	 * a progress dialog; doInBackground does the file work through the application object;
	 * onPostExecute acts on the result and clears the busy flag. As an inner class it calls the
	 * activity's goToStep, showInterstitial and getString.
	 */
	public class DesignTask extends AsyncTask<Void, Void, Boolean>
	{
		
		private TaskMode mode;
		/**
		 * 0 means success. Only SAVE and EXPORT set it, so IMPORT and OPEN results never reach the
		 * error dialogs in onPostExecute.
		 */
		private int errorCode = 0;
		private ProgressDialog dialog = null;
		private Context context = null;
		private String path = null;
		private CrossStitchEditorApplication app = null;
		
		public DesignTask(Context context, String path, TaskMode mode)
		{
			this.context = context;
			this.path = path;
			this.mode = mode;
			// Taken from the enclosing activity, not from the context argument.
			app = (CrossStitchEditorApplication)getApplicationContext();	
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			switch (mode)
			{
				// IMPORT and OPEN call different loaders, but both count a non-empty loaded design
				// as success.
				case IMPORT:
					app.loadDesign(path);
					return !app.getDesign().isEmpty();
				case OPEN:
					app.loadDesignFile(path);
					return !app.getDesign().isEmpty();
				case SAVE:
					// saveDesign returns a numeric error code, 0 meaning success; onPostExecute
					// maps 1 and 3 to dialogs.
					errorCode = app.saveDesign(path);
					return errorCode == 0 ? true : false;
				// A missing file maps to code 2 and any other exception to 1000; both are reported
				// in onPostExecute.
				case EXPORT:
					try
					{
						app.saveDesignImages();
					}
					catch (FileNotFoundException e) { errorCode = 2; }
					catch (Exception e) { errorCode = 1000; }
					return errorCode == 0 ? true : false;
				default:
					return true;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			switch (mode)
			{
				// On success the view is reset and the editor opened before the ad; on failure the
				// current screen stays.
				case IMPORT:
				case OPEN:
					if (result)
					{
						DesignView.scrollPosition = DesignView.ZERO_POSITION; // Move to top left position (0,0)
						DesignView.initPaints(context);
						DesignView.setScaleFactor(DesignView.DEFAULT_SCALE); // Set zoom level
						goToStep(2); // Go to editor step
						showInterstitial(); // Show an ad after successful opening
					}
					break;
				case SAVE:
					if (result) {
						showInterstitial();
					}
					break;
				// Showing a dialog fragment after the activity saved its state throws
				// IllegalStateException, so the dialog is then deferred to onResume through
				// pendingExport.
				case EXPORT:
					if (result) {
						try {
							// Show export dialog
							DesignFileDialogFragment exportDialog = DesignFileDialogFragment.newInstance(DesignFileDialogFragment.FileDialogMode.EXPORT);
							exportDialog.show(getSupportFragmentManager(), "export_design_dialog");
						}
						catch (IllegalStateException ex) { // Show it later in onResume()
							pendingExport = true;
						}
					}
					break;
			}
			// Cleared before the early returns below, so a failed task also releases the busy
			// state.
			app.setBusy(false);

			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached, for example after the activity was recreated during the task.
			try
			{
				if (dialog != null)
					dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}

			// Code 2 and code 1000 come from the EXPORT branch of doInBackground. Other nonzero
			// codes come from saveDesign. Codes 1, 2, 3, 1000 and any unlisted code return before
			// the saved toast.
			switch (errorCode)
			{
				case 0:
					break;
				case 2:
				case 1:
					CrossStitchEditorApplication.showTextDialog(context,
							MainActivity.this.getString(R.string.error_title),
							MainActivity.this.getString(R.string.error_message),
							android.R.drawable.ic_dialog_info, false, null);
					return;
				case 3:
					CrossStitchEditorApplication.showTextDialog(context,
							MainActivity.this.getString(R.string.path_error_title),
							MainActivity.this.getString(R.string.error_message),
							android.R.drawable.ic_dialog_info, false, null);
					return;
				case 1000:
					CrossStitchEditorApplication.showToast(Gravity.CENTER,
				    		MainActivity.this.getString(R.string.file_chooser_error));
					return;
				default:
					return;
			}

			// Reached only with errorCode 0, so the saved toast appears only for a save without
			// error.
			if (mode == TaskMode.SAVE)
				CrossStitchEditorApplication.showToast(Gravity.CENTER,
			    		MainActivity.this.getString(R.string.saved_title) + " " + CrossStitchEditorApplication.getDesignName());
		}

		/**
		 * Runs the garbage collection helper first. With a null context it returns before marking
		 * the app busy or creating the dialog, so onPostExecute finds dialog still null.
		 */
		@Override
		protected void onPreExecute() {
			CrossStitchEditorApplication.runGarbageCollection();
			if (context == null)
			{
				Log.e("mContext", "mContext is null!");
				return;
			}
			
			String title = "";
			switch (mode)
			{
				case OPEN:
				case IMPORT:
					title = MainActivity.this.getString(R.string.wait_open);
					break;
				case SAVE:
					title = MainActivity.this.getString(R.string.wait_save);
					break;
				case EXPORT:
					title = MainActivity.this.getString(R.string.wait_export);
					break;
			}
			app.setBusy(true);
        	// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
        	// it.
        	dialog = ProgressDialog.show(context, title, context.getString(R.string.wait_message), true, false);
		}
	}

	/**
	 * Order matters here. The locale is applied before setContentView so the layout inflates in
	 * the saved language; app is resolved before its preferences are used; and the termination
	 * flag is read before it is overwritten.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Apply locale preferences
		String langCode = SettingsActivity.getSavedLanguageCode();
		CrossStitchEditorApplication.applyLocale(getResources(), langCode);

		// Ensure maybe non-existing app object is initialized
		Context appContext = getApplicationContext();
		// Falls back to the static context when the activity's application context is not the
		// expected class; a failed cast logs and ends onCreate before any layout is set.
		if (!(appContext instanceof CrossStitchEditorApplication))
			appContext = CrossStitchEditorApplication.getAppContext();
		try
		{
			app = (CrossStitchEditorApplication)appContext;
		}
		catch (Exception ex)
		{
			Log.e("Exception", "Application object is null: " + ex.getMessage());
			return;
		}

		// Init ads
		InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), this.createAdRequest(), new InterstitialAdLoadCallback() {
			// Loading is asynchronous; until this runs, showInterstitial only logs.
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
				setAdCallback();
				Log.i("Ads", "onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(LoadAdError adError) {
				// Handle the error
				String error =
						String.format(
								"domain: %s, code: %d, message: %s",
								adError.getDomain(), adError.getCode(), adError.getMessage());
				Log.d("Ads", "Interstitial Ad failed to load: " + error);
				interstitialAd = null;
			}
		});
		
		setContentView(R.layout.activity_main);

		// The drawer fragment is declared in the layout, so it can be found only after
		// setContentView.
		navigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		title = getTitle();

		// Set up the drawer.
		navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Open the cross-stitch file passed with the intent
		Intent intent = getIntent();
        String action = intent.getAction();
        // A design opened from another app: .xsd files are imported and other files opened as
        // design files; a path that cannot be resolved shows a toast and nothing opens.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_EDIT.equals(action)) {
        	String filepath = null;
        	try {
        		filepath = FileUtils.getPathFromUri(this, intent.getData());
        	} catch (Exception ex) {
        		CrossStitchEditorApplication.showToast(Gravity.CENTER, this.getString(R.string.file_chooser_error));
        	}
        	if (filepath != null) {
				(new DesignTask(this, filepath, filepath.endsWith(".xsd") ? TaskMode.IMPORT : TaskMode.OPEN)).execute();
			}
        }

		// Prepare directory for product files
		String state;
		boolean mExternalStorageAvailable, mExternalStorageWriteable;
		state = Environment.getExternalStorageState();

		// Only mounted, writable external storage is used; read-only storage ends in the fatal
		// error below.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			// The root folder is the app folder inside the public Documents directory; its
			// "current" subfolder is the design offered for restore below.
			File storageDirectory = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOCUMENTS), this.getString(R.string.app_folder_name));
			CrossStitchEditorApplication.setRootPath(storageDirectory.getAbsolutePath());
			storageDirectory.mkdirs(); // Create root folder if needed
			// Create default folder for current design if needed
			new File(CrossStitchEditorApplication.getRootPath(), "current").mkdirs();
		} else {
			CrossStitchEditorApplication.showFatalError(
					this.getString(R.string.sd_card_error), android.R.drawable.stat_notify_sdcard_usb);
		}

		// Auto open recent file if abnormal termination happened
		SharedPreferences pref = app.getPreferences();
		// True here means the last session passed onStart without reaching onStop or onDestroy,
		// for example because the process was killed.
		boolean isAbnormalTermination = pref.getBoolean("isTerminated", false);
		// Mark the session as running
		pref.edit().putBoolean("isTerminated", true).commit();

		// Accepting the dialog opens the "current" design through an OPEN task.
		if (isAbnormalTermination) {
			// Captured for the listener, where this would refer to the listener itself.
			MainActivity activity = this;
			DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					final String DESIGN_NAME = "current";
					String fromFile = CrossStitchEditorApplication.getDesignFilePath(DESIGN_NAME);
					(new DesignTask(activity, fromFile, TaskMode.OPEN)).execute();
				}
			};
			CrossStitchEditorApplication.showTextDialog(this, this.getString(R.string.ask_restore_title),
					this.getString(R.string.ask_restore_message),
					android.R.drawable.ic_dialog_info, true, callback);
		}
		// Start intro view if needed
		if (!IntroView.wasShown())
			startActivity(new Intent(this, IntroView.class));
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!navigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            updateActionBarTitle();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Also clears the termination flag, since a destroyed activity ended normally.
	 */
	@Override
	protected void onDestroy()
	{
		releaseAppCallback();
		super.onDestroy();

		CrossStitchEditorApplication application = (CrossStitchEditorApplication)getApplication();
		// Reset abnormal termination flag
		application.getPreferences().edit().putBoolean("isTerminated", false).commit();
	}

	/**
	 * Unregisters from the application while the activity is not in the foreground; onResume
	 * registers it again.
	 */
	@Override
	protected void onPause()
	{
		releaseAppCallback();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-registers so the application can reach the visible activity.
		app.setActivity(this);

		if (pendingExport) {
			// Show export dialog that was requested before activity become ready
			DesignFileDialogFragment exportDialog = DesignFileDialogFragment.newInstance(
					DesignFileDialogFragment.FileDialogMode.EXPORT);
			exportDialog.show(getSupportFragmentManager(), "export_design_dialog");
			pendingExport = false;
		}
	}

	/**
	 * commit writes synchronously, so the flag is on disk even if the process dies right after.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		CrossStitchEditorApplication application = (CrossStitchEditorApplication)getApplication();

		// Mark activity as opened but not finished normally
		application.getPreferences().edit().putBoolean("isTerminated", true).commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		CrossStitchEditorApplication application = (CrossStitchEditorApplication)getApplication();

		// Clear the flag as the activity stopped normally
		application.getPreferences().edit().putBoolean("isTerminated", false).commit();
	}

	/**
	 * Steps 1 to 4 match the section numbers given to fragments; any other value keeps the
	 * previous title.
	 */
	public void setTitleForStep(int step)
    {
        switch (step)
        {
            case 1:
                title = getString(R.string.title_importer);
                break;
            case 2:
                title = getString(R.string.title_editor);
                break;
            case 3:
                title = getString(R.string.title_exporter);
                break;
            case 4:
                title = getString(R.string.nav_section4);
                break;
        }
    }
	
	public void updateActionBarTitle()
    {
    	ActionBar actionBar = getSupportActionBar();
    	
    	// getSupportActionBar returns null when the theme has no action bar; the
    	// NullPointerException is ignored and the title stays unchanged.
    	try
    	{
	    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    	actionBar.setDisplayShowTitleEnabled(true);
	        actionBar.setTitle(title);
    	}
    	catch (NullPointerException e) { }
    }
}
