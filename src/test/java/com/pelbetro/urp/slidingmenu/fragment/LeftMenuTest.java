/*
 * Checks where each entry of KCBshow's menu leads, under Robolectric. click and press run the
 * action, idle the main looper, and hand back the next activity KCBshow started, or null. Each
 * test can then check the dialog flow and the resulting intent together. Some tests go on to build
 * the started activity, MobileLibrary, Feedback or MediaListActivity, from that intent. The update
 * test talks to a local UrpServer and polls, because its answer arrives off the main thread.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import static com.pelbetro.urp.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.baidu.android.pushservice.richmedia.MediaListActivity;
import com.pelbetro.urp.Feedback;
import com.pelbetro.urp.MainActivity;
import com.pelbetro.urp.MobileLibrary;
import com.pelbetro.urp.R;
import com.pelbetro.urp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import urpserver.UrpServer;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {
	private KCBshow home;

	@Before
	public void setUp() {
		home = Robolectric.buildActivity(KCBshow.class).setup().get();
	}

	/**
	 * getNextStartedActivity consumes the intent it returns, so each call sees only what started
	 * since the last one.
	 */
	private Intent click(int id) {
		home.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(home).getNextStartedActivity();
	}

	private Intent press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void academicEntryOpensMainActivity() {
		assertEquals(MainActivity.class.getName(), click(R.id.menu_jwc).getComponent().getClassName());
	}

	@Test
	public void networkedEntriesWithoutNetworkAskForIt() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, each of these four entries adds exactly one toast per click and starts nothing.
		int[] ids = {R.id.menu_jwc, R.id.menu_tsg, R.id.menu_xykx, R.id.menu_fx};
		for (int i = 0; i < ids.length; i++) {
			assertNull(click(ids[i]));
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals("请先连接网络", ShadowToast.getTextOfLatestToast());
		}
		// Nor does any entry dialog open, though menu_tsg and menu_xykx show one when online.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void libraryAndNewsOpenTheirPagesInMobileLibrary() {
		click(R.id.menu_tsg);
		assertEquals("入口选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The positive choice of 入口选择 opens MobileLibrary with the page in the URL extra.
		Intent library = press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MobileLibrary.class.getName(), library.getComponent().getClassName());
		assertEquals("http://m.5read.com/157", library.getStringExtra("URL"));
		click(R.id.menu_xykx);
		assertEquals("http://m.qfnu.edu.cn/", press(DialogInterface.BUTTON_NEGATIVE).getStringExtra("URL"));

		MobileLibrary page = Robolectric.buildActivity(MobileLibrary.class, library).setup().get();
		WebView web = page.findViewById(R.id.webView1);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://m.5read.com/157", shadow.getLastLoadedUrl());
		// ShadowWebView's history holds only what is pushed, so entries are pushed by hand to give
		// Back something to return to.
		shadow.pushEntryToHistory("http://m.5read.com/157");
		// Returning true keeps the link inside the same WebView, which then loads it itself.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://m.5read.com/157/book"));
		assertEquals("http://m.5read.com/157/book", shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory("http://m.5read.com/157/book");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history, Back goes back one page, is consumed and keeps the page open; the next
		// Back finishes it.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(page.isFinishing());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.isFinishing());
	}

	@Test
	public void richMediaOpensTheDeclaredMediaList() {
		Intent media = click(R.id.menu_fmt);
		assertEquals(MediaListActivity.class.getName(), media.getComponent().getClassName());
		// A non-null resolveActivity shows the manifest declares the media list.
		assertNotNull(home.getPackageManager().resolveActivity(media, 0));
		MediaListActivity list = Robolectric.buildActivity(MediaListActivity.class, media).setup().get();
		assertFalse(list.isFinishing());
	}

	@Test
	public void shareFailureIsToasted() {
		click(R.id.menu_fx);
		assertEquals("分享失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutOpensSiteAndFeedback() {
		click(R.id.menu_aboutus);
		assertEquals("曲园掌上教务 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The positive About button views the site; the negative one opens Feedback.
		Intent site = press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://jwc.qfnu.edu.cn/ydjw"), site.getData());
		click(R.id.menu_aboutus);
		Intent feedback = press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Feedback.class.getName(), feedback.getComponent().getClassName());

		Feedback form = Robolectric.buildActivity(Feedback.class, feedback).setup().get();
		// An empty form only toasts and sends nothing.
		form.findViewById(R.id.feedback_send).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
		((EditText) form.findViewById(R.id.feedback_text)).setText("课表很好用");
		form.findViewById(R.id.feedback_send).performClick();
		// With text, the form starts a chooser wrapping an ACTION_SEND that carries the text.
		Intent chooser = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("课表很好用", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void updateCheckAnswersNewCurrentOrUnreachable() throws Exception {
		UrpServer server = TestSupport.server();
		checkUpdate();
		// Polls until the new-version dialog replaces the About dialog as the latest.
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("发现"));
		assertEquals("发现新版本 2.1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Intent download = press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The server builds the download link from the request's Host header, so the link carries
		// this server's port.
		assertEquals(Uri.parse("http://127.0.0.1:" + server.port() + "/urp4android/URP.apk"), download.getData());

		Path data = Files.createTempFile("urp-data", ".txt");
		// Copies the data file with the update version field changed from 12 to 1. A second server
		// then reports an older version, and the check answers that the app is current.
		Files.write(data, Files.readAllLines(Paths.get("stubs/server/urp-data.txt")).stream()
				.map(l -> l.replaceFirst("^update\t12\t", "update\t1\t")).collect(Collectors.toList()));
		UrpServer current = UrpServer.start(0, data);
		try {
			// urp.server points the check first at that server, then at port 1 on the loopback,
			// where no answer comes and the check fails.
			System.setProperty("urp.server", "127.0.0.1:" + current.port());
			checkUpdate();
			waitUntil(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
			System.setProperty("urp.server", "127.0.0.1:1");
			checkUpdate();
			waitUntil(() -> "无法获取更新信息".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			current.stop();
			Files.delete(data);
			TestSupport.server();
		}
	}

	private void checkUpdate() {
		click(R.id.menu_aboutus);
		// The neutral button only starts the check, so nothing is started at once; the answer
		// arrives later.
		assertNull(press(DialogInterface.BUTTON_NEUTRAL));
	}
}
