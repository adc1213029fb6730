/*
 * Runs the app's navigation drawer: a four-entry list whose taps check the entry, close the drawer
 * and report the position to the host activity, plus an action-bar menu that is inflated only
 * while the drawer is open. The host must implement NavigationDrawerCallbacks and UriCallback,
 * which onAttach casts it to, and must call setUp so the drawer, toggle and shadow are wired. Menu
 * actions that need storage access first request permissions under code 111 or 112. A grant is
 * parked in pendingPermissionRequest and carried out in onResume. The file picker's result under
 * code 112 is passed on as a URI through UriCallback.
 */
package com.midania.crossstitcheditor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Tracks whether the user has already opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Receives the URI picked for import (the Activity).
     */
    private UriCallback listener;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Set only by setUp; until then both are null, which isDrawerOpen and selectItem allow for.
     */
    private DrawerLayout drawerLayout;
    private ListView listView;
    private View fragmentContainerView;
    /**
     * Filled by updateStatusText with the design's new/edited state and summary whenever the
     * drawer's menu is built.
     */
    private TextView statusText;

    /**
     * Index into the four drawer entries; written by selectItem, saved in onSaveInstanceState and
     * read back in onCreate.
     */
    private int selectedPosition = 0;
    /**
     * Mirrors the PREF_USER_LEARNED_DRAWER preference; while false, setUp opens the drawer unless
     * the fragment was recreated.
     */
    private boolean userLearnedDrawer;
    /**
     * 0 means nothing is pending; 111 (pro dialog) or 112 (file picker) after a granted request,
     * consumed once by onResume.
     */
    private int pendingPermissionRequest = 0;
    /**
     * True only when onCreate received saved state, so a recreated fragment does not auto-open the
     * drawer.
     */
    private boolean restoredState;

    /**
     * Shows the activation info dialog; whether to copy is decided only when the user clicks in
     * it, not when it opens.
     */
    private void showProVersionDialog() {
        final Context context = getContext();

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // For a root path R the target is "R Pro", a sibling of the app's own root.
                String targetDirectory = CrossStitchEditorApplication.getRootPath() + " Pro";

                boolean found = new File(targetDirectory).exists();

                // When that directory is missing, an installed pro package also counts as found;
                // getPackageInfo throws NameNotFoundException for an absent package, which is
                // mapped to false.
                if (!found) {
                    PackageManager pm = context.getPackageManager();
                    boolean app_installed = false;
                    try {
                        pm.getPackageInfo("com.midania.crossstitcheditorpro", 0);
                        app_installed = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        app_installed = false;
                    }
                    found = app_installed;
                }

                // The copy goes from the app's root path to the " Pro" path; with neither the
                // directory nor the package present, only a toast is shown.
                if (found) {
                    new FileCopyTask(
                        context,
                        CrossStitchEditorApplication.getRootPath(),
                        targetDirectory
                    ).execute();
                } else {
                    CrossStitchEditorApplication.showToast(17, getString(R.string.activation_no_pro_version));
                }
            }
        };

        CrossStitchEditorApplication.showTextDialog(
            context,
            getString(R.string.activation_title),
            getString(R.string.activation_message),
            android.R.drawable.ic_dialog_info,
            true,
            onClickListener
        );
    }

    /**
     * Assumes the host is an AppCompatActivity; the cast fails otherwise.
     */
    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Request code 112 ties the picker's result to onActivityResult; it is the same number used
     * for the read-permission request, but the two arrive through separate callbacks.
     */
    private void startFilePicker() {
        Intent intent;
        // Samsung devices get the com.sec.android.app.myfiles.PICK_DATA action with its
        // CONTENT_TYPE extra; every other device gets ACTION_GET_CONTENT limited to openable,
        // local content of any MIME type.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            intent.putExtra("CONTENT_TYPE", "*/*");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }

        // Any failure to launch, such as no activity handling the intent, is swallowed, so the tap
        // simply does nothing.
        try {
            startActivityForResult(intent, 112);
        } catch (Exception e) {}
    }

    /**
     * Called while the drawer's menu is built, so the action bar shows the app name in standard
     * navigation mode while the drawer is open.
     */
    private void setupActionBar() {
        ActionBar actionbar = getActionBarCompat();
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setTitle(R.string.app_name);
    }

    /**
     * Text has the form "<status>: <summary>", where status is title_status_edit when the design
     * reports edits and title_status_new otherwise; the application object must be a
     * CrossStitchEditorApplication.
     */
    private void updateStatusText() {
        CrossStitchEditorApplication application = (CrossStitchEditorApplication) getActivity().getApplicationContext();

        this.statusText.setText(getString(application.getDesign().isEdited() ? R.string.title_status_edit : R.string.title_status_new) + ": " + application.getDesignSummary());
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer view is looked up by fragmentId in the activity, so the activity's layout
        // must already be set.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Enables the home button that drawerToggle turns into the drawer indicator.
        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
            getActivity(),                    /* host Activity */
            NavigationDrawerFragment.this.drawerLayout,                    /* DrawerLayout object */
            R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
            R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Drawer events can arrive after the fragment is detached, when getActivity()
                // would be null, so they are ignored then.
                if (!isAdded()) {
                    return;
                }

                if (!userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                // Rebuilds the options menu so onCreateOptionsMenu switches to the drawer's items
                // and refreshes the status text.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Rebuilds the menu again so the drawer's items disappear once it is closed.
                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!userLearnedDrawer && !restoredState) {
            // Both flags are read in onCreate, so this decision depends on onCreate having run
            // before setUp.
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState matches the toggle's indicator to whether the drawer is currently
                // open.
                drawerToggle.syncState();
            }
        });

        // Without this registration the overridden open and close callbacks above would never
        // fire.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * False before setUp, while drawerLayout is still null.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Checks the item at the given position, closes the drawer and notifies the callbacks.
     */
    public void selectItem(int position) {
        // The position is stored even when the list or drawer does not exist yet; onCreateView
        // checks it later from this field.
        selectedPosition = position;
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
        if (this.drawerLayout != null) {
            this.drawerLayout.closeDrawer(fragmentContainerView);
        }
        // When called from onCreate, onAttach has already run, so the host hears the initial or
        // restored position; after onDetach callbacks is null and nothing is reported.
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick under request code 112 is forwarded, and only when a listener is
        // attached; the URI from data.getData() is passed on as returned.
        if (resultCode == Activity.RESULT_OK && requestCode == 112) {
            if (data != null) {
                if (this.listener != null) {
                    this.listener.onUriPicked(data.getData());
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A non-Activity context leaves both callbacks and listener null, and each use of them
        // checks for null.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;

        // A host lacking either interface fails here, with a message naming the missing interface.
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        try {
            listener = (UriCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so the drawer opens the first time setUp runs on a fresh install.
        userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // Saved state means recreation: the stored position is reused and restoredState suppresses
        // the auto-open in setUp.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            restoredState = true;
        }

        // Reports the starting entry, 0 on a fresh start, to the host before any view exists.
        selectItem(selectedPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only while the drawer is open does the drawer decide what to show in the action bar.
        if (drawerLayout != null && isDrawerOpen()) {
            // Only while the drawer is open are menu_main's items added and the title and status
            // refreshed; when it is closed nothing is added here.
            inflater.inflate(R.menu.menu_main, menu);
            setupActionBar();
            updateStatusText();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        statusText = rootView.findViewById(R.id.title_status);

        listView = rootView.findViewById(R.id.title_list);
        // Taps route through selectItem, so list clicks and programmatic selection behave the
        // same.
        listView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            }
        );

        // Entry order defines the positions sent to the host: 0 editor, 1 instructions, 2 help, 3
        // settings. Rows are built with the action bar's themed context.
        listView.setAdapter(
            new ArrayAdapter<String>(
                    getActionBarCompat().getThemedContext(),
                    android.R.layout.simple_list_item_activated_1,
                    android.R.id.text1,
                    new String[] {
                            getString(R.string.title_cross_stitch_editor),
                            getString(R.string.title_instructions),
                            getString(R.string.title_help),
                            getString(R.string.title_settings)
                    }
            )
        );

        // Restores the highlight for a position chosen before the list existed, such as one
        // restored in onCreate.
        listView.setItemChecked(selectedPosition, true);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With both references cleared, later calls to selectItem or onActivityResult notify
        // nobody.
        callbacks = null;
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle claims taps on the home icon first, opening or closing the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.go_pro: {
                Context context = getContext();
                String[] permissions = new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                // The dialog is shown only when both storage permissions are granted; otherwise
                // both are requested under code 111 and the dialog waits for onResume.
                if (
                    androidx.core.content.ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(context, permissions[1]) == PackageManager.PERMISSION_GRANTED
                ) {
                    showProVersionDialog();
                } else {
                    requestPermissions(permissions, 111);
                }
                return true;
            }
            case R.id.import_project:
                // Import needs only read access; when it is missing, code 112 is requested and the
                // picker opens later from onResume.
                if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};

                    requestPermissions(permissions, 112);
                    return true;
                }
                this.startFilePicker();
                return true;
            // Help and settings break out to the superclass's return value instead of returning
            // true.
            case R.id.help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            case R.id.review_the_app:
                // Launch failures, such as no app handling market: URIs, are swallowed.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.midania.crossstitcheditor"));
                try {
                    startActivity(goToMarket);
                } catch (Exception e) {}
                return true;
            case R.id.review_the_pro:
                Intent goToPro = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.midania.crossstitcheditorpro"));
                try {
                    startActivity(goToPro);
                } catch (Exception e) {}
                return true;
            case R.id.about:
                Dialog aboutDialog = new AboutDialog(getActivity());
                aboutDialog.setTitle(R.string.title_about_application);
                aboutDialog.show();
                return true;
            case R.id.settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.check_free_memory:
                // Probes hasEnoughMemory with both arguments equal, in steps of 10, until it
                // fails, then reports the last value that passed. If 10, 20 and 30 pass and 40
                // fails, the loop ends at 40 and the message shows 30; if 10 fails at once it
                // shows 0.
                int freeSpot = 10;
                while (CrossStitchEditorApplication.hasEnoughMemory(freeSpot, freeSpot)) {
                    freeSpot = freeSpot + 10;
                }
                String infoMsg = getString(R.string.memory_available_message, freeSpot - 10);
                CrossStitchEditorApplication.showMessageDialog(
                    getContext(),
                    getString(R.string.dlg_title_memory_available),
                    Html.fromHtml(infoMsg),
                    android.R.drawable.ic_dialog_info,
                    false,
                    null
                );
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Remembers a granted request so that onResume() can continue the pending action;
     * otherwise tells the user that the permissions are missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode) {
            case 111:
                // Code 111 needs both entries granted; an empty grantResults, as for an
                // interrupted request, fails the length check and counts as a denial.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    this.pendingPermissionRequest = requestCode;
                } else {
                    Toast.makeText(getContext(), R.string.permissions_title, Toast.LENGTH_SHORT).show();
                }
                break;
            case 112:
                // Code 112 covers only the single read permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.pendingPermissionRequest = requestCode;
                } else {
                    Toast.makeText(getContext(), R.string.permissions_title, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the parked action at most once, then clears it, so later resumes do nothing.
        switch(this.pendingPermissionRequest) {
            case 111:
                this.showProVersionDialog();
                break;
            case 112:
                this.startFilePicker();
                break;
        }

        this.pendingPermissionRequest = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the checked entry.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

}
