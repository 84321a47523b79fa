/*
 * Drives the KCBshow timetable activity under Robolectric and checks what it shows and what it
 * writes to SharedPreferences. setUp seeds the current week's file, named by
 * GlobalVariable.getWeekName(), with two courses for each of the seven days. Each test then builds
 * KCBshow, acts on it through clicks, long presses and dialog buttons, and reads back the slot
 * views, dialogs, toasts and stored day JSON. Every view helper reads the kcb field, so launch()
 * or the test must set it first. Every action idles the main looper so posted work has run before
 * the next assertion.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelbetro.urp.GlobalVariable;
import com.pelbetro.urp.MenuSetting;
import com.pelbetro.urp.R;
import com.pelbetro.urp.urpjw.URPzxsYZM;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Maps slot index to slot view. As the tests show, index 0 holds the 1~2节 group, 1 the 3~4节, 2
	 * the 5~7节 and 3 the 9~11节, so the seeded data fills only indexes 0 and 2.
	 */
	private static final int[] ITEMS = { R.id.kcb_item1, R.id.kcb_item2, R.id.kcb_item3, R.id.kcb_item4 };
	private Context ctx;
	private KCBshow kcb;
	/**
	 * Today counted 1 for Monday through 7 for Sunday, with the matching day key such as 周3.
	 */
	private int today;
	private String now;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		// Calendar counts Sunday as 1 and Saturday as 7, so this shift makes Monday 1. Monday 2
		// gives 7 % 7 + 1 = 1, Saturday 7 gives 12 % 7 + 1 = 6, and Sunday 1 gives 6 % 7 + 1 = 7.
		today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		now = "周" + today;
		// Each day 周1 to 周7 becomes a JSON object keyed by period group: 数学d in 1~2节 at room Ad,
		// and 英语d in 5~7节 at room Bd. The digit in each value tells which day was loaded, and 3~4节
		// and 9~11节 stay empty.
		SharedPreferences.Editor week = prefs(GlobalVariable.getWeekName()).edit();
		for (int d = 1; d <= 7; d++)
			week.putString("周" + d, "{\"1~2节\":{\"科目\":\"数学" + d + "\",\"教师\":\"王\",\"属性\":\"必修\",\"学分\":\"4\",\"地点\":\"A" + d
					+ "\"},\"5~7节\":{\"科目\":\"英语" + d + "\",\"教师\":\"李\",\"属性\":\"选修\",\"学分\":\"2\",\"地点\":\"B" + d + "\"}}");
		// commit() writes synchronously, so the data is in place before a test builds the
		// activity.
		week.commit();
	}

	/** Today's slots from the week's file; page 2 shows the user guide before a sync. */
	@Test
	public void openShowsTodayAndTheGuide() throws Exception {
		launch();
		assertEquals(now, xq());
		assertEquals("数学" + today + "|王|A" + today, slot(0));
		assertEquals("||", slot(1));
		assertEquals("英语" + today + "|李|B" + today, slot(2));
		assertEquals("file:///android_asset/UserGuid.html",
				shadowOf((WebView) kcb.findViewById(R.id.webview1)).getLastLoadedUrl());
		// getLastLoadedUrl only records the requested URL, so opening the asset is what proves the
		// page ships with the app; a missing file throws and fails the test.
		kcb.getAssets().open("UserGuid.html").close();
	}

	/** The weekday buttons fill the day page, also after the screen is recreated on rotation. */
	@Test
	public void weekdayButtonsLoadTheirDay() {
		// recreate() rebuilds the activity as on a configuration change, so the buttons are
		// checked on the second instance.
		kcb = Robolectric.buildActivity(KCBshow.class).setup().recreate().get();
		click(R.id.button_mon);
		assertEquals("周1", xq());
		assertEquals("数学1|王|A1", slot(0));
		// Sunday's label reads 周日, but its data comes from the 周7 entry, as 英语7 and B7 show.
		click(R.id.button_sun);
		assertEquals("周日", xq());
		assertEquals("英语7|李|B7", slot(2));
	}

	/** Course details; 添加/保存 on an empty slot stores a custom course, empty input is refused. */
	@Test
	public void slotTapShowsDetailsAndAddsCustomCourse() throws Exception {
		launch();
		click(R.id.kcb_item1);
		assertEquals("课程详细信息", title());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("科目：数学" + today));
		// Slot index 1 is stored under the 3~4节 key.
		addCustom(R.id.kcb_item2, "自习", "自己", "图书馆");
		assertEquals("自习|自己|图书馆", slot(1));
		assertEquals("图书馆", day(now).getJSONObject("3~4节").getString("地点"));
		// Empty input writes nothing under 9~11节, the group of kcb_item4.
		addCustom(R.id.kcb_item4, "", "", "");
		assertEquals("输入信息为空,请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(day(now).has("9~11节"));
	}

	/** Long-press then 是 removes the course from the stored day; an empty slot offers nothing. */
	@Test
	public void longPressDeletesTheCourse() throws Exception {
		launch();
		// An empty slot does not consume the long press, so no confirmation dialog follows.
		assertFalse(longPress(R.id.kcb_item2));
		assertTrue(longPress(R.id.kcb_item1));
		assertEquals("删除确认", title());
		// The confirming 是 sits on the negative button. Only the 1~2节 key goes; the same day's
		// 5~7节 course stays.
		press(BUTTON_NEGATIVE);
		assertEquals("||", slot(0));
		assertFalse(day(now).has("1~2节"));
		assertTrue(day(now).has("5~7节"));
	}

	/**
	 * Child 0 of slidingMenu is toggled by button_menu and child 2 by button_message; each click
	 * flips between VISIBLE and GONE.
	 */
	@Test
	public void menuButtonsSlideTheMenus() {
		launch();
		ViewGroup menu = kcb.findViewById(R.id.slidingMenu);
		click(R.id.button_menu);
		assertEquals(View.VISIBLE, menu.getChildAt(0).getVisibility());
		click(R.id.button_menu);
		assertEquals(View.GONE, menu.getChildAt(0).getVisibility());
		click(R.id.button_message);
		assertEquals(View.VISIBLE, menu.getChildAt(2).getVisibility());
		click(R.id.button_message);
		assertEquals(View.GONE, menu.getChildAt(2).getVisibility());
	}

	/** MenuSetting's choice is stored in Config and shown by the relaunched timetable. */
	@Test
	public void backgroundSettingShowsOnReturn() {
		launch();
		click(R.id.menu_bdt);
		IntentForResult started = shadowOf(kcb).getNextStartedActivityForResult();
		// 1911 is the request code KCBshow uses for MenuSetting; receiveResult below answers it.
		assertEquals(1911, started.requestCode);
		assertEquals(MenuSetting.class.getName(), started.intent.getComponent().getClassName());
		setting(started, "白色", "绿色");
		SharedPreferences config = prefs("Config");
		// A plain colour choice stores -1 as the background number and the ARGB value itself, here
		// opaque white, as the background.
		assertEquals(-1, config.getInt("课表背景号", 0));
		assertEquals(0xFFFFFFFF, config.getInt("课表背景", 0));
		// RESULT_OK makes KCBshow finish and start itself again, so the new look is checked on the
		// next started activity.
		shadowOf(kcb).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(kcb.isFinishing());
		kcb = Robolectric.buildActivity(KCBshow.class, shadowOf(kcb).getNextStartedActivity()).setup().get();
		assertEquals(0xFFFFFFFF, ((ColorDrawable) kcb.findViewById(R.id.pager1).getBackground()).getColor());
		assertEquals(0xFF43A047, slotColour());
		// A second MenuSetting run on the same intent, with no result delivered, changes only
		// Config. A picture choice stores a number other than -1 and the drawable id instead of a
		// colour.
		setting(started, "图片", "蓝色");
		assertNotEquals(-1, config.getInt("课表背景号", -1));
		assertEquals(R.drawable.kb_bg1, config.getInt("课表背景", 0));
		// A fresh launch reads Config on creation; the pager background is checked by the resource
		// it was created from.
		launch();
		assertEquals(R.drawable.kb_bg1, shadowOf(kcb.findViewById(R.id.pager1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void studyRoomNeedsANetwork() {
		launch();
		click(R.id.menu_zxs);
		assertEquals(URPzxsYZM.class.getName(), shadowOf(kcb).getNextStartedActivity().getComponent().getClassName());
		// Robolectric starts with an active network; clearing it makes the entry toast and start
		// nothing.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.menu_zxs);
		assertEquals("请先连接网络", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(kcb).getNextStartedActivity());
	}

	/** The week's file: odd weeks from 开学日 are classsheet_even, even weeks classsheet_odd. */
	@Test
	public void weekNameFollowsTermStart() {
		assertEquals("classsheet_even", GlobalVariable.getWeekName());
		Calendar start = Calendar.getInstance();
		for (String expected : new String[] { "classsheet_even", "classsheet_odd", "classsheet_even" }) {
			prefs("Config").edit().putString("开学日", new SimpleDateFormat("yyyyMMdd").format(start.getTime())).commit();
			assertEquals(expected, GlobalVariable.getWeekName());
			// Moving the term start back seven days puts today one week later in the term, so the
			// expected name alternates even, odd, even.
			start.add(Calendar.DAY_OF_MONTH, -7);
		}
	}

	/** A custom course added on Sunday is kept under 周7: shown again and deletable. */
	@Test
	public void sundayCustomCourseIsKeptUnderDay7() throws Exception {
		launch();
		click(R.id.button_sun);
		addCustom(R.id.kcb_item2, "自习", "", "");
		assertEquals("自习", day("周7").getJSONObject("3~4节").getString("科目"));
		// Monday's data overwrites the shared slot views, so showing the course again means Sunday
		// was re-read from storage.
		click(R.id.button_mon);
		click(R.id.button_sun);
		assertEquals("自习||", slot(1));
		longPress(R.id.kcb_item2);
		press(BUTTON_NEGATIVE);
		assertFalse(day("周7").has("3~4节"));
	}

	/** A long press on a message is consumed and removes it from the Message file. */
	@Test
	public void messageLongPressIsConsumed() {
		// A message is stored under a key joining time and title with &&, with its text as the
		// value.
		prefs("Message").edit().putString("2026-12-01 10:00&&考试通知", "周五考试").commit();
		launch();
		ListView list = kcb.findViewById(R.id.listView);
		// The row is built from the adapter and the listener is called directly, because the list
		// is never laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0));
		assertTrue(prefs("Message").getAll().isEmpty());
	}

	/** With no 科目背景 saved, the slot's colour is the value of kb_item_bg0, not its resource id. */
	@Test
	public void defaultSlotColourIsTheColourValue() {
		launch();
		assertEquals(ctx.getResources().getColor(R.color.kb_item_bg0), slotColour());
	}

	/**
	 * Builds a new KCBshow through create, start and resume, and replaces kcb so the helpers act
	 * on it.
	 */
	private void launch() {
		kcb = Robolectric.buildActivity(KCBshow.class).setup().get();
	}

	private SharedPreferences prefs(String name) {
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Re-reads the current week file on each call. A missing day gives {}, so has() answers false
	 * instead of throwing.
	 */
	private JSONObject day(String key) throws Exception {
		return new JSONObject(prefs(GlobalVariable.getWeekName()).getString(key, "{}"));
	}

	/**
	 * Joins the subject, teacher and place views, found by tag, with |, so an empty slot reads ||.
	 */
	private String slot(int i) {
		View item = kcb.findViewById(ITEMS[i]);
		return text(item.findViewWithTag("rikcb_km")) + "|" + text(item.findViewWithTag("rikcb_ls")) + "|"
				+ text(item.findViewWithTag("rikcb_dd"));
	}

	/**
	 * Casting fails unless the first slot's background is a GradientDrawable; its third colour is
	 * the one the tests compare with the course colour.
	 */
	private int slotColour() {
		return ((GradientDrawable) kcb.findViewById(R.id.kcb_item1).getBackground()).getColors()[2];
	}

	private String xq() {
		return text(kcb.findViewById(R.id.kcb_xq));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Idling runs what the click posted, such as dialogs, toasts and started activities, before
	 * the caller asserts.
	 */
	private void click(int id) {
		kcb.findViewById(id).performClick();
		idle();
	}

	private boolean longPress(int id) {
		boolean handled = kcb.findViewById(id).performLongClick();
		idle();
		return handled;
	}

	/**
	 * Needs exactly three fields, in the order subject, teacher, place; fewer throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void addCustom(int item, String... fields) {
		click(item);
		assertEquals("自定义课程", title());
		// The positive button of 自定义课程 opens the input dialog. That dialog becomes the latest one,
		// and the fields are looked up in it.
		press(BUTTON_POSITIVE);
		int[] ids = { R.id.custom_km, R.id.custom_ls, R.id.custom_dd };
		for (int i = 0; i < 3; i++)
			((TextView) dialog().findViewById(ids[i])).setText(fields[i]);
		press(BUTTON_POSITIVE);
	}

	/**
	 * Runs MenuSetting on the intent KCBshow sent and requires RESULT_OK. KCBshow itself learns
	 * nothing until receiveResult.
	 */
	private void setting(IntentForResult started, String kbbg, String kmbg) {
		MenuSetting setting = Robolectric.buildActivity(MenuSetting.class, started.intent).setup().get();
		choose(setting.findViewById(R.id.setting_kbbg), kbbg);
		choose(setting.findViewById(R.id.setting_kmbg), kmbg);
		setting.findViewById(R.id.setting_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
	}

	/**
	 * Clicks every child whose label matches; an unknown name clicks nothing and leaves the
	 * earlier choice.
	 */
	private static void choose(RadioGroup group, String name) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (name.equals(text(group.getChildAt(i))))
				group.getChildAt(i).performClick();
	}

	/**
	 * Always the most recent AlertDialog of the current test, so call it only after the dialog
	 * wanted is shown.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
