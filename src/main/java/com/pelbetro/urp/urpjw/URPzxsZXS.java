/*
 * Lets the user pick a campus with two radio buttons and a building from that campus's spinner,
 * then shows the matching room page from the server in a WebView. Setup copies the session cookies
 * held by URPzxsGlobal into the WebView's CookieManager before the first load, so the WebView's
 * requests share that session. A selection builds a query URL in the urlString field and posts it.
 * When that page reaches full progress, the Chrome client loads the result page and only then
 * makes the WebView visible. Back steps through WebView history, except on the result page, where
 * it closes the activity.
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

public class URPzxsZXS extends Activity{
    private RadioButton radioqf;
    private RadioButton radiorz;
    private Spinner spinnerqf;
    private Spinner spinnerrz;
    private ArrayAdapter<?> qfAdapter;
    private ArrayAdapter<?> rzAdapter;
    private WebView wbView;
    private ProgressDialog progressBar;
    
    /**
     * Holds the last URL this activity requested. It stays empty until a building is chosen, which
     * keeps the progress callback from redirecting after the initial page load.
     */
    private String urlString = "";
    
    @SuppressLint("SetJavaScriptEnabled") @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.zxs_zxs);
	
	radioqf = (RadioButton)findViewById(R.id.zxs_zxs_qf);
	radiorz = (RadioButton)findViewById(R.id.zxs_zxs_rz);
	spinnerqf = (Spinner)findViewById(R.id.zxs_zxs_qf_jxl);
	spinnerrz = (Spinner)findViewById(R.id.zxs_zxs_rz_jxl);
	wbView = (WebView)findViewById(R.id.zxs_zxs_wv);
	
	qfAdapter = ArrayAdapter.createFromResource(this,
		R.array.jxl_qf, android.R.layout.simple_spinner_item);
	rzAdapter = ArrayAdapter.createFromResource(this,
		R.array.jxl_rz, android.R.layout.simple_spinner_item);
	
	qfAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	rzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	spinnerqf.setAdapter(qfAdapter);
	spinnerrz.setAdapter(rzAdapter);
	
	spinnerqf.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
	spinnerrz.setOnItemSelectedListener(new SpinnerXMLSelectedListener());
	
	spinnerqf.setVisibility(View.VISIBLE);
	// Both spinners start disabled; checking a radio button enables only that campus's spinner.
	spinnerqf.setEnabled(false);
	spinnerrz.setVisibility(View.VISIBLE);
	spinnerrz.setEnabled(false);
	
	progressBar = new ProgressDialog(this);                   
    progressBar.setTitle("页面加载中，请稍候...");                  
    progressBar.setMessage("Loading...");
	
	wbView.getSettings().setJavaScriptEnabled(true);
	wbView.getSettings().setSupportZoom(true);  
	wbView.getSettings().setUseWideViewPort(true);  
	wbView.getSettings().setBuiltInZoomControls(true);  
	wbView.getSettings().setAllowFileAccess(true);
	wbView.setInitialScale(100);
	wbView.getSettings().setDomStorageEnabled(true);
	wbView.setWebChromeClient(new WebChromeClient(){
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			progressBar.setMessage("Loading..." + newProgress + "%");
			
            // once the room query page has loaded, switch to the result page
            if((newProgress == 100) & !urlString.contains("wkjasAction.do?oper=jasxx") & (urlString.length() != 0)){
        	// Setting urlString to the result URL makes the contains check fail at that page's own
        	// 100%, so the redirect happens once per query.
        	urlString = URPzxsGlobal.zxsHost() + "/wkjasAction.do?oper=jasxx";
        	wbView.loadUrl(urlString);
    			wbView.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
		}
	});
	WebViewClient wbc = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Every page start, including the redirect, shows the dialog, and onPageFinished
			// dismisses it.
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
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Toast.makeText(URPzxsZXS.this, "Oh no! " + description, Toast.LENGTH_SHORT)
					.show();
		}
	};
	wbView.setWebViewClient(wbc);
	
	// Cookies are copied only when the shared store holds any. Each one is set against the host
	// URL with its own domain, and sync pushes it into the WebView's store.
	List<Cookie> cookies = URPzxsGlobal.zxsGetCookie().getCookies();
	if(!cookies.isEmpty()){
	    CookieSyncManager.createInstance(this);
	    CookieManager cookieManager = CookieManager.getInstance();
	    for(Cookie cookie : cookies){
		// This local variable shadows the urlString field, so copying cookies leaves the field
		// empty.
		String urlString = URPzxsGlobal.zxsHost();
		String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
		cookieManager.setCookie(urlString, cookieString);
		CookieSyncManager.getInstance().sync();
	    }
	}
	
	// The initial page loads hidden, and because urlString is still empty it triggers no redirect.
	wbView.loadUrl(URPzxsGlobal.zxsHost() + "/jxlCxAction.do?oper=ori");
	wbView.setVisibility(View.INVISIBLE);
	
	radioqf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    if(isChecked){
			// Passing !isChecked, which is false here, disables the other campus's spinner.
			spinnerrz.setEnabled(!isChecked);
			spinnerqf.setEnabled(isChecked);
			// the shown entry is already selected, so no selection follows: load it now
			new SpinnerXMLSelectedListener().onItemSelected(spinnerqf, null, spinnerqf.getSelectedItemPosition(), 0);
		    }
		}
	});
	radiorz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    if(isChecked){
			spinnerrz.setEnabled(isChecked);
			spinnerqf.setEnabled(!isChecked);
			new SpinnerXMLSelectedListener().onItemSelected(spinnerrz, null, spinnerrz.getSelectedItemPosition(), 0);
		    }
		}
	});
    }
    
    /**
     * Turns a spinner position into the campus code xq and the building code jxl, then posts the
     * query for them.
     */
    @SuppressLint("DefaultLocale") class SpinnerXMLSelectedListener  implements AdapterView.OnItemSelectedListener  {
	
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
		long arg3) {
	    // Keeps the WebView hidden until the result page loads.
	    wbView.setVisibility(View.INVISIBLE);
	    int position = arg2;
	    String xq = "";
	    String jxl = "";
	    if(radioqf.isChecked()){
		xq = "1";
		// map the spinner position to the building number
		if((position <= 13) & (position >= 4)){
		    position++;
		    jxl = ("Q" + String.format("%1$02d", position));
		}
		else if((position <= 17) & (position > 13)){
		    position = position + 137;
		    jxl = ("Q" + String.format("%1$03d", position));
		}
		// The switch runs on the possibly changed position and always rewrites jxl. Its %02d
		// default leaves three-digit values like 152 intact. Only raw positions 18 to 21 are
		// remapped: 18 gives "Q16" and 20 gives "Q21".
		switch (position) {
		case 18:
			position = 16;
			jxl = ("Q" + String.format("%1$02d", position));
			break;
		case 19:
			position = 19;
			jxl = ("Q" + String.format("%1$02d", position));
			break;
		case 20:
			position = 21;
			jxl = ("Q" + String.format("%1$02d", position));
			break;
		case 21:
			position = 30;
			jxl = ("Q" + String.format("%1$02d", position));
			break;
		default:
			jxl = ("Q" + String.format("%1$02d", position));
			break;
		}
		System.out.println("校区=" + xq + "教学楼=" + jxl);
	    }
	    else if(radiorz.isChecked()){
		xq = "2";
		// The second campus uses the raw position, so position 3 gives "R03".
		jxl = ("R" + String.format("%1$02d", position));
		System.out.println("校区=" + xq + "教学楼=" + jxl);
	    }
	    
	    // xq stays empty when neither radio button is checked, so no request is sent.
	    if(xq.length() != 0){
		urlString = URPzxsGlobal.zxsHost() + "/wkjasAction.do?oper=ori&xqh=" + xq + "&jxlh=" + jxl;
		wbView.postUrl(urlString, null);
	    }
	    
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears the menu each time, so only the single return item is shown.
        menu.clear();
        menu.add("返  回");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Any menu item stops loading and closes the activity.
    	wbView.stopLoading();
    	finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (wbView.canGoBack()
                && keyCode == KeyEvent.KEYCODE_BACK
                && !wbView.getUrl().contains("wkjasAction.do?oper=jasxx")) {
            wbView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	wbView.stopLoading();
        	finish();
            return true;
        }
        // Other keys return false, so they get default handling.
        return false;
    }
    
}
