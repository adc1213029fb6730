package com.midania.crossstitcheditor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help page, or the page passed as the "url" extra (the privacy policy).
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		String url = getIntent().getStringExtra("url");
		webView.loadUrl(url != null ? url : "file:///android_res/raw/help.html");
		setContentView(webView);
	}
}
