/*
 * Shows the introduction text full screen, closes on a tap, and records in the default shared
 * preferences that it was shown; wasShown reads that same flag through the application context,
 * and it stays false until this activity has been created once.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

/**
 * The introduction shown on the very first start; a tap closes it.
 */
public class IntroView extends Activity {
	private static final String SHOWN_KEY = "intro_shown";

	public static boolean wasShown() {
		return PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext()).getBoolean(SHOWN_KEY, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is set on creation, not on the tap, so leaving the activity any other way also
		// counts as shown.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SHOWN_KEY, true).apply();

		TextView text = new TextView(this);
		// Converts 24 dp to pixels, so a density of 2 gives 48 pixels of padding.
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setTextSize(18);
		text.setText(R.string.intro_text);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(text);
	}
}
