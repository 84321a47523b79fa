/*
 * Robolectric tests that drive MainActivity, URPBrowser and ResultShow against the local UrpServer
 * from TestSupport. They cover the captcha, login checks and remembered credentials, the account
 * pages, timetable sync, grade pages and logout. The app answers on background threads that post
 * back through the main looper, so each test clicks views and then calls waitUntil. The server's
 * lastCode exposes the captcha it issued, so tests can type the right code or see that a new one
 * was fetched.
 */
package com.pelbetro.urp;

import static com.pelbetro.urp.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;

import urpserver.UrpServer;

@RunWith(RobolectricTestRunner.class)
public class AcademicTest {
	private UrpServer server;

	@Before
	public void setUp() {
		// Re-points urp.server at the shared server before each test, undoing any change an
		// earlier test made to the property.
		server = TestSupport.server();
	}

	/** The captcha comes on start and on choosing a server; an unreachable server says so, blocks login and fails a sync. */
	@Test
	public void captchaLoadsOrSaysError() throws Exception {
		MainActivity activity = start();
		// Remembering the issued code lets the wait below see that selecting another server entry
		// fetched a fresh captcha.
		String code = server.lastCode();
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(2);
		waitUntil(() -> !code.equals(server.lastCode()));
		// Port 1 on loopback is expected to refuse connections, so the captcha fetch and the sync
		// both take their error paths.
		System.setProperty("urp.server", "127.0.0.1:1");
		try {
			MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitUntil(() -> "获得验证码错误".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(closed.findViewById(R.id.button1_main).isEnabled());
			// Calling syncKCB directly runs a sync even though login is blocked.
			closed.syncKCB(null);
			Dialog sync = ShadowDialog.getLatestDialog();
			// The sync shows a dialog while it runs; once the dialog closes, the latest toast
			// holds the failure message.
			waitUntil(() -> !sync.isShowing());
			assertEquals("未知错误，同步失败\n请重试或反馈~", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restores urp.server to the shared server even when an assertion above failed.
			TestSupport.server();
		}
	}

	/** Bad input is refused unsent (the captcha stays usable); login shows the student and remembers both. */
	@Test
	public void loginShowsTheStudent() throws Exception {
		final MainActivity activity = start();
		String code = server.lastCode();
		// A nine-digit 学号 is refused as malformed. The next two calls check an empty password and
		// a malformed captcha, each with its own toast, before any request.
		login(activity, "201201010", "pass0101", code);
		assertEquals("学号格式错误", ShadowToast.getTextOfLatestToast());
		login(activity, "2012010101", "", code);
		assertEquals("密码格式错误", ShadowToast.getTextOfLatestToast());
		login(activity, "2012010101", "pass0101", "ABC");
		assertEquals("验证码格式错误", ShadowToast.getTextOfLatestToast());
		// Ticking remember-password also ticks remember-学号, as the assert shows.
		activity.findViewById(R.id.checkBox2_main).performClick();
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox1_main)).isChecked());
		login(activity, "2012010101", "pass0101", code);
		// Waits for the last profile field to fill, because the profile arrives asynchronously.
		waitUntil(() -> text(activity, R.id.textView5).length() > 0);
		assertEquals("姓名：张三", text(activity, R.id.textView1));
		assertEquals("学号：2012010101", text(activity, R.id.textView2));
		assertEquals("院系：计算机学院", text(activity, R.id.textView3));
		assertEquals("班级：计科1201班", text(activity, R.id.textView4));
		assertEquals("专业：计算机科学与技术", text(activity, R.id.textView5));
		SharedPreferences config = activity.getSharedPreferences("Config", Context.MODE_PRIVATE);
		assertEquals("2012010101", config.getString("xuehao", null));
		assertEquals("pass0101", config.getString("mima", null));
	}

	/** A wrong password says so and fetches a new captcha; only the 学号 is remembered when only it is ticked. */
	@Test
	public void wrongPasswordFetchesNewCaptcha() throws Exception {
		MainActivity activity = start();
		CheckBox id = activity.findViewById(R.id.checkBox1_main), pw = activity.findViewById(R.id.checkBox2_main);
		// Ticking the password box ticks both. Unticking 学号 then clears the password box too, and
		// ticking 学号 again leaves only it on.
		pw.performClick();
		id.performClick();
		assertFalse(pw.isChecked());
		id.performClick();
		String code = server.lastCode();
		login(activity, "2012010101", "wrong", code);
		// Waits for both the error toast and a newly issued captcha, since the app fetches one
		// after a failed login.
		waitUntil(() -> "信息错误，请重试！".equals(ShadowToast.getTextOfLatestToast()) && !code.equals(server.lastCode()));
		// A fresh MainActivity reads back the stored preferences: the 学号 is filled in and the
		// password field stays empty.
		MainActivity again = start();
		assertEquals("2012010101", ((EditText) again.findViewById(R.id.editText2_main)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.editText1_main)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox1_main)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.checkBox2_main)).isChecked());
	}

	/** The six account pages open URPBrowser, which loads them with the session cookie; its menu opens more. */
	@Test
	public void accountPagesOpenInBrowserWithSession() throws Exception {
		MainActivity activity = loggedIn();
		// The node is host:port of the local server, matching the urp.server property that
		// TestSupport set.
		String node = "127.0.0.1:" + server.port();
		int[] ids = {R.id.button_qbcj, R.id.button_xjxx, R.id.button_xggrxx, R.id.button_xgdlmm, R.id.button_wsxk, R.id.button_ksbm};
		String[] paths = {"/gradeLnAllAction.do?type=ln&oper=qb", "/xjInfoAction.do?oper=xjxx", "/userInfo.jsp",
				"/modifyPassWordAction.do?oper=xgmm", "/xkAction.do", "/kwBmAction.do?oper=getKsList"};
		Intent intent = null;
		// Each button must start URPBrowser with the full page address and the node as extras; the
		// last intent is kept for starting the browser.
		for (int i = 0; i < ids.length; i++) {
			activity.findViewById(ids[i]).performClick();
			intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(URPBrowser.class.getName(), intent.getComponent().getClassName());
			assertEquals("http://" + node + paths[i], intent.getStringExtra("address"));
			assertEquals(node, intent.getStringExtra("node"));
		}
		URPBrowser browser = Robolectric.buildActivity(URPBrowser.class, intent).setup().get();
		WebView web = browser.findViewById(R.id.webView1);
		assertEquals("http://" + node + paths[5], shadowOf(web).getLastLoadedUrl());
		// Replays the cookie that the browser left in the WebView CookieManager on a plain
		// connection. The student-status page, decoded as GBK, must name the student, which shows
		// the session is live.
		URLConnection page = new URL("http://" + node + paths[1]).openConnection();
		page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("http://" + node));
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), "GBK").contains("张三"));
		}
		// In URPBrowser, menu item 41 loads the timetable list page in the same WebView.
		browser.onOptionsItemSelected(new RoboMenuItem(41));
		assertEquals("http://" + node + "/lskbcxAction.do?oper=lskb_lb", shadowOf(web).getLastLoadedUrl());
	}

	/** 同步课表 saves both pages and files each course under its weekday in the 单周/双周 timetables. */
	@Test
	public void syncTimetableFillsBothWeeks() throws Exception {
		MainActivity activity = loggedIn();
		click(activity, "同步课表");
		SharedPreferences even = activity.getSharedPreferences("classsheet_even", Context.MODE_PRIVATE);
		SharedPreferences odd = activity.getSharedPreferences("classsheet_odd", Context.MODE_PRIVATE);
		// Sync counts as done once 周1 appears in classsheet_even; the saved files are checked only
		// after that.
		waitUntil(() -> even.contains("周1"));
		String sheet = Files.readString(activity.getFileStreamPath("ClassSheet.html").toPath());
		// The saved sheet must link the bundled asset stylesheet and not project.css.
		assertTrue(sheet.contains("<link href=\"file:///android_asset/webframeStyle.css\"") && !sheet.contains("project.css"));
		assertTrue(Files.readString(activity.getFileStreamPath("kechengbiao.html").toPath()).contains("数据结构"));
		assertFalse(activity.getSharedPreferences("Config", Context.MODE_PRIVATE).getBoolean("FirstSyncKCB", true));
		// Courses are stored per weekday as a JSON object keyed by slot, such as 1~2节. A course
		// taught in both weeks appears in both files.
		assertEquals("数据结构", course(even, "周1", "1~2节").getString("科目"));
		assertEquals("数据结构", course(odd, "周1", "1~2节").getString("科目"));
		assertEquals("大学英语", course(odd, "周4", "1~2节").getString("科目"));
		assertEquals("数字电路", course(even, "周5", "9~11节").getString("科目"));
		JSONObject further = course(even, "周3", "3~4节");
		assertEquals("数据结构", further.getString("科目"));
		assertEquals("赵明", further.getString("教师"));
		// A weekday with no courses in a week has no key at all.
		assertFalse(even.contains("周4") || odd.contains("周5") || odd.contains("周3"));
	}

	/** 不及格成绩 and 本学期成绩 open ResultShow with their grades, which it shows; 评教 is not open. */
	@Test
	public void gradesOpenResultShow() throws Exception {
		MainActivity activity = loggedIn();
		click(activity, "不及格成绩");
		// The grade pages start ResultShow with the HTML as the result extra; started polls
		// because the fetch is asynchronous.
		Intent failed = started(activity);
		String result = failed.getStringExtra("result");
		assertEquals(ResultShow.class.getName(), failed.getComponent().getClassName());
		// The failed-grade page must list 高等数学 and 数字电路 and leave out 大学物理.
		assertTrue(result.contains("高等数学") && result.contains("数字电路") && !result.contains("大学物理"));
		click(activity, "本学期成绩");
		result = started(activity).getStringExtra("result");
		assertTrue(result.contains("数据结构") && !result.contains("高等数学"));
		click(activity, "评教");
		assertEquals("未开放...", ShadowToast.getTextOfLatestToast());
		ResultShow show = Robolectric.buildActivity(ResultShow.class, failed).setup().get();
		WebView web = show.findViewById(R.id.webView1);
		// ResultShow must hand the extra to the WebView unchanged.
		assertEquals(failed.getStringExtra("result"), shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	/** 注销 returns to login with a new captcha, 退出 closes, and Back twice logs out and closes. */
	@Test
	public void logoutExitAndBackTwice() throws Exception {
		MainActivity activity = loggedIn();
		String code = server.lastCode();
		// button4 logs out: a new captcha is fetched and the login form with button1_main comes
		// back.
		activity.findViewById(R.id.button4).performClick();
		waitUntil(() -> !code.equals(server.lastCode()));
		assertNotNull(activity.findViewById(R.id.button1_main));
		// button2_main on the login form finishes the activity.
		activity.findViewById(R.id.button2_main).performClick();
		assertTrue(activity.isFinishing());
		MainActivity other = loggedIn();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only warns with a toast. The second logs out and finishes the activity,
		// which happens asynchronously, hence the wait.
		other.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按返回主页", ShadowToast.getTextOfLatestToast());
		assertFalse(other.isFinishing());
		other.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		waitUntil(other::isFinishing);
	}

	/**
	 * A MainActivity counts as ready once the captcha image is set, so lastCode then holds a code
	 * issued to it.
	 */
	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> ((ImageView) activity.findViewById(R.id.imageView1_main)).getDrawable() != null);
		return activity;
	}

	/**
	 * Logs in with the account the server data knows and waits for the profile fields to fill.
	 */
	private MainActivity loggedIn() throws Exception {
		MainActivity activity = start();
		login(activity, "2012010101", "pass0101", server.lastCode());
		waitUntil(() -> text(activity, R.id.textView5).length() > 0);
		return activity;
	}

	/**
	 * Fills 学号, password and captcha, then clicks login. The format toasts are already shown when
	 * the click returns.
	 */
	private static void login(MainActivity activity, String xh, String mm, String code) {
		((EditText) activity.findViewById(R.id.editText2_main)).setText(xh);
		((EditText) activity.findViewById(R.id.editText1_main)).setText(mm);
		((EditText) activity.findViewById(R.id.editText3_main)).setText(code);
		activity.findViewById(R.id.button1_main).performClick();
	}

	/**
	 * Returns empty when the view is absent, for example after logout swaps the layout, so waits
	 * can poll it without throwing.
	 */
	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view == null ? "" : ((TextView) view).getText().toString();
	}

	/**
	 * Clicks the first view whose text contains the label; with no match, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private static void click(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * The one-element array lets the lambda keep the intent it polled for.
	 */
	private static Intent started(Activity activity) throws Exception {
		Intent[] intent = new Intent[1];
		waitUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return intent[0];
	}

	/**
	 * A missing day reads as {} and then getJSONObject throws, so an absent slot fails the test.
	 */
	private static JSONObject course(SharedPreferences week, String day, String slot) throws Exception {
		return new JSONObject(week.getString(day, "{}")).getJSONObject(slot);
	}
}
