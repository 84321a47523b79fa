/*
 * Shows a campus building's classroom timetable in a WebView. The user picks a campus with one of
 * two radio buttons and a building from that campus's spinner. The selection listener turns the
 * spinner position into a campus code and a building code, posts them as a form to the query URL
 * and stores that URL in urlString. The WebView first loads the list page hidden, with cookies
 * copied from the global HTTP cookie store, and becomes visible only when a page finishes loading
 * after a query has set urlString. The back key also tests urlString to choose between WebView
 * history and closing.
 */
package com.pelbetro.urp.urpjw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelbetro.urp.R;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.util.EncodingUtils;

public class URPzxsZJS extends Activity {
	/**
	 * urlString stays empty until the first query is posted; the progress callback and onKeyDown
	 * both test it, so an empty value means no query has run yet.
	 */
	private String urlString = "", postString = "";
	private WebView wbView;
	private ProgressDialog progressBar;
	private RadioButton radiorz, radioqf;
	private Spinner spinnerrz, spinnerqf;
	private ArrayAdapter<?> rzAdapter, qfAdapter;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.zxs_zjs);
		radioqf = (RadioButton) findViewById(R.id.zxs_zjs_qf);
		radiorz = (RadioButton) findViewById(R.id.zxs_zjs_rz);
		spinnerqf = (Spinner) findViewById(R.id.zxs_zjs_qf_jxl);
		spinnerrz = (Spinner) findViewById(R.id.zxs_zjs_rz_jxl);
		wbView = (WebView) findViewById(R.id.zxs_zjs_wv);

		qfAdapter = ArrayAdapter.createFromResource(this, R.array.jxl_qf,
				android.R.layout.simple_spinner_item);
		rzAdapter = ArrayAdapter.createFromResource(this, R.array.jxl_rz,
				android.R.layout.simple_spinner_item);

		qfAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerqf.setAdapter(qfAdapter);
		spinnerrz.setAdapter(rzAdapter);

		spinnerqf.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
		spinnerrz.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
		spinnerqf.setVisibility(View.VISIBLE);
		// Both spinners start disabled; each radio button enables its own spinner and disables the
		// other, so only the chosen campus's list can change.
		spinnerqf.setEnabled(false);
		spinnerrz.setVisibility(View.VISIBLE);
		spinnerrz.setEnabled(false);

		progressBar = new ProgressDialog(this);
		progressBar.setTitle("页面加载中，请稍候...");
		progressBar.setMessage("Loading...");

		wbView.getSettings().setJavaScriptEnabled(true); // 支持javascript
		wbView.getSettings().setSupportZoom(true);
		wbView.getSettings().setUseWideViewPort(true);
		wbView.getSettings().setBuiltInZoomControls(true);
		wbView.setInitialScale(100);

		// HTML5 API flags
		wbView.getSettings().setDomStorageEnabled(true);
		wbView.getSettings().supportMultipleWindows();

		// HTML5 configuration parameters
		wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wbView.getSettings().setAppCacheEnabled(true);
		wbView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		wbView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		wbView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.setMessage("Loading..." + newProgress + "%");
				// At 100% the page is revealed only after a query has run, so the list page loaded
				// below stays hidden.
				if ((newProgress == 100) & (urlString.length() != 0)) {
					wbView.setVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		WebViewClient webViewClient = new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog appears on every page start, including redirects, and onPageFinished
				// dismisses it only if it is still showing.
				progressBar.show();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// hide the page and say that it failed
				wbView.setVisibility(View.INVISIBLE);
				Toast.makeText(URPzxsZJS.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		};

		wbView.setWebViewClient(webViewClient);

		// Copies each cookie from the shared HTTP cookie store into the WebView's CookieManager
		// under the server host, as name=value; domain=..., so pages here send the same cookies as
		// the app's HTTP requests; an empty store skips this.
		List<Cookie> cookies = URPzxsGlobal.zxsGetCookie().getCookies();
		if (!cookies.isEmpty()) {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			for (Cookie tmpcookie : cookies) {
				String cookieString = tmpcookie.getName() + "=" + tmpcookie.getValue() + "; domain="
						+ tmpcookie.getDomain();
				cookieManager.setCookie(URPzxsGlobal.zxsHost(), cookieString);
				CookieSyncManager.getInstance().sync();
			}
		}

		wbView.loadUrl(URPzxsGlobal.zxsHost() + "/jskbcxAction.do?oper=jskb_lb");
		wbView.setVisibility(View.INVISIBLE);

		radioqf.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					spinnerrz.setEnabled(!isChecked);
					spinnerqf.setEnabled(isChecked);
					// the shown entry is already selected, so no selection follows: load it now
					new SpinnerXMLSelectedListener().onItemSelected(spinnerqf, null, spinnerqf.getSelectedItemPosition(), 0);
				}
			}
		});
		radiorz.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					spinnerrz.setEnabled(isChecked);
					spinnerqf.setEnabled(!isChecked);
					new SpinnerXMLSelectedListener().onItemSelected(spinnerrz, null, spinnerrz.getSelectedItemPosition(), 0);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		// There is only one item, and selecting any item stops loading and closes the activity.
		menu.add("返  回");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		wbView.stopLoading();
		this.finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back steps through WebView history only while the current URL lacks urlString, which
		// means after following a link away from the results; on the results page, or before any
		// query (every URL contains the empty string), it stops loading and closes; other keys
		// return false for the system.
		if ((wbView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK) && !wbView.getUrl().contains(urlString)) {
			wbView.setVisibility(View.INVISIBLE);
			wbView.goBack();
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			wbView.stopLoading();
			this.finish();
			handled = true;
		} else
			handled = false;
		return handled;
	}

	@SuppressLint({ "DefaultLocale", "DefaultLocale", "DefaultLocale" })
	class SpinnerXMLSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			System.out.println("arg2=" + arg2 + "    arg3=" + arg3 + "   " + arg1);
			String xq = "", jxl = "";

			// With neither radio checked xq stays empty and nothing is posted, which covers
			// selections the spinners report before a campus is chosen.
			if (radioqf.isChecked()) {
				xq = "1";
				// map the spinner position to the building code
				if ((arg2 <= 13) & (arg2 >= 4))
					jxl = "Q" + String.format("%1$02d", ++arg2);
				else if ((arg2 <= 17) & (arg2 > 13))
					jxl = "Q" + String.format("%1$03d", (arg2 += 137));
				// The switch sees arg2 after the changes above, when it is already 5 to 14 or 151
				// to 154, so only untouched positions 18 to 21 reach it, e.g. 20 gives Q21; above,
				// 4 gives Q05 and 14 gives Q151, while 0 to 3 leave jxl empty.
				switch (arg2) {
				case 18:
					jxl = "Q" + String.format("%1$02d", arg2 = 16);
					break;
				case 19:
					jxl = "Q" + String.format("%1$02d", arg2 = 19);
					break;
				case 20:
					jxl = "Q" + String.format("%1$02d", arg2 = 21);
					break;
				case 21:
					jxl = "Q" + String.format("%1$02d", arg2 = 30);
					break;
				}
				System.out.println("校区=" + xq + "教学楼=" + jxl);
			} else if (radiorz.isChecked()) {
				xq = "2";
				// The other campus uses the position as it is, e.g. 3 gives R03 and 0 gives R00.
				jxl = "R" + String.format("%1$02d", arg2);
				System.out.println("校区=" + xq + "教学楼=" + jxl);
			}
			if (!(xq.length() == 0)) {
				// The form carries the term from URPzxsGlobal, the campus and building codes, an
				// empty classroom field and the first page of 40 rows.
				postString = "js_zxjxjhh=" + URPzxsGlobal.xueqiString + "&js_xq="
						+ xq + "&js_jxl=" + jxl
						+ "&js_js=&pageSize=40&page=1&currentPage=1&pageNo=";

				// Setting urlString here lets the finished page become visible and marks the
				// results page for the back key.
				urlString = URPzxsGlobal.zxsHost() + "/jskbcxAction.do?oper=cxkb";
				wbView.postUrl(urlString,
						EncodingUtils.getBytes(postString, "BASE64"));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}

}
