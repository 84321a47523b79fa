/*
 * Holds process-wide state behind static methods: the login session's cookie store, a connectivity
 * check, the choice of this week's timetable preferences file and the server address override. The
 * static instance is set in onCreate, so the methods that use it work only once the application
 * exists.
 */
package com.pelbetro.urp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.http.client.CookieStore;

/**
 * 全局变量：教务会话的Cookie、网络状态、本周课表文件名。
 */
public class GlobalVariable extends Application {
	private static GlobalVariable instance;
	private static CookieStore cookieStore;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static CookieStore getCookie() {
		return cookieStore;
	}

	public static void setCookie(CookieStore cookies) {
		cookieStore = cookies;
	}

	//是否有已连接的网络
	public static boolean getNetConnect() {
		ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	//本周课表文件：自开学日(yyyyMMdd)起第1、3、5...周为单周(classsheet_even)，第2、4...周为双周(classsheet_odd)
	public static String getWeekName() {
		String kxr = instance.getSharedPreferences("Config", Context.MODE_PRIVATE).getString("开学日", "");
		long week = 1;
		try {
			long start = new SimpleDateFormat("yyyyMMdd").parse(kxr).getTime();
			// Weeks count from the term start at 1. For example, 10 days after it floorDiv gives
			// 1, so week 2 and classsheet_odd. floorDiv rounds days before the start downward, so
			// 3 days before gives -1 + 1 = week 0, which is also classsheet_odd.
			week = Math.floorDiv(System.currentTimeMillis() - start, 7 * 24 * 3600 * 1000L) + 1;
		} catch (ParseException e) {
			//尚无开学日：按第1周
		}
		return week % 2 != 0 ? "classsheet_even" : "classsheet_odd";
	}

	//服务器地址：系统属性urp.server(host:port)设置时指向它
	public static String server(String address) {
		return System.getProperty("urp.server", address);
	}
}
