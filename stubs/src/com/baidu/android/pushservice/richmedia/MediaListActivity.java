/*
 * Stand-in for the push SDK's rich-media list screen: the service holds no rich media here, so it
 * says so.
 */
package com.baidu.android.pushservice.richmedia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MediaListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("暂无富媒体消息");
		setContentView(text);
	}
}
