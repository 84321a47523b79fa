/*
 * Stand-in for the push SDK's PushManager (the push service can't be had here): it only takes the
 * calls the app makes. A message is delivered as the broadcast that the README describes.
 */
package com.baidu.android.pushservice;

import android.app.Activity;
import android.content.Context;

public class PushManager {
	/**
	 * Empty here, unlike the SDK, which starts the push service.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void activityStarted(Activity activity) {
	}

	public static void activityStoped(Activity activity) {
	}
}
