/*
 * A frame layout that expects exactly three children, with the left and right panels hidden at
 * first. Opening one panel hides the other and shifts the centre child sideways by the panel's
 * layout width.
 */
package com.pelbetro.urp.slidingmenu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 左菜单、中间页、右菜单依次为它的三个子View；菜单打开时中间页移向一侧。
 */
public class SlidingMenu extends FrameLayout {

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(GONE);
		getChildAt(2).setVisibility(GONE);
	}

	//左菜单：关闭时打开，打开时关闭
	public void showLeftView() {
		toggle(getChildAt(0), getChildAt(2), 1);
	}

	//右菜单：关闭时打开，打开时关闭
	public void showRightView() {
		toggle(getChildAt(2), getChildAt(0), -1);
	}

	private void toggle(View menu, View other, int direction) {
		// For example, opening a left panel 200 px wide moves the centre to +200, the right one
		// (direction -1) moves it to -200, and closing resets it to 0.
		boolean open = menu.getVisibility() != VISIBLE;
		other.setVisibility(GONE);
		menu.setVisibility(open ? VISIBLE : GONE);
		getChildAt(1).setTranslationX(open ? direction * menu.getLayoutParams().width : 0);
	}
}
