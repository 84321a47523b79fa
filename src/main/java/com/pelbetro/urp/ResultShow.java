/*
 * Shows the HTML string from the result extra in a zoomable WebView; a missing extra shows an
 * empty page.
 */
package com.pelbetro.urp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ResultShow extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resultshow);

		String result = getIntent().getStringExtra("result");
		if (result == null)
			result = "";

		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// The page is built from the string itself, not requested from a URL.
		webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
	}
}
