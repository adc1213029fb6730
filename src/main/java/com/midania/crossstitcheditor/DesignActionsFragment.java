/*
 * Hosts the design action buttons and routes each click. Some clicks start pickers (the image
 * chooser with request 1, the directory tree picker with request 1000). Some open dialogs, and the
 * rest pass a "button_pressed" URI to the activity through the UriCallback set in onAttach.
 * Storage permission requests use codes 111 to 116. A granted code is parked in
 * pendingPermissionRequest, and onResume replays the matching action and then clears it. onResume
 * also runs checkStorageUri. onAttach prepares an in-app review, which the Open Design button can
 * launch once a day has passed since the stored ask date.
 */
package com.midania.crossstitcheditor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.util.Date;
import java.util.Random;

public class DesignActionsFragment extends Fragment implements View.OnClickListener
{
  /**
   * Set in onAttach and cleared in onDetach. notifyButtonPressed sends nothing while it is null.
   */
  private UriCallback listener;
  /**
   * True while the directory dialog is on screen, so repeated onResume calls do not stack a second
   * copy. A button press or a cancel resets it.
   */
  private boolean dialogShown;
  /**
   * Holds the request code of the last granted permission request (111 to 116). onResume replays
   * it and then sets it back to 0, which matches no case.
   */
  private int pendingPermissionRequest = 0;
  /**
   * The manager and the ReviewInfo are filled only after a day has passed since ReviewAskDate. The
   * review flow launches on Open Design only when both are non-null.
   */
  private ReviewManager reviewManager = null;
  private ReviewInfo reviewInfo = null;
  /**
   * Static, so every instance shares the index of the recommendation on screen. onCreateView picks
   * it at random, and each tap on the text advances it.
   */
  private static int textIndex;

  public DesignActionsFragment()
  {
  }

  // Passes "button_pressed:<id>[#param]" to the attached activity
  private void notifyButtonPressed(int buttonId, String param)
  {
    // For example, buttonId 42 with param "rose" gives "button_pressed:42#rose", and with a null
    // param it gives "button_pressed:42".
    Uri uri = Uri.parse("button_pressed" + ":" + buttonId + (param == null ? "" : "#" + param));
    if (listener != null)
      listener.onUriPicked(uri);
  }

  /**
   * The section number travels in the arguments so that onAttach can pass it to
   * MainActivity.setTitleForStep.
   */
  public static DesignActionsFragment newInstance(int sectionNumber) {
    DesignActionsFragment fragment = new DesignActionsFragment();
    Bundle args = new Bundle();
    args.putInt("section_number", sectionNumber);
    fragment.setArguments(args);
    return fragment;
  }

  // Asks the user to pick the designs directory unless a writable one is stored,
  // otherwise drops all other persisted permissions
  private void checkStorageUri() {
    // Below Android R the whole check is skipped: no dialog is shown and no grant is released.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
      return;

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
    Uri uri = null;
    // If nothing is stored or parsing fails, the catch leaves uri null and the dialog path
    // follows.
    try {
      uri = Uri.parse(sp.getString("DesignStorageUri", null));
    } catch (NullPointerException e) {
    }

    boolean ok = false;
    if (uri != null) {
      // A stored tree URI counts only when its last path segment ends with the Documents folder
      // plus the designs folder name, and that folder is a writable directory.
      String stubPath = Environment.DIRECTORY_DOCUMENTS + File.separator + getString(R.string.str_my_designs_dir_name);
      if (uri.getLastPathSegment().endsWith(stubPath)) {
        DocumentFile dir = DocumentFile.fromTreeUri(getContext(), uri);
        if (dir.isDirectory()) {
          ok = dir.canWrite();
        }
      }
    }

    if (ok==false) {
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          dialogShown = false;
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
              // The tree picker opens at the app root path, and its result returns to
              // onActivityResult as request 1000. An exception while launching is caught, and then
              // nothing else happens.
              intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(new File(CrossStitchEditorApplication.getRootPath())));
              try {
                startActivityForResult(intent, 1000);
              } catch (Exception e) {  }
              break;
            case DialogInterface.BUTTON_NEUTRAL:
              // Learn more opens HelpActivity on the privacy policy URL. Cancel only dismisses the
              // dialog.
              Intent notice = new Intent(getContext(), HelpActivity.class);
              notice.putExtra("url", getResources().getString(R.string.privacy_policy_url));
              startActivity(notice);
              break;
          }
        }
      };

      if (!dialogShown) {
        //Set up dialog to open docs
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.str_recreate_design_directory, Environment.DIRECTORY_DOCUMENTS, getString(R.string.str_my_designs_dir_name)))
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNeutralButton(getString(R.string.str_dialog_learn_more), dialogClickListener)
                .setTitle(getString(R.string.str_Warning))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // Back or a tap outside also lets a later onResume show the dialog again.
                    dialogShown = false;
                  }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        dialogShown = true;
      }
    }
    else  {
      // With a valid directory stored, every other persisted grant is released with the read and
      // write flags, so only the stored URI keeps its access.
      for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
        Uri persisted = permission.getUri();
        if (persisted.compareTo(uri) != 0) {
          getContext().getContentResolver().releasePersistableUriPermission(persisted, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
      }
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request 1 is the image chosen after LoadImageButton. Request 1000 is the folder chosen in
    // the checkStorageUri dialog.
    if (resultCode == Activity.RESULT_OK) {
      if ((requestCode == 1) && (data != null)) {
        CrossStitchEditorApplication.setDesignUri(data.getData());
        notifyButtonPressed(R.id.LoadImageButton, null);
      }
      if (requestCode == 1000 && data != null) {
          Uri uri = data.getData();
          // Only the read and write bits that the picker returned are persisted. If data carries
          // just the read flag, only read is taken. The saved URI string is what the next
          // checkStorageUri tests.
          int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          getContext().getContentResolver().takePersistableUriPermission(uri, takeFlags);
          SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
          sp.edit().putString("DesignStorageUri", uri.toString()).apply();
      }
    }

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    ((MainActivity)activity).setTitleForStep(getArguments().getInt("section_number"));

    try {
      listener = (UriCallback) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
              + " must implement OnFragmentInteractionListener");
    }


    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getContext() );
    // A stored value of 0 means no ask date yet. The current time is saved, so the first review
    // prompt can come a day later at the earliest.
    Date askTime = new Date(sp.getLong("ReviewAskDate", 0));
    if (askTime.getTime() == 0) {
      askTime = new Date(System.currentTimeMillis());
      sp.edit().putLong("ReviewAskDate", askTime.getTime()).apply();
    }

    Log.i("REVIEW","Last ask date: " + askTime);

    // 1000*60*60*24 is one day, 86,400,000 ms. Past that, a review request starts, and its result
    // fills reviewInfo asynchronously.
    if (System.currentTimeMillis() - askTime.getTime() > 1000*60*60*24) {
      reviewManager = ReviewManagerFactory.create(getContext());
      reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
        @Override
        public void onComplete(Task<ReviewInfo> task) {
          if (task.isSuccessful()) {
            DesignActionsFragment.this.reviewInfo = task.getResult();
          }
        }
      });
    } else {
      Log.i("REVIEW","Next ask date: " + new Date(askTime.getTime() + 1000*60*60*24));
    }

  }

  @Override
  public void onClick(View v) {
    // The app object supplies the current design, which the Save and Save As cases test for
    // emptiness.
    CrossStitchEditorApplication app = (CrossStitchEditorApplication) getActivity().getApplication();

    switch (v.getId()) {
      case R.id.LoadImageButton:
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The chosen image comes back in onActivityResult as request 1.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.str_select_input_image)), 1);

        break;
      case R.id.NewDesignButton:
        // Uri.EMPTY stands for a new design that has no source.
        CrossStitchEditorApplication.setDesignUri(Uri.EMPTY);
        notifyButtonPressed(R.id.NewDesignButton, null);
        break;
      case R.id.OpenDesignButton:
        // Without read permission, the request is sent and the click ends here. If it is granted,
        // onRequestPermissionsResult records 111 and onResume opens the dialog. The other cases
        // follow the same pattern with codes 112 to 116.
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE ) !=PackageManager.PERMISSION_GRANTED ){
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
            break;
        }

        // When the review flow completes, the ask date is reset to now, which restarts the one-day
        // wait.
        if (this.reviewManager != null && this.reviewInfo != null) {
          Task<Void> flow = this.reviewManager.launchReviewFlow(getActivity(), this.reviewInfo);
          flow.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> voidTask) {
              PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong("ReviewAskDate", System.currentTimeMillis()).apply();
            }
          });
        }

        DesignFileDialogFragment.newInstance(DesignFileDialogFragment.FileDialogMode.OPEN).show(getFragmentManager(), "open_design_dialog");
        break;
      case R.id.SaveButton:

        // An empty design only shows a toast and asks for no permission.
        if (app.getDesign().isEmpty()) {
          CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.str_design_empty_error_message));
        } else {
          if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 114);
            break;
          }
          notifyButtonPressed(R.id.SaveButton, null);
        }
        break;
      case R.id.SaveAsImageButton:
        if (app.getDesign().isEmpty()) {
          CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.str_saveas_design_empty_error_message));
        } else {
          if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 113);
            break;
          }

          new SaveDialogFragment().show(getFragmentManager(), "save_design_dialog");
        }
        break;
      case R.id.DeleteDesignButton:

        // Delete needs a current design name, and that name is passed as the URI fragment.
        if (CrossStitchEditorApplication.getDesignName().isEmpty()) {
          CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.str_saveas_empty_name_error_message));
        } else {
          if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
            break;
          }
          notifyButtonPressed(R.id.DeleteDesignButton, CrossStitchEditorApplication.getDesignName());
        }
        break;
      case R.id.DeleteImageButton:
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 115);
          break;
        }
        DesignFileDialogFragment.newInstance(DesignFileDialogFragment.FileDialogMode.DELETE).show(getFragmentManager(), "delete_design_dialog");
        break;
      case R.id.ExportDesignButton:
        if (CrossStitchEditorApplication.getDesignName().isEmpty()) {
          CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.str_saveas_empty_name_error_message));
        } else {

          if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 116);
            break;
          }

          DesignFileDialogFragment.newInstance(DesignFileDialogFragment.FileDialogMode.EXPORT).show(getFragmentManager(), "export_design_dialog");
        }
        break;
      case R.id.ChangeTextBox:
        String[] items = this.getResources().getStringArray(R.array.recommendations);

        // Wraps back to 0 after the last item. With 5 items, index 4 moves to 0.
        textIndex = textIndex + 1;
        if (textIndex >= items.length)
          textIndex = 0;
        // v is the text box itself, and findViewById returns the view when its own id matches.
        TextView textBox = v.findViewById(R.id.ChangeTextBox);
        textBox.setText(items[textIndex]);
        break;
    }
    // Logs every click, including ids that matched no case.
    Log.i("Button pressed:", String.valueOf(v.getId()));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_action, container, false);

    Button loadImageButton = rootView.findViewById(R.id.LoadImageButton);
    loadImageButton.setOnClickListener(this);

    Button saveAsImageButton = rootView.findViewById(R.id.SaveAsImageButton);
    saveAsImageButton.setOnClickListener(this);

    Button newDesignButton = rootView.findViewById(R.id.NewDesignButton);
    newDesignButton.setOnClickListener(this);

    Button openDesignButton = rootView.findViewById(R.id.OpenDesignButton);
    openDesignButton.setOnClickListener(this);

    Button saveButton = rootView.findViewById(R.id.SaveButton);
    saveButton.setOnClickListener(this);

    ImageButton deleteDesignButton = rootView.findViewById(R.id.DeleteDesignButton);
    deleteDesignButton.setOnClickListener(this);

    ImageButton exportDesignButton = rootView.findViewById(R.id.ExportDesignButton);
    exportDesignButton.setOnClickListener(this);

    ImageButton deleteImageButton = rootView.findViewById(R.id.DeleteImageButton);
    deleteImageButton.setOnClickListener(this);

    // The first recommendation is picked at random each time the view is created.
    Random rn = new Random();
    String[] items = this.getResources().getStringArray(R.array.recommendations);
    textIndex = rn.nextInt(items.length);
    TextView textBox = rootView.findViewById(R.id.ChangeTextBox);
    textBox.setText(items[textIndex]);
    textBox.setOnClickListener(this);
    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so that no URI reaches a detached activity.
    listener = null;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResult);
    // Only the first result is read. Open asks for two permissions, so only the read result
    // decides there. A denial shows a toast and leaves no pending action.
    if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
      pendingPermissionRequest = requestCode;
    } else {
      Toast.makeText(getContext(), R.string.str_storage_access_needed, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the directory check repeats until a writable folder is stored.
    checkStorageUri();
    // Continue the action that was waiting for a permission
    switch (pendingPermissionRequest) {
      case 111:
        DesignFileDialogFragment.newInstance(DesignFileDialogFragment.FileDialogMode.OPEN).show(getFragmentManager(), "open_design_dialog");
        break;
      case 112:
        notifyButtonPressed(R.id.DeleteDesignButton, CrossStitchEditorApplication.getDesignName());
        break;
      case 113:
        new SaveDialogFragment().show(getFragmentManager(), "save_design_dialog");
        break;
      case 114:
        notifyButtonPressed(R.id.SaveButton, null);
        break;
      case 115:
        DesignFileDialogFragment.newInstance(DesignFileDialogFragment.FileDialogMode.DELETE).show(getFragmentManager(), "delete_design_dialog");
        break;
      case 116:
        DesignFileDialogFragment.newInstance(DesignFileDialogFragment.FileDialogMode.EXPORT).show(getFragmentManager(), "export_design_dialog");
        break;
      default:
        break;
    }

    // Cleared so that later resumes do not replay the same action.
    pendingPermissionRequest = 0;
  }
}
