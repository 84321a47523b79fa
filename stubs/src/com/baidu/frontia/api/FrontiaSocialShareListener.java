/*
 * Stand-in for the share SDK's listener of a share's outcome.
 */
package com.baidu.frontia.api;

public interface FrontiaSocialShareListener {
	void onSuccess();

	void onFailure(int errCode, String errMsg);

	void onCancel();
}
