/*
 * Shows one padded TextView per FindHeaderDataItem, displaying only its title. FindHeader2Adapter
 * reuses it unchanged.
 */
package com.mellavo.datebaoapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellavo.datebaoapp.bean.FindHeader.FindHeaderData.FindHeaderDataItem;

import java.util.List;

/**
 * 发现页头部推荐栏目（一行一个标题）
 */
public class FindHeader1Adapter extends BaseAdapter {
	private Context context;
	private List<FindHeaderDataItem> list;

	public FindHeader1Adapter(Context context, List<FindHeaderDataItem> list) {
		this.context = context;
		// The list is kept by reference, so the caller's later changes show after
		// notifyDataSetChanged.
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
		// Recycled rows are assumed to be TextViews made by this method. Padding is set only when
		// a new one is created.
		TextView txt = (TextView) convertView;
		if (txt == null) {
			txt = new TextView(context);
			txt.setPadding(20, 20, 20, 20);
		}
		txt.setText(list.get(position).getTitle());
		return txt;
	}
}
