/*
 * Builds the About dialog's content from three raw text resources. The first is a plain
 * translation credit. The second is the main HTML text, with its [VERSION] and [YEAR] placeholders
 * filled in. The third is a further HTML text whose phone numbers, map addresses, emails and web
 * URLs become blue links.
 */
package com.midania.crossstitcheditor;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.Calendar;

public class AboutDialog extends Dialog {
	public AboutDialog(Context context) {
		super(context);
	}

	/**
	 * Html.fromHtml(String) is deprecated from API 24, so newer devices use the overload that
	 * takes a flag, in legacy mode, and older ones use the single-argument form.
	 */
	@SuppressWarnings("deprecation")
	private void setHtmlText(TextView textView, String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
		} else {
			textView.setText(Html.fromHtml(text));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_about);

		TextView translationText = findViewById(R.id.translationText);
		translationText.setText(MainActivity.readRawResource(this.getContext(), R.raw.about_translation_text));

		final String aboutText = MainActivity.readRawResource(this.getContext(), R.raw.about_main_text);
		// Shown when the package lookup throws NameNotFoundException.
		String versionName = "1.0";
		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// NOP
		}
		// The year comes from the device clock at the moment the dialog is created.
		final String mainText = aboutText.replace("[VERSION]", versionName).replace("[YEAR]", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));

        TextView aboutTextTextView = findViewById(R.id.aboutText);
		setHtmlText(aboutTextTextView, mainText);

		final String otherText = MainActivity.readRawResource(this.getContext(), R.raw.about_other_text);
		TextView otherTextTextView = findViewById(R.id.otherText);
		setHtmlText(otherTextTextView, otherText);
		otherTextTextView.setLinkTextColor(Color.BLUE);
		Linkify.addLinks(otherTextTextView, Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES | Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
	}
}
