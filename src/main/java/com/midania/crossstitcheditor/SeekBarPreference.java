/*
 * Integer preference edited in a dialog built in code: a message, a large value label with an
 * optional unit, and a seek bar. Message, unit, default and maximum come from android-namespace
 * XML attributes. The positive button is rewired to onClick, which stores the bar's progress,
 * notifies listeners and closes the dialog. Closing the dialog any other way leaves the value
 * unchanged.
 */
package com.midania.crossstitcheditor;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private SeekBar seekBar;
	private TextView valueText;
	private String unitText;
	private int currentValue = 0;
	private int maxValue;
	private int defaultValue;

	private Context context;

	private String dialogMessage;
	private TextView messageView;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// A string resource is resolved; otherwise the raw attribute value is used, which is null
		// when the attribute is absent.
		int dialogId = attrs.getAttributeResourceValue(
			"http://schemas.android.com/apk/res/android",
			"dialogMessage",
			0
		);

		if (dialogId == 0) {
			this.dialogMessage = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android",
				"dialogMessage"
			);
		} else {
			this.dialogMessage = this.context.getString(dialogId);
		}

		// The android text attribute serves as the unit suffix shown after the number.
		int unitId = attrs.getAttributeResourceValue(
			"http://schemas.android.com/apk/res/android",
			"text",
			0
		);

		if (unitId == 0) {
			this.unitText = attrs.getAttributeValue(
				"http://schemas.android.com/apk/res/android", "text"
			);
		} else {
			this.unitText = this.context.getString(unitId);
		}

		// 0 and 100 apply when the defaultValue and max attributes are missing.
		this.defaultValue = attrs.getAttributeIntValue(
			"http://schemas.android.com/apk/res/android",
			"defaultValue",
			0
		);
		this.maxValue = attrs.getAttributeIntValue(
			"http://schemas.android.com/apk/res/android",
			"max",
			100
		);

		// A persisted value takes precedence over the XML default.
		this.currentValue = this.getPersistedInt(this.defaultValue);
	}

	public int getValue() {
		return currentValue;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Runs after onCreateDialogView, so the bar already exists here.
		seekBar.setMax(maxValue);
		seekBar.setProgress(currentValue);
	}

	@Override
	public void onClick(View v) {
		// With persistence off, the chosen progress is discarded and the dialog only closes.
		if (shouldPersist()) {
			currentValue = seekBar.getProgress();
			persistInt(seekBar.getProgress());
			callChangeListener(seekBar.getProgress());
		}

		// Dismissing by hand is needed because showDialog replaced the positive button's listener.
		AlertDialog dialog = (AlertDialog) getDialog();
		dialog.dismiss();
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(this.context);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		this.messageView = new TextView(this.context);
		this.messageView.setPadding(30, 10, 30, 10);
		if (this.dialogMessage != null) {
			this.messageView.setText(this.dialogMessage);
		}

		layout.addView(this.messageView);

		this.valueText = new TextView(this.context);
		this.valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		this.valueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		layout.addView(this.valueText, params);

		this.seekBar = new SeekBar(this.context);
		this.seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		if (shouldPersist()) {
			// Re-reads storage each time the dialog opens, so it shows the saved value rather than
			// an earlier unsaved drag.
			this.currentValue = this.getPersistedInt(this.defaultValue);
		}

		seekBar.setMax(this.maxValue);
		seekBar.setProgress(this.currentValue);
		// A stored 0 leaves the progress as it is and gives no change callback, so the text is set here.
		onProgressChanged(seekBar, this.currentValue, false);
		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 25 with unit text "cm" shows "25 cm"; without a unit just "25".
		String newValue = String.valueOf(progress);
		if (this.unitText != null) {
			newValue = newValue.concat(" " + this.unitText);
		}
		this.valueText.setText(newValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		if (restoreValue) {
			// When not persisting, a restore starts from 0 rather than the XML default.
			this.currentValue = shouldPersist() ? this.getPersistedInt(this.defaultValue) : 0;
		} else {
			this.currentValue = (Integer) defaultValue;
		}
	}

	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
		// getButton returns the button here only because super.showDialog has already shown the
		// dialog.
		Button positiveButton = ((AlertDialog) getDialog()).getButton( AlertDialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(this);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
