/*
 * Builds two radio groups at runtime, one for the timetable background and one for the course-cell
 * background. Save writes the picked values to the Config preferences and returns RESULT_OK to the
 * caller.
 */
package com.pelbetro.urp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 背景设置：课表背景号为-1时课表背景是颜色值，否则是drawable的id；科目背景是颜色值。
 */
public class MenuSetting extends Activity {
	/**
	 * The three kbbg arrays are parallel: index i gives the label, the 课表背景号 flag and the 课表背景
	 * value, so they must keep the same length and order.
	 */
	private static final String[] kbbgNames = { "默认", "白色", "浅绿", "图片" };
	private static final int[] kbbgNumbers = { 0, -1, -1, 1 };
	private static final int[] kbbgValues = { R.color.kb_background, 0xFFFFFFFF, 0xFFE8F5E9, R.drawable.kb_bg1 };
	private static final String[] kmbgNames = { "蓝色", "绿色", "橙色" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_setting);
		final RadioGroup kbbg = addChoices(R.id.setting_kbbg, kbbgNames);
		final RadioGroup kmbg = addChoices(R.id.setting_kmbg, kmbgNames);
		findViewById(R.id.setting_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] kmbgValues = { getResources().getColor(R.color.kb_item_bg0), 0xFF43A047, 0xFFEF6C00 };
				// Button ids are position + 1, so subtracting 1 gives the array index. For
				// example, picking 浅绿 (id 3) stores -1 and 0xFFE8F5E9.
				int i = kbbg.getCheckedRadioButtonId() - 1;
				getSharedPreferences("Config", Context.MODE_PRIVATE).edit()
						.putInt("课表背景号", kbbgNumbers[i])
						.putInt("课表背景", kbbgValues[i])
						.putInt("科目背景", kmbgValues[kmbg.getCheckedRadioButtonId() - 1])
						.commit();
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private RadioGroup addChoices(int groupId, String[] names) {
		RadioGroup group = (RadioGroup) findViewById(groupId);
		for (int i = 0; i < names.length; i++) {
			RadioButton button = new RadioButton(this);
			// Ids start at 1 so that check(1) selects the first option and the save handler can
			// map id - 1 back to the arrays.
			button.setId(i + 1);
			button.setText(names[i]);
			group.addView(button);
		}
		group.check(1);
		return group;
	}
}
