/*
 * Holds public string constants for app keys, a report id and an event id.
 */
package com.pelbetro.urp.baidu;

public class Conf {
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	public final static String reportId = "YOUR_REPORT_ID";
	public final static String eventId = "1";
	public static final String APIKEY="YOUR_BAIDU_API_KEY";
}
