/*
 * Lists stored messages and lets the user open or delete them. Each message's content sits in the
 * Message preferences under a key made of the row's time and title joined by "&&". Tapping a row
 * rebuilds that key, fetches the content and opens CustomActivity with the title and content. A
 * long press removes the key and the adapter row.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbetro.urp.R;
import com.pelbetro.urp.baidu.CustomActivity;

public class RightFragment extends Fragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final SharedPreferences sp = getActivity().getSharedPreferences(
				"Message", Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.right, null);
		listView = (ListView) view.findViewById(R.id.listView);
		final MessageItemAdapter messageItemAdapter = new MessageItemAdapter(getActivity());// 创建适配器对象
		listView.setAdapter(messageItemAdapter);// 适配
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				TextView tv1 = (TextView) arg1.findViewById(R.id.listView_item_time);
				TextView tv2 = (TextView) arg1.findViewById(R.id.listView_item_title);
				// The trimmed texts must match the stored key; for example, time "08:30" and title
				// "通知" give "08:30&&通知". A key that isn't found yields empty content.
				String key = tv1.getText().toString().trim() + "&&" + tv2.getText().toString().trim();
				String content = sp.getString(key, "");

				Intent nfIntent = new Intent();
				nfIntent.setClass(getActivity(), CustomActivity.class);
				nfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nfIntent.putExtra("notification_title", tv2.getText().toString().trim());// 标题
				nfIntent.putExtra("notification_content", content);// 内容
				getActivity().startActivity(nfIntent);
			}
		});
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The toast appears before the removal, whether or not the key existed.
				Toast.makeText(getActivity(), "删除成功！", Toast.LENGTH_SHORT).show();
				TextView tv1 = (TextView) arg1.findViewById(R.id.listView_item_time);
				TextView tv2 = (TextView) arg1.findViewById(R.id.listView_item_title);
				String key = tv1.getText().toString().trim() + "&&" + tv2.getText().toString().trim();
				sp.edit().remove(key).commit();
				// arg2 is the row's position; the row is removed from the adapter by that
				// position, and notifyDataSetChanged redraws the list.
				messageItemAdapter.removeItem(arg2);
				messageItemAdapter.notifyDataSetChanged();
				// The long press is consumed, so no item click follows on release.
				return true;
			}
		});
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
