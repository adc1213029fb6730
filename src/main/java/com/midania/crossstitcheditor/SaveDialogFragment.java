/*
 * Builds the dialog that asks for a design name and hands the chosen name to the attached activity
 * through its TextCallback. A filter blocks the listed characters as they are typed. The field is
 * prefilled with the current design name unless that name is "current". The OK button's handler is
 * replaced once the dialog is shown, so it can check the name, optionally add a timestamp, and ask
 * before overwriting an existing file. Only then does it dismiss the dialog and call onSaveDesign.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaveDialogFragment extends DialogFragment {
	/**
	 * Set in onAttach and called directly by the save paths, so the activity must implement
	 * TextCallback before any button is pressed.
	 */
	TextCallback listener = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogContent = inflater.inflate(R.layout.save_dialog_layout, null);
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Rejects an insertion when any inserted character is among the listed characters.
				// Returning null keeps the input unchanged.
				for (int i = start; source != null && i < end; i++) {
					if ("\"|\\\\?*<\\\":>+[]/'\"".indexOf(source.charAt(i)) >= 0) {
						// Returning an empty string drops the whole inserted chunk, so pasting a
						// name that contains one listed character inserts nothing at all.
						return "";
					}
				}
				return null;
			}
		};

		final EditText nameField = dialogContent.findViewById(R.id.xml_name);
		nameField.setFilters(new InputFilter[] { filter });
		// Check whether we have a filename yet and populate the field.
		if (!CrossStitchEditorApplication.getDesignName().equals("current")) {
			// A design still named "current" leaves the field empty, so the user has to type a
			// real name.
			nameField.setText(CrossStitchEditorApplication.getDesignName());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogContent).setTitle(R.string.file_name_message)
				.setMessage(getString(R.string.save_location) + ": " +
						CrossStitchEditorApplication.getRootPath())
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				// getButton only returns the button once the dialog is shown, which is why this is
				// done in onShow.
				Button saveButton =
						dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				// Replacing the button's own click listener stops the automatic dismiss, so an
				// empty name shows a toast and the dialog stays open.
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String designName = nameField.getText().toString();

						// Check against an empty field. We don't do this for cancel.
						if (designName.isEmpty()) {
							CrossStitchEditorApplication app =
									(CrossStitchEditorApplication)
											v.getContext().getApplicationContext();
							CrossStitchEditorApplication.showToast(Gravity.CENTER,
									getString(R.string.save_dialog_empty));
							return;
						} else if (CrossStitchEditorApplication.getDesignName()
								.equals("current") &&
								((CrossStitchEditorApplication)
										getContext().getApplicationContext()).getPreferences()
										.getBoolean("uniqueNames",
												SettingsActivity.DEFAULT_UNIQUE_NAMES)) {
							// If the design name is new and we want unique names, add the date and
							// time to the filename.
							designName += new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss")
									.format(Calendar.getInstance().getTime());
						}

						// Find the most likely file.
						File xmlFile = new File(
								Environment.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_DOCUMENTS),
								getString(R.string.save_xml_directory) + File.separator +
										designName);

						// You are only ever prompted to confirm file name overwrite if
						// you type in a name and it already exists.
						if (!designName.equals(CrossStitchEditorApplication.getDesignName()) &&
								xmlFile.exists()) {
							// A final copy is needed because designName may have been reassigned
							// above, and the anonymous listener can only capture a final variable.
							final String pendingName = designName;
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
							alertBuilder.setTitle(R.string.overwrite_dialog_title)
									.setMessage(R.string.overwrite_dialog_message)
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface confirmDialog, int which) {
											// The confirmation closes itself, but the save dialog
											// must be dismissed here. Pressing cancel on the
											// confirmation leaves the save dialog open for another
											// name.
											dialog.dismiss();
											listener.onSaveDesign(pendingName);
										}
									})
									.setNegativeButton(android.R.string.cancel, null);

							alertBuilder.show();
						} else {
							// Reached when the name matches the current design or no file of that
							// name exists yet, so no confirmation is asked.
							dialog.dismiss();
							listener.onSaveDesign(designName);
						}
					}
				});
			}
		});

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (TextCallback) activity;
		}
		catch (ClassCastException e) {
			// The exception is rethrown with the activity named in its message.
			throw new ClassCastException(activity.toString() +
					" must implement OnDesignDialogFragmentListener");
		}
	}
}
