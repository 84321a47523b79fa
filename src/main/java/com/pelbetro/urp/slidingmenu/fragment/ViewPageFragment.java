/*
 * Shows a two-page ViewPager with a row of weekday buttons; tapping a day fills the first page's
 * four class slots from JSON kept in SharedPreferences. onCreateView builds the page list and
 * adapter and wires the day buttons. onActivityCreated computes today's label and routes the menu
 * and message buttons to showLeft and showRight on the host activity cast to KCBshow. loadDaysKCB
 * reads widgets from the first page's view, so it only works once that page has been created. Page
 * selections are passed on to an optional MyPageChangeListener set from outside.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelbetro.urp.GlobalVariable;
import com.pelbetro.urp.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ViewPageFragment extends Fragment implements OnClickListener {

	private ViewPager mPager;
	/**
	 * Pages in display order. The adapter's count and items come straight from this list, and
	 * loadDaysKCB assumes index 0 is the day page.
	 */
	private ArrayList<Fragment> pagerItemList = new ArrayList<Fragment>();
	private MyAdapter mAdapter;
	private Button mon, thus, wed, tues, fri, sat, sun, buttonmenu,
			buttonmessage;
	private MyPageChangeListener myPageChangeListener;
	/**
	 * The four slot views of the day page. They are looked up again on each loadDaysKCB call and
	 * filled in order of the time-period keys.
	 */
	private View item1, item2, item3, item4;
	/**
	 * Today's label in the same "周N" form the day buttons pass. It is set in onActivityCreated and
	 * used when the day label is tapped.
	 */
	private String dayofWeek;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.view_pager, null);

		mon = (Button) mView.findViewById(R.id.button_mon);
		thus = (Button) mView.findViewById(R.id.button_thus);
		wed = (Button) mView.findViewById(R.id.button_wed);
		tues = (Button) mView.findViewById(R.id.button_tues);
		fri = (Button) mView.findViewById(R.id.button_fri);
		sat = (Button) mView.findViewById(R.id.button_sat);
		sun = (Button) mView.findViewById(R.id.button_sun);

		buttonmenu = (Button) mView.findViewById(R.id.button_menu);
		buttonmessage = (Button) mView.findViewById(R.id.button_message);

		mon.setOnClickListener(this);
		thus.setOnClickListener(this);
		wed.setOnClickListener(this);
		tues.setOnClickListener(this);
		fri.setOnClickListener(this);
		sat.setOnClickListener(this);
		sun.setOnClickListener(this);

		mPager = (ViewPager) mView.findViewById(R.id.pager);

		// After a rotation the pager's pages come back under the adapter's tags; the day page is that one.
		Fragment restored = getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// If FragmentPagerAdapter finds a fragment already attached under its tag, it reuses that
		// one and never calls getItem for the position. Reusing the restored instance keeps
		// pagerItemList index 0 the same object that is on screen, so getView in loadDaysKCB
		// returns its live view.
		PageFragment1 page1 = restored != null ? (PageFragment1) restored : new PageFragment1();
		PageFragment2 page2 = new PageFragment2();

		pagerItemList.add(page1);
		pagerItemList.add(page2);

		mAdapter = new MyAdapter(getFragmentManager());

		mPager.setAdapter(mAdapter);
		// Only onPageSelected is passed on; scroll callbacks are ignored. The listener field is
		// read at each event, so it may be set before or after the view exists.
		mPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (myPageChangeListener != null) {
					myPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int position) {

			}

		});

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Calendar numbers Sunday 1 through Saturday 7. Subtracting 1 gives Monday 1 to Saturday 6
		// and Sunday 0, which is moved to 7. For example, on a Sunday 1-1=0 becomes 7, giving
		// "周7", the same key the Sunday button uses.
		int tmpWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		if (tmpWeek == 0) {
			tmpWeek = 7;
		}
		dayofWeek = "周" + tmpWeek;
		// 定义按钮点击事件
		buttonmenu.setOnClickListener(new OnClickListener() {

			// The click handlers cast the host activity to KCBshow, so this fragment must be
			// hosted by that activity.
			@Override
			public void onClick(View v) {
				((KCBshow) getActivity()).showLeft();
			}
		});

		buttonmessage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((KCBshow) getActivity()).showRight();
			}
		});
	}

	/**
	 * isFirst is true on page index 0. isEnd compares against the last index of pagerItemList, so
	 * with two pages it is true on index 1.
	 */
	public boolean isFirst() {
		return mPager.getCurrentItem() == 0;
	}

	public boolean isEnd() {
		return mPager.getCurrentItem() == pagerItemList.size() - 1;
	}

	public void setMyPageChangeListener(MyPageChangeListener l) {
		this.myPageChangeListener = l;
	}

	public interface MyPageChangeListener {
		public void onPageSelected(int position);
	}

	/**
	 * Serves the fragments held in pagerItemList, so pages must be added to the list before the
	 * adapter is set on the pager.
	 */
	public class MyAdapter extends FragmentPagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pagerItemList.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// An index past the end of the list falls back to page 0 instead of throwing.
			if (position < pagerItemList.size()) {
				fragment = pagerItemList.get(position);
			} else {
				fragment = pagerItemList.get(0);
			}
			return fragment;
		}

	}

	@Override
	public void onClick(View v) {
		// Each day button passes its "周N" key, Monday 1 to Sunday 7, going by the button id rather
		// than the field name. That string is both the shown label and the SharedPreferences key.
		switch (v.getId()) {
		case R.id.button_mon:
			loadDaysKCB("周1");
			break;

		case R.id.button_tues:
			loadDaysKCB("周2");
			break;

		case R.id.button_wed:
			loadDaysKCB("周3");
			break;

		case R.id.button_thus:
			loadDaysKCB("周4");
			break;

		case R.id.button_fri:
			loadDaysKCB("周5");
			break;

		case R.id.button_sat:
			loadDaysKCB("周6");
			break;

		case R.id.button_sun:
			loadDaysKCB("周7");
			break;

		default:
			break;
		}
	}

	private void loadDaysKCB(String xqString) {
		// Page 0 must already have a created view; every widget below is read from it.
		View pageView = pagerItemList.get(0).getView();
		item1 = pageView.findViewById(R.id.kcb_item1);
		item2 = pageView.findViewById(R.id.kcb_item2);
		item3 = pageView.findViewById(R.id.kcb_item3);
		item4 = pageView.findViewById(R.id.kcb_item4);

		TextView xqView = (TextView) pageView.findViewById(R.id.kcb_xq);
		xqView.setText(xqString);
		// Keys run from 周1 to 周7, but Sunday is shown as 周日. Only the label changes; the lookup
		// below still uses xqString.
		if (xqString.contains("7")) {
			xqView.setText("周日");
		}

		// Tapping the day label reloads today's classes. The listener is replaced on every call.
		xqView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadDaysKCB(dayofWeek);
			}
		});

		// Timetables live in a SharedPreferences file named after GlobalVariable.getWeekName(),
		// with one JSON string stored under each day key.
		String odd_even = GlobalVariable.getWeekName();
		// 从配置文件中读取JSON数据
		SharedPreferences preferences = getActivity().getSharedPreferences(
				odd_even, Context.MODE_PRIVATE);
		String jsonString = preferences.getString(xqString, null);
		JSONTokener jsonParser = new JSONTokener(jsonString);
		JSONObject dayClass = null;
		try {
			// A parse failure is printed and leaves dayClass null.
			dayClass = (JSONObject) jsonParser.nextValue();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 开始解析当天的课程，以时间段为key
		String jieString[] = { "1~2节", "3~4节", "5~7节", "9~11节" };
		// Period i fills slot i+1: "1~2节" goes to item1 and so on, up to "9~11节" in item4. A
		// missing period is printed and leaves subClass null.
		for (int i = 0; i <= 3; i++) {
			JSONObject subClass = null;
			try {
				subClass = dayClass.getJSONObject(jieString[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println(subClass);

			View temp = null;
			switch (i) {
			case 0:
				temp = item1;
				break;
			case 1:
				temp = item2;
				break;
			case 2:
				temp = item3;
				break;
			case 3:
				temp = item4;
				break;

			default:
				break;
			}

			TextView km = (TextView) temp.findViewWithTag("rikcb_km");
			TextView ls = (TextView) temp.findViewWithTag("rikcb_ls");
			TextView dd = (TextView) temp.findViewWithTag("rikcb_dd");
			// If subClass is null or lacks any of the three keys, the catch blanks all three
			// texts, so a slot never keeps text from the day shown before.
			try {
				String kmString = subClass.getString("科目");
				String lString = subClass.getString("教师");
				String ddString = subClass.getString("地点");
				km.setText(kmString);
				ls.setText(lString);
				dd.setText(ddString);
			} catch (Exception e) {
				km.setText("");
				ls.setText("");
				dd.setText("");
			}
		}
	}
}
