/*
 * Home screen activity. It places the left menu, the timetable pager and the right message list
 * into the three frames of a SlidingMenu and starts the push service. showLeft and showRight
 * toggle the side panels.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.Frontia;
import com.pelbetro.urp.R;
import com.pelbetro.urp.baidu.Conf;
import com.pelbetro.urp.slidingmenu.view.SlidingMenu;

/**
 * 课表主页：左菜单 | 课表 | 右侧消息。
 */
public class KCBshow extends FragmentActivity {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kcbshow);
		slidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);

		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY, Conf.APIKEY);
		Frontia.init(getApplicationContext(), Conf.APIKEY);

		// Fragments are added only on a fresh start; after recreation the fragment manager
		// restores them, and adding them again would stack duplicates.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.left_frame, new LeftFragment())
					.add(R.id.center_frame, new ViewPageFragment())
					.add(R.id.right_frame, new RightFragment())
					.commit();
		}
	}

	public void showLeft() {
		slidingMenu.showLeftView();
	}

	public void showRight() {
		slidingMenu.showRightView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//背景设置返回：重新打开课表，显示新背景
		if (requestCode == 1911 && resultCode == RESULT_OK) {
			// Starting a new instance before finishing this one redraws every view with the saved
			// backgrounds. A cancelled result leaves the screen as it is.
			startActivity(new Intent(this, KCBshow.class));
			finish();
		}
	}
}
