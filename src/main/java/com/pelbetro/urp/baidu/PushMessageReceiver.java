/*
 * Turns each broadcast carrying a JSON message_string into a stored message and a pop-up. The
 * entry goes into the Message preferences, then PushPopMessage starts with the content and any
 * SetKXR value.
 */
package com.pelbetro.urp.baidu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收推送服务送达的消息(message_string：title、description，可带开学日SetKXR)，
 * 以"时间&&标题"为键、内容为值存入Message，并弹出显示。
 */
public class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			JSONObject message = new JSONObject(intent.getStringExtra("message_string"));
			String title = message.getString("title").trim();
			String content = message.getString("description");
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			// Keys are precise only to the minute, so two messages with the same title in the same
			// minute overwrite each other.
			context.getSharedPreferences("Message", Context.MODE_PRIVATE).edit()
					.putString(time + "&&" + title, content).commit();

			Intent popIntent = new Intent(context, PushPopMessage.class);
			popIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			popIntent.putExtra("Message", content);
			// optString gives an empty string when SetKXR is absent, so this extra is always
			// present.
			popIntent.putExtra("SetKXR", message.optString("SetKXR"));
			context.startActivity(popIntent);
		} catch (JSONException e) {
			// JSON that does not parse, or that lacks title or description, is only logged:
			// nothing is stored or shown.
			e.printStackTrace();
		}
	}
}
