/*
 * Loads the url extra in a JavaScript-enabled WebView after copying the cookies from
 * URPzxsGlobal's cookie store into the WebView cookie manager. This way the page opens within the
 * session those cookies carry.
 */
package com.pelbetro.urp.urpjw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelbetro.urp.R;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class URPzxsResultShow extends Activity {
	private WebView wbView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resultshow);

		String urlString = getIntent().getStringExtra("url");

		wbView = (WebView) findViewById(R.id.webView1);
		wbView.getSettings().setJavaScriptEnabled(true);
		wbView.getSettings().setSupportZoom(true);
		wbView.getSettings().setBuiltInZoomControls(true);
		wbView.getSettings().setUseWideViewPort(true);
		// A wide viewport at 100% initial scale shows the page at its own width and leaves zooming
		// to the user.
		wbView.setInitialScale(100);
		wbView.setWebViewClient(new WebViewClient());

		// hand the study-room session's cookies to the WebView
		CookieStore cookieStore = URPzxsGlobal.zxsGetCookie();
		// With no store, no URL or no cookies, the page loads without session cookies.
		if (cookieStore != null && urlString != null) {
			List<Cookie> cookies = cookieStore.getCookies();
			if (!cookies.isEmpty()) {
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				for (Cookie tmpcookie : cookies) {
					// Each cookie is rewritten as name=value; domain=..., dropping its path and
					// expiry, and is registered for the requested URL.
					String cookieString = tmpcookie.getName() + "=" + tmpcookie.getValue() + "; domain="
							+ tmpcookie.getDomain();
					cookieManager.setCookie(urlString, cookieString);
					CookieSyncManager.getInstance().sync();
				}
			}
		}

		if (urlString != null)
			wbView.loadUrl(urlString);
	}
}
