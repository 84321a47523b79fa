/*
 * Robolectric tests of the push message path: a broadcast to PushMessageReceiver, storage in the
 * Message preferences, and the PushPopMessage pop-up with its SetKXR handling. They also cover the
 * KCBshow message list that opens CustomActivity, and the exported WXEntryActivity.
 */
package com.pelbetro.urp.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbetro.urp.R;
import com.pelbetro.urp.slidingmenu.fragment.KCBshow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Broadcasts a push intent to this app's own package and idles the main looper so the receiver
	 * runs. It returns the activity that was started, or null if none was.
	 */
	private Intent push(String json) {
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE")
				.setPackage(app.getPackageName()).putExtra("message_string", json));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** A pushed message is kept under "time&&title", popped up, and its 8-digit SetKXR becomes 开学日. */
	@Test
	public void pushedMessageIsKeptAndPoppedUp() {
		Intent pop = push("{\"title\":\"开学通知\",\"description\":\"9月7日开学\",\"SetKXR\":\"20260907\"}");
		Map<String, ?> kept = app.getSharedPreferences("Message", Context.MODE_PRIVATE).getAll();
		// Exactly one entry, because Robolectric gives each test fresh preferences.
		assertEquals(1, kept.size());
		String key = kept.keySet().iterator().next();
		// The key's time part comes from the clock, so it is checked by pattern rather than
		// compared.
		assertTrue(key, key.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d&&开学通知"));
		assertEquals("9月7日开学", kept.get(key));
		assertEquals(PushPopMessage.class.getName(), pop.getComponent().getClassName());
		assertEquals("9月7日开学", pop.getStringExtra("Message"));
		assertEquals("20260907", pop.getStringExtra("SetKXR"));

		// Starting the pop-up is what saves SetKXR as 开学日 in Config; the receiver only passes the
		// value on.
		Robolectric.buildActivity(PushPopMessage.class, pop).setup();
		assertEquals("20260907", app.getSharedPreferences("Config", 0).getString("开学日", null));
		assertEquals("9月7日开学", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Without an 8-digit SetKXR the message still pops up but no term start is saved. */
	@Test
	public void messageWithoutTermStartSavesNone() {
		Intent pop = push("{\"title\":\"停课通知\",\"description\":\"明日停课\"}");
		// With no SetKXR in the JSON, the receiver still sets the extra, as an empty string.
		assertEquals("", pop.getStringExtra("SetKXR"));
		Robolectric.buildActivity(PushPopMessage.class, pop).setup();
		// With no 开学日 key, GlobalVariable.getWeekName parses an empty string and falls back to
		// week 1.
		assertFalse(app.getSharedPreferences("Config", 0).contains("开学日"));
		assertEquals("明日停课", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void rightMenuListsAndOpensTheMessage() {
		push("{\"title\":\"开学通知\",\"description\":\"9月7日开学\"}");
		// The list row shows the time part of the stored key, recovered here by splitting at &&.
		String time = app.getSharedPreferences("Message", 0).getAll().keySet().iterator().next().split("&&")[0];
		KCBshow home = Robolectric.buildActivity(KCBshow.class).setup().get();
		ListView list = home.findViewById(R.id.listView);
		// One stored message gives one row; getView builds the row without a layout pass.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("开学通知", ((TextView) row.findViewById(R.id.listView_item_title)).getText().toString());
		assertEquals(time, ((TextView) row.findViewById(R.id.listView_item_time)).getText().toString());

		// Clicking the row must open CustomActivity with the title and content of the stored
		// entry.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(CustomActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("开学通知", open.getStringExtra("notification_title"));
		assertEquals("9月7日开学", open.getStringExtra("notification_content"));
		CustomActivity shown = Robolectric.buildActivity(CustomActivity.class, open).setup().get();
		assertEquals("开学通知", ((TextView) shown.findViewById(R.id.notification_title)).getText().toString());
		assertEquals("9月7日开学", ((TextView) shown.findViewById(R.id.notification_content)).getText().toString());
	}

	/** WeChat calls back into the exported WXEntryActivity, which finds nothing to handle and closes. */
	@Test
	public void weixinEntryStartsAndFinishes() throws Exception {
		// Checks that the manifest marks the activity exported, and that started with no intent
		// data it finishes at once.
		assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}
}
