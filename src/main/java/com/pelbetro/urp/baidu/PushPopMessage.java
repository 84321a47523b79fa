/*
 * Shows a message pushed to the app in a dialog that cannot be cancelled and closes the activity
 * when its button is tapped. It reads the "Message" and "SetKXR" extras. When "SetKXR" is eight
 * characters long, it is stored under "开学日" in the "Config" preferences. onStart and onStop report
 * the activity's lifecycle to PushManager in matching pairs.
 */
package com.pelbetro.urp.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.pelbetro.urp.R;

public class PushPopMessage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		String message = bundle.getString("Message");
		// Precondition: both extras must be present, since a null kxrString makes the length check
		// below throw.
		String kxrString = bundle.getString("SetKXR");
		AlertDialog aDialog = new AlertDialog.Builder(this).create();
		aDialog.setMessage(message);
		// Tapping the button is then the only way to close the dialog and finish the activity.
		aDialog.setCancelable(false);
		aDialog.setIcon(R.drawable.ic_launcher);
		aDialog.setTitle("来自教务处的消息");
		aDialog.setButton("明白", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PushPopMessage.this.finish();
			}
		});
		aDialog.show();
		
		// This runs right after show() because show does not block. Only the length is checked, so
		// any eight characters are saved, digits or not.
		if (kxrString.length()==8) {//8位开学日期
			// Mode 0 is Context.MODE_PRIVATE.
			SharedPreferences s = getSharedPreferences("Config", 0);
			SharedPreferences.Editor editor = s.edit();
			editor.putString("开学日", kxrString);
			// commit writes synchronously on this thread and replaces any earlier value.
			editor.commit();
		}
	}

	protected void onStart() {
		super.onStart();
		// Must stay paired with activityStoped in onStop.
		PushManager.activityStarted(this);
	}

	protected void onStop() {
		super.onStop();
		PushManager.activityStoped(this);
	}
}
