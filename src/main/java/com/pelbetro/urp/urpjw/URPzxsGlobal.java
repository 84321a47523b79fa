/*
 * Holds static state shared by the zxs screens: the login session's cookie store, set after login
 * and cleared on destroy, a term string, and the server base URL.
 */
package com.pelbetro.urp.urpjw;

import com.pelbetro.urp.GlobalVariable;

import org.apache.http.client.CookieStore;

public class URPzxsGlobal {
	private static CookieStore zxsCookieStore;
	public static String xueqiString = "2013-2014-2-1";

	public static String zxsHost() {
		return "http://" + GlobalVariable.server("203.0.113.18");
	}

	public static CookieStore zxsGetCookie() {
		return zxsCookieStore;
	}

	public static void zxsSetCookie(CookieStore cks) {
		zxsCookieStore = cks;
	}
}
