/*
 * Extends the Weixin share activity and passes intent handling straight to the superclass.
 */
package com.pelbetro.urp.baidu;

import com.baidu.frontia.activity.share.FrontiaWeixinShareActivity;

public class WXEntryActivity extends FrontiaWeixinShareActivity {
	protected boolean handleIntent() {
		return super.handleIntent();
	}
}
