/*
 * Shows one padded TextView per TopicListItem, displaying its title, over a list that setList can
 * swap.
 */
package com.mellavo.datebaoapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellavo.datebaoapp.bean.TopicListItem;

import java.util.List;

/**
 * 保险堂话题列表（一行一个话题标题）
 */
public class PalaceAdapter extends BaseAdapter {
	private List<TopicListItem> list;
	private Context context;

	public PalaceAdapter(List<TopicListItem> list, Context context) {
		this.list = list;
		this.context = context;
	}

	/**
	 * Only replaces the reference, so call notifyDataSetChanged afterwards for the view to redraw.
	 */
	public void setList(List<TopicListItem> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, keeping the 20/30 padding set when it was first
		// made.
		TextView txt = (TextView) convertView;
		if (txt == null) {
			txt = new TextView(context);
			txt.setPadding(20, 30, 20, 30);
		}
		txt.setText(list.get(position).getTitle());
		return txt;
	}
}
