/*
 * Tests the URPzxs screens (captcha login, teacher, classroom and free-room timetables) against a
 * local UrpServer. Every test first logs in through enter(), which types the code the server
 * generated last. The session cookie that URPzxsGlobal keeps is cleared in setUp, so every test
 * starts logged out. PostShadow records each WebView.postUrl instead of sending it, so tests read
 * what a screen would post. The screens work off the main thread, so results are polled with
 * waitUntil.
 */
package com.pelbetro.urp.urpjw;

import static com.pelbetro.urp.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelbetro.urp.R;
import com.pelbetro.urp.TestSupport;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import urpserver.UrpServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StudyRoomTest.PostShadow.class)
public class StudyRoomTest {
	private UrpServer server;

	/**
	 * Records only the last postUrl and loads nothing, so getLastLoadedUrl still shows the earlier
	 * loadUrl; null fields mean nothing was posted.
	 */
	@Implements(WebView.class)
	public static class PostShadow extends ShadowWebView {
		String postedUrl;
		byte[] postData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postData = data;
		}
	}

	@Before
	public void setUp() {
		server = TestSupport.server();
		// Clearing the cookie is what lets the failed-login check expect no session.
		URPzxsGlobal.zxsSetCookie(null);
	}

	/**
	 * Null until an image is set; the cast fails if the drawable is not a BitmapDrawable.
	 */
	private Bitmap captcha(Activity a) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) a.findViewById(R.id.imageView1)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/**
	 * Waits for the captcha image first, since lastCode is set only when the server draws one.
	 * zxs_yzm_ls appearing marks a successful login.
	 */
	private URPzxsYZM enter(URPzxsYZM a) throws Exception {
		waitUntil(() -> captcha(a) != null);
		((EditText) a.findViewById(R.id.editText1)).setText(server.lastCode());
		a.findViewById(R.id.button1).performClick();
		waitUntil(() -> a.findViewById(R.id.zxs_yzm_ls) != null);
		return a;
	}

	/**
	 * Formats the first stored cookie as name=value, the form CookieManager strings contain.
	 */
	private String session() {
		Cookie c = URPzxsGlobal.zxsGetCookie().getCookies().get(0);
		return c.getName() + "=" + c.getValue();
	}

	/**
	 * Shadow.extract yields PostShadow because the class Config registers it for WebView.
	 */
	private PostShadow web(Activity a, int id) {
		WebView w = a.findViewById(id);
		return Shadow.extract(w);
	}

	/**
	 * Matches against the URL plus the body; a null body counts as empty, so queries sent in the
	 * URL match too.
	 */
	private void select(Activity a, int id, int position, PostShadow web, String expected) throws Exception {
		((Spinner) a.findViewById(id)).setSelection(position);
		waitUntil(() -> web.postedUrl != null && (web.postedUrl + (web.postData == null ? "" : new String(web.postData))).contains(expected));
	}

	/** Wrong codes are refused; the right one logs the built-in account in and opens the three screens. */
	@Test
	public void captchaLoginOpensTheThreeScreens() throws Exception {
		URPzxsYZM a = Robolectric.buildActivity(URPzxsYZM.class).setup().get();
		waitUntil(() -> captcha(a) != null);
		EditText code = a.findViewById(R.id.editText1);
		// A two-letter code fails the format check locally, with the toast shown synchronously.
		code.setText("AB");
		a.findViewById(R.id.button1).performClick();
		assertEquals("验证码格式错误！", ShadowToast.getTextOfLatestToast());
		// 1111 can never be right, since the server's codes never contain the digit 1. The refusal
		// arrives asynchronously and no cookie is kept.
		code.setText("1111");
		a.findViewById(R.id.button1).performClick();
		waitUntil(() -> "验证码错误！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(URPzxsGlobal.zxsGetCookie());
		Bitmap first = captcha(a);
		// Tapping the image fetches a new code; the bitmap is compared by identity to see it
		// replaced.
		a.findViewById(R.id.imageView1).performClick();
		waitUntil(() -> captcha(a) != first);
		enter(a);
		assertTrue(session().startsWith("JSESSIONID="));
		int[] buttons = { R.id.zxs_yzm_ls, R.id.zxs_yzm_js, R.id.zxs_yzm_zxs };
		Class<?>[] screens = { URPzxsZLS.class, URPzxsZJS.class, URPzxsZXS.class };
		// Each of the three buttons starts its screen, in button order.
		for (int i = 0; i < 3; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Teachers listed by department and by name; a row opens the teacher's timetable with the session. */
	@Test
	public void teacherTimetables() throws Exception {
		enter(Robolectric.buildActivity(URPzxsYZM.class).setup().get());
		URPzxsZLS a = Robolectric.buildActivity(URPzxsZLS.class).setup().get();
		ListView lv = a.findViewById(R.id.zxs_zls_lv);
		((Spinner) a.findViewById(R.id.zxs_zls_kkxs)).setSelection(1);
		// Department position 1 lists three teachers and position 2 lists two.
		waitUntil(() -> lv.getAdapter().getCount() == 3);
		String[] names = { "赵明", "钱红", "周强" };
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.zxs_zls_item_ls)).getText().toString());
		((Spinner) a.findViewById(R.id.zxs_zls_kkxs)).setSelection(2);
		waitUntil(() -> lv.getAdapter().getCount() == 2);
		EditText name = a.findViewById(R.id.zxs_zls_name);
		// A single character is refused with a toast, and no query is sent.
		name.setText("孙");
		a.findViewById(R.id.zxs_zls_search).performClick();
		assertEquals("请输入教师姓名", ShadowToast.getTextOfLatestToast());
		name.setText("孙丽");
		a.findViewById(R.id.zxs_zls_search).performClick();
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals("孙丽", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.zxs_zls_item_ls)).getText().toString());
		// A row click starts URPzxsResultShow. Its URL is built from the row's showJsk link: the
		// teacher number and the form's default term.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		String url = URPzxsGlobal.zxsHost() + "/lskbcxAction.do?oper=jskb&jsh=0601001&xnxq=2013-2014-2-1";
		assertEquals(URPzxsResultShow.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("url"));
		URPzxsResultShow show = Robolectric.buildActivity(URPzxsResultShow.class, intent).setup().get();
		assertEquals(url, shadowOf((WebView) show.findViewById(R.id.webView1)).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(url).contains(session()));
	}

	/** The classroom screen opens with the session, a failed load is not resent, and a Qufu building posts its query. */
	@Test
	public void classroomTimetables() throws Exception {
		enter(Robolectric.buildActivity(URPzxsYZM.class).setup().get());
		URPzxsZJS a = Robolectric.buildActivity(URPzxsZJS.class).setup().get();
		PostShadow web = web(a, R.id.zxs_zjs_wv);
		assertEquals(URPzxsGlobal.zxsHost() + "/jskbcxAction.do?oper=jskb_lb", web.getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(URPzxsGlobal.zxsHost()).contains(session()));
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; after the error the screen posts nothing.
		web.getWebViewClient().onReceivedError(a.findViewById(R.id.zxs_zjs_wv), -2, "net::ERR_INTERNET_DISCONNECTED", web.getLastLoadedUrl());
		assertNull(web.postedUrl);
		((RadioButton) a.findViewById(R.id.zxs_zjs_qf)).setChecked(true);
		// Checking qf enables its spinner and disables the other.
		assertTrue(a.findViewById(R.id.zxs_zjs_qf_jxl).isEnabled());
		assertFalse(a.findViewById(R.id.zxs_zjs_rz_jxl).isEnabled());
		// Position 4 of the qf list sends campus 1 and building Q05 to oper=cxkb.
		select(a, R.id.zxs_zjs_qf_jxl, 4, web, "js_xq=1&js_jxl=Q05");
		assertEquals(URPzxsGlobal.zxsHost() + "/jskbcxAction.do?oper=cxkb", web.postedUrl);
	}

	/** Spinner positions map to the building codes of both campuses. */
	@Test
	public void buildingCodes() throws Exception {
		enter(Robolectric.buildActivity(URPzxsYZM.class).setup().get());
		URPzxsZJS a = Robolectric.buildActivity(URPzxsZJS.class).setup().get();
		PostShadow web = web(a, R.id.zxs_zjs_wv);
		((RadioButton) a.findViewById(R.id.zxs_zjs_qf)).setChecked(true);
		int[] positions = { 4, 13, 14, 17, 18, 21 };
		String[] codes = { "Q05", "Q14", "Q151", "Q154", "Q16", "Q30" };
		// The trailing & stops a shorter code from matching the start of a longer one, such as Q15
		// inside Q151.
		for (int i = 0; i < positions.length; i++)
			select(a, R.id.zxs_zjs_qf_jxl, positions[i], web, "js_xq=1&js_jxl=" + codes[i] + "&");
		((RadioButton) a.findViewById(R.id.zxs_zjs_rz)).setChecked(true);
		assertTrue(a.findViewById(R.id.zxs_zjs_rz_jxl).isEnabled());
		assertFalse(a.findViewById(R.id.zxs_zjs_qf_jxl).isEnabled());
		// Checking rz swaps which spinner is enabled and sends campus 2.
		select(a, R.id.zxs_zjs_rz_jxl, 3, web, "js_xq=2&js_jxl=R03&");
	}

	/** The free-room screen opens with the session; checking Qufu asks for the listed first entry's rooms, and a building for its own. */
	@Test
	public void freeRooms() throws Exception {
		enter(Robolectric.buildActivity(URPzxsYZM.class).setup().get());
		URPzxsZXS a = Robolectric.buildActivity(URPzxsZXS.class).setup().get();
		PostShadow web = web(a, R.id.zxs_zxs_wv);
		assertEquals(URPzxsGlobal.zxsHost() + "/jxlCxAction.do?oper=ori", web.getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(URPzxsGlobal.zxsHost()).contains(session()));
		((RadioButton) a.findViewById(R.id.zxs_zxs_qf)).setChecked(true);
		assertTrue(a.findViewById(R.id.zxs_zxs_qf_jxl).isEnabled());
		assertFalse(a.findViewById(R.id.zxs_zxs_rz_jxl).isEnabled());
		// Checking qf alone already posts the list's first building, Q00, before any selection.
		waitUntil(() -> (URPzxsGlobal.zxsHost() + "/wkjasAction.do?oper=ori&xqh=1&jxlh=Q00").equals(web.postedUrl));
		select(a, R.id.zxs_zxs_qf_jxl, 4, web, "xqh=1&jxlh=Q05");
		// Here the query travels in the posted URL itself.
		assertEquals(URPzxsGlobal.zxsHost() + "/wkjasAction.do?oper=ori&xqh=1&jxlh=Q05", web.postedUrl);
	}
}
