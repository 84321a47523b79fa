/*
 * Shows the timetable as a web page in a WebView: the bundled guide page until the Config flag
 * FirstSyncKCB turns false, then the synced ClassSheet.html from private storage.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelbetro.urp.R;

public class PageFragment2 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page2, null);
		//页面中显示课表网页
		WebView webView = (WebView)view.findViewById(R.id.webview1);
		// UTF-8 is used for pages that declare no encoding of their own.
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {			
			}
		});
		//读取存储的课表文件:ClassSheet.html
		String urlString;
		// The flag defaults to true, so an absent key also shows the guide.
		boolean ifFirst = getActivity().getSharedPreferences("Config", Context.MODE_PRIVATE).getBoolean("FirstSyncKCB", true);
		if (ifFirst) {
			urlString = "file:///android_asset/UserGuid.html";
			
		}else {
			// ClassSheet.html in the app's private files directory, written there by a sync.
			urlString = "file://" + getActivity().getFileStreamPath("ClassSheet.html").getPath();
		}
		webView.loadUrl(urlString);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}	
}
