/*
 * Stand-in for the share SDK's FrontiaAuthorization: the platforms the app names.
 */
package com.baidu.frontia.api;

public class FrontiaAuthorization {
	public enum MediaType {
		SINAWEIBO, QZONE, QQFRIEND, WEIXIN
	}
}
