/*
 * Stand-in for the share SDK's share panel: no platform can be reached from here, so show() tells
 * the listener that the share failed.
 */
package com.baidu.frontia.api;

import android.content.Context;
import android.view.View;

public class FrontiaSocialShare {
	public enum FrontiaTheme {
		DARK
	}

	public void setContext(Context context) {
	}

	public void setClientId(String mediaType, String clientId) {
	}

	public void setClientName(String mediaType, String clientName) {
	}

	/**
	 * Shows no share panel, unlike the SDK; it calls onFailure(-1) at once.
	 */
	public void show(View anchor, FrontiaSocialShareContent content, FrontiaTheme theme,
			FrontiaSocialShareListener listener) {
		listener.onFailure(-1, "no share platform available");
	}
}
