/*
 * Shows today's four class periods as cards filled from a per-day JSON timetable in
 * SharedPreferences, and lets the user view, add or delete entries. The preferences file is named
 * by GlobalVariable.getWeekName(). Each key in it is a day label such as "周3" and holds a JSON
 * object keyed by period labels such as "1~2节", whose values carry 科目, 教师, 属性, 学分 and 地点.
 * onCreateView takes the day from the calendar and fills each card through getDaysKCB; a tap opens
 * watchItem and a long press offers deletion. Each save or delete rewrites that day's whole JSON
 * string and then refreshes the affected card.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetro.urp.GlobalVariable;
import com.pelbetro.urp.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PageFragment1 extends Fragment implements OnClickListener {

	/**
	 * Holds the day label the cards were built for; watchItem and customItem_remove read it back
	 * as the storage key.
	 */
	private TextView xqTextView;
	/**
	 * The four period cards, in the order 1~2节, 3~4节, 5~7节, 9~11节; each contains TextViews tagged
	 * rikcb_km, rikcb_ls and rikcb_dd.
	 */
	private View item1,item2,item3,item4;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page1, null);
		item1 = view.findViewById(R.id.kcb_item1);
		item2 = view.findViewById(R.id.kcb_item2);
		item3 = view.findViewById(R.id.kcb_item3);
		item4 = view.findViewById(R.id.kcb_item4);

		// Calendar numbers Sunday as 1 and Saturday as 7, so subtracting 1 gives Monday 1 through
		// Saturday 6 and Sunday 0, which the next line turns into 7; on a Wednesday DAY_OF_WEEK is
		// 4 and the label becomes "周3".
		int tmpWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		if(tmpWeek == 0) tmpWeek = 7;
		String dayofWeek = "周" + tmpWeek;

		xqTextView = (TextView)view.findViewById(R.id.kcb_xq);
		xqTextView.setText(dayofWeek);

		// A period with no stored entry makes getDaysKCB only log the failure, so these TextViews
		// keep their layout text.
		TextView km = (TextView)item1.findViewWithTag("rikcb_km");
		TextView ls = (TextView)item1.findViewWithTag("rikcb_ls");
		TextView dd = (TextView)item1.findViewWithTag("rikcb_dd");
		getDaysKCB(dayofWeek, "1~2节", km, ls, dd);

		TextView km1 = (TextView)item2.findViewWithTag("rikcb_km");
		TextView ls1 = (TextView)item2.findViewWithTag("rikcb_ls");
		TextView dd1 = (TextView)item2.findViewWithTag("rikcb_dd");
		getDaysKCB(dayofWeek, "3~4节", km1, ls1, dd1);

		TextView km2 = (TextView)item3.findViewWithTag("rikcb_km");
		TextView ls2 = (TextView)item3.findViewWithTag("rikcb_ls");
		TextView dd2 = (TextView)item3.findViewWithTag("rikcb_dd");
		getDaysKCB(dayofWeek, "5~7节", km2, ls2, dd2);

		TextView km3 = (TextView)item4.findViewWithTag("rikcb_km");
		TextView ls3 = (TextView)item4.findViewWithTag("rikcb_ls");
		TextView dd3 = (TextView)item4.findViewWithTag("rikcb_dd");
		getDaysKCB(dayofWeek, "9~11节", km3, ls3, dd3);

		//设置课表背景图。
		SharedPreferences sPreferences = getActivity().getSharedPreferences("Config", Context.MODE_PRIVATE);
		// 课表背景 defaults to a resource id. A stored 课表背景 is either a color value or a drawable id,
		// depending on 课表背景号. 科目背景 is a color value.
		int kbbg = sPreferences.getInt("课表背景", R.color.kb_background);
		// The subject color becomes both the border and the bottom gradient color of every card.
		int kmbg = sPreferences.getInt("科目背景", getResources().getColor(R.color.kb_item_bg0));

		// Only 课表背景号 equal to -1 applies kbbg as a color; any other value, including the -2
		// default when the key is absent, passes kbbg to setBackgroundResource as an id.
		View pagerView = view.findViewById(R.id.pager1);
		//设置课表背景色：
		if(sPreferences.getInt("课表背景号", -2) == -1){
			//代表非drawable图片背景。
			pagerView.setBackgroundColor(kbbg);
		}else {
			//代表drawable图片背景。
			pagerView.setBackgroundResource(kbbg);
		}
		//设置科目背景。
		int strokeWidth = 3; // 边框宽度(px)
		int roundRadius = 30; // 圆角半径
		int strokeColor = kmbg;
		int fillColor = 0x90505050;//内部填充颜色

		// The gradient runs top to bottom from transparent (0) through the translucent grey fill
		// to the subject color, with a 3 px border and 30 px corners; one drawable instance is set
		// on all four cards.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0, fillColor, strokeColor});
		gd.setCornerRadius(roundRadius);
		gd.setStroke(strokeWidth, strokeColor);

		item1.setBackgroundDrawable(gd);
		item2.setBackgroundDrawable(gd);
		item3.setBackgroundDrawable(gd);
		item4.setBackgroundDrawable(gd);

		item1.setOnClickListener(this);
		item1.setOnLongClickListener(new LongClick());

		item2.setOnClickListener(this);
		item2.setOnLongClickListener(new LongClick());

		item3.setOnClickListener(this);
		item3.setOnLongClickListener(new LongClick());

		item4.setOnClickListener(this);
		item4.setOnLongClickListener(new LongClick());

		return view;
	}

	//删除自定义课程操作。
	public void customItem_remove(View item){
		// The card id picks the period key; an id outside the four cards leaves jie empty, and
		// nothing is removed.
		String jie ="";
		switch (item.getId()) {
		case R.id.kcb_item1:
			jie = "1~2节";
			break;
		case R.id.kcb_item2:
			jie = "3~4节";
			break;
		case R.id.kcb_item3:
			jie = "5~7节";
			break;
		case R.id.kcb_item4:
			jie = "9~11节";
			break;
		default:
			break;
		}
		//如果是自定义课表则可进行删除操作。
		if(!TextUtils.isEmpty(jie)){
			//获取当前是星期几
			String xq = xqTextView.getText().toString();
			// A label containing 日 is stored under 周7, the same key that onCreateView gives
			// Sunday.
			if(xq.contains("日")) xq="周7";
			//获取当前单双周
			String odd_even = GlobalVariable.getWeekName();

			SharedPreferences tempPreferences = getActivity().getSharedPreferences(odd_even, Context.MODE_PRIVATE); 
			String string = tempPreferences.getString(xq, null);
			JSONTokener jsonParser = new JSONTokener(string);
			// If parsing or the cast fails, dayClass stays this empty object, and that empty
			// object is what gets written back under the day key.
			JSONObject dayClass = new JSONObject();
			try {
				dayClass = (JSONObject) jsonParser.nextValue();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				dayClass.remove(jie);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor editor = tempPreferences.edit();
			editor.putString(xq, dayClass.toString());
			editor.commit();			
			TextView kmTV = (TextView)item.findViewWithTag("rikcb_km");
			TextView lsTV = (TextView)item.findViewWithTag("rikcb_ls");
			TextView ddTV = (TextView)item.findViewWithTag("rikcb_dd");
			//恢复课表显示：
			kmTV.setText("");
			lsTV.setText("");
			ddTV.setText("");
		}
	}

	//供Fragment中调用，获取星期几的数据，xqString为星期一到七，jieString为 1~4节------
	public void getDaysKCB(String xqString, String jieString,TextView km, TextView ls, TextView dd){
		//获取当前单双周
		String odd_even = GlobalVariable.getWeekName();

		// Looks up the day key, then the period key inside it, and copies 科目, 教师 and 地点 into the
		// views. Any failure is only logged, so views set before it keep their new text; for
		// example, a missing 教师 leaves km filled and ls and dd unchanged.
		SharedPreferences tempPreferences = getActivity().getSharedPreferences(odd_even, Context.MODE_PRIVATE); 
		String string = tempPreferences.getString(xqString, null);
		JSONTokener jsonParser = new JSONTokener(string);

		try {	
			JSONObject dayClass = (JSONObject)jsonParser.nextValue();
			JSONObject subClass = dayClass.getJSONObject(jieString);
			String kmString =  subClass.getString("科目");
			km.setText(kmString);
			String lString = subClass.getString("教师");
			ls.setText(lString);
			String ddString = subClass.getString("地点");
			dd.setText(ddString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// The labels here must match the period keys used by getDaysKCB, customItem_remove and
		// customItem_Save.
		switch (v.getId()) {
		case R.id.kcb_item1:
			watchItem("1~2节");
			break;
		case R.id.kcb_item2:
			watchItem("3~4节");
			break;
		case R.id.kcb_item3:
			watchItem("5~7节");
			break;
		case R.id.kcb_item4:
			watchItem("9~11节");
			break;
		default:
			break;
		}	
	}
	//弹出对话框
	private void watchItem(final String arg) {
		// If the day or period can't be read, message and xuefen stay empty.
		String xqString = xqTextView.getText().toString();
		if(xqString.contains("日")) xqString="周7";
		// The save below stores under the same mapped day key as the read.
		final String xqTemp = xqString;
		//获取当前单双周
		String odd_even = GlobalVariable.getWeekName();
		SharedPreferences tempPreferences = getActivity().getSharedPreferences(odd_even, Context.MODE_PRIVATE); 
		String string = tempPreferences.getString(xqString, null);
		JSONTokener jsonParser = new JSONTokener(string);

		String message = "";
		String xuefen = "";
		try {	
			JSONObject dayClass = (JSONObject)jsonParser.nextValue();
			JSONObject subClass = dayClass.getJSONObject(arg);
			message = "科目："+ subClass.getString("科目") + "\n教师："+subClass.getString("教师") 
					+ "\n属性："+ subClass.getString("属性") + "\n学分："+  subClass.getString("学分")
					+"\n教室："+  subClass.getString("地点");
			xuefen = subClass.getString("学分");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Builder kcInfo = new AlertDialog.Builder(getActivity());
		kcInfo.setIcon(R.drawable.ic_launcher)
		.setTitle("课程详细信息")
		.setMessage(message)
		.setNegativeButton("确认", null);
		// An empty 学分 marks a slot with no course or with a custom one, because customItem_Save
		// stores 学分 as empty. Only then is the title changed and an 添加 button offered, whose input
		// dialog saves over that period.
		if (TextUtils.isEmpty(xuefen)) {
			kcInfo.setTitle("自定义课程")
			.setPositiveButton("添加",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LayoutInflater inflater = LayoutInflater.from(getActivity());
					View view = inflater.inflate(R.layout.custom_item_dialog, null);
					final TextView custom_km = (TextView) view.findViewById(R.id.custom_km);
					final TextView custom_dd = (TextView) view.findViewById(R.id.custom_dd);
					final TextView custom_ls = (TextView) view.findViewById(R.id.custom_ls);
					Builder builder = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_launcher)
					.setTitle("课程自定义")
					.setView(view)
					.setNegativeButton("取消", null)
					//确定时，存储自定义信息。
					.setPositiveButton("保存", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The inputs are trimmed, so input made only of spaces counts as empty
							// in customItem_Save's check.
							customItem_Save(xqTemp, arg, custom_km.getText().toString().trim(), 
									custom_ls.getText().toString().trim(),
									custom_dd.getText().toString().trim());
						}
					});
					builder.create().show();
				}
			});		
		}
		kcInfo.create().show();
	}
	//自定义课表信息保存。
	@SuppressLint("ShowToast")
	public void customItem_Save(String xq, String jie, String km, String ls, String dd){
		//所需信息有效则保存
		if (!TextUtils.isEmpty(xq) && !TextUtils.isEmpty(jie)) {
			// Because the three fields are concatenated, a save goes ahead if any one of them is
			// non-empty; for example, km "自习" with empty ls and dd is still saved.
			if(TextUtils.isEmpty(km+ls+dd)){
				Toast.makeText(getActivity(), "输入信息为空,请重试", Toast.LENGTH_SHORT).show();
				return ;
			}
			//获取当前单双周
			String odd_even = GlobalVariable.getWeekName();

			SharedPreferences tempPreferences = getActivity().getSharedPreferences(odd_even, Context.MODE_PRIVATE); 
			String string = tempPreferences.getString(xq, null);
			// A new entry always has empty 属性 and 学分, which is how watchItem later recognises it
			// as custom.
			JSONObject classTemp = new JSONObject();	
			try {
				classTemp.put("科目", km);
				classTemp.put("教师", ls);
				classTemp.put("属性", "");
				classTemp.put("学分", "");
				classTemp.put("地点", dd);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			JSONTokener jsonParser = new JSONTokener(string);
			JSONObject dayClass = new JSONObject();
			try {
				dayClass = (JSONObject)jsonParser.nextValue();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				dayClass.put(jie, classTemp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor editor = tempPreferences.edit();
			editor.putString(xq, dayClass.toString());
			editor.commit();
			//更新课表显示：
			//确定那一组(4组同一布局)
			View tmp = null;
			// The card is picked by a digit in the period label, so the order of tests matters:
			// 1~2节 goes to item1, 3~4节 to item2 and 5~7节 to item3, and anything else, such as
			// 9~11节, goes to item4.
			if(jie.contains("2")) tmp = item1;
			else if(jie.contains("4")) tmp = item2;
			else if(jie.contains("7")) tmp = item3;
			else tmp = item4;

			TextView kmTV = (TextView)tmp.findViewWithTag("rikcb_km");
			TextView lsTV = (TextView)tmp.findViewWithTag("rikcb_ls");
			TextView ddTV = (TextView)tmp.findViewWithTag("rikcb_dd");
			//恢复课表显示：
			getDaysKCB(xq, jie, kmTV, lsTV, ddTV);	

		}else{
			System.err.println("保存自定义信息失败");
			Toast.makeText(getActivity(), "自定义信息保存失败！", Toast.LENGTH_SHORT).show();
		}
	}


	class LongClick implements OnLongClickListener{

		@Override
		public boolean onLongClick(final View v) {
			String tmp = "";
			TextView tmpTV = (TextView)v.findViewWithTag("rikcb_km");
			tmp +=tmpTV.getText().toString();
			tmpTV = (TextView)v.findViewWithTag("rikcb_dd");
			tmp += tmpTV.getText().toString();
			tmpTV = (TextView)v.findViewWithTag("rikcb_ls");
			tmp += tmpTV.getText().toString();
			// Returning false for a card with no text leaves the long press unhandled, so the
			// release can still be taken as a normal click.
			if(tmp.length()>0){
				// Here 取消 is the positive button and 是 the negative one; the removal runs from 是.
				new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_launcher)
				.setTitle("删除确认")
				.setMessage("确认要删除该门课程信息吗？")
				.setPositiveButton("取消", null)
				.setNegativeButton("是",new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						customItem_remove(v);						
					}
				})
				.create()
				.show();
				return true;
			}
			return false;
		}
	}
}
