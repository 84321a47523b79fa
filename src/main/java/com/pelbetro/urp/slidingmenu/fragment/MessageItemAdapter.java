/*
 * Feeds a list view with messages stored as keys of the "Message" preferences; the stored values
 * are ignored. The constructor turns each key into a MessageInfoEntity once, and getView builds a
 * new row for each position showing the trimmed title and time. removeItem changes only the
 * in-memory list, so the stored preferences keep the entry, and the list view refreshes only after
 * notifyDataSetChanged.
 */
package com.pelbetro.urp.slidingmenu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelbetro.urp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageItemAdapter extends BaseAdapter {

	private Context context;
	private List<MessageInfoEntity> messageList = new ArrayList<MessageInfoEntity>();

	public MessageItemAdapter(Context context) {
		this.context = context;
		SharedPreferences sharedPreferences = this.context
				.getSharedPreferences("Message", Context.MODE_PRIVATE);

		// Entry order follows the iteration order of the map returned by getAll, which the
		// framework does not define.
		Map<String, ?> allMessage = sharedPreferences.getAll();
		for (Map.Entry<String, ?> entry : allMessage.entrySet()) {// Map转成List的Entity
			// Keys are split on "&&": the part before becomes the time and the part after becomes
			// the title, so "t1&&Hello" gives title "Hello" and time "t1". A key without "&&"
			// yields a single-element array, and title[1] then throws.
			String[] title = entry.getKey().split("&&");
			MessageInfoEntity entity = new MessageInfoEntity(title[1], title[0]);
			messageList.add(entity);
		}
	}

	/**
	 * Removes by index and shifts later items down by one; an index outside 0..getCount()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public void removeItem(int location) {
		messageList.remove(location);
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The context is cast to Activity, so the adapter must be built with an Activity;
		// convertView is not reused, and a new row is inflated on every call.
		View itemView = ((Activity) context).getLayoutInflater()
				.inflate(R.layout.right_listview_item, null);
		TextView titleTextView = (TextView) itemView
				.findViewById(R.id.listView_item_title);
		TextView timeTextView = (TextView) itemView
				.findViewById(R.id.listView_item_time);
		titleTextView.setText(messageList.get(position).getMessageTitle()
				.trim());
		timeTextView.setText(messageList.get(position).getTime().trim());
		return itemView;
	}
}
