/*
 * Fills the title and content views from the notification_title and notification_content extras.
 * The right-hand message list on the home screen starts it this way, as MessageTest shows.
 */
package com.pelbetro.urp.baidu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbetro.urp.R;

/**
 * 显示一条消息的标题和内容。
 */
public class CustomActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_activity);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.notification_title)).setText(intent.getStringExtra("notification_title"));
		((TextView) findViewById(R.id.notification_content)).setText(intent.getStringExtra("notification_content"));
	}
}
