/*
 * Stand-in for the share SDK's share content: nothing is shared from here, so it keeps nothing.
 */
package com.baidu.frontia.api;

import android.net.Uri;

public class FrontiaSocialShareContent {
	public void setTitle(String title) {
	}

	public void setContent(String content) {
	}

	public void setLinkUrl(String linkUrl) {
	}

	public void setImageUri(Uri imageUri) {
	}
}
