/*
 * Specializes the pull container for a ListView. The refresh header goes inside the list as its
 * first, unselectable header row, so it scrolls with the content, and the list's visible children
 * decide its edges.
 */
package com.mellavo.datebaoapp.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	/**
	 * 下拉的提示作为列表的第一行（头部），列表位置因此从1开始
	 */
	@Override
	protected void addHeaderLayout(View headerLayout) {
		headerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Because of this header row, the ListView's positions and getCount include one row ahead
		// of the adapter's own.
		getRefreshableView().addHeaderView(headerLayout, null, false);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		View first = list.getChildAt(0);
		// An empty list counts as at its start; otherwise the first row must be item 0, with its
		// top not above the top padding.
		return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		View last = list.getChildAt(list.getChildCount() - 1);
		// No visible child counts as at the end; otherwise the last item must be shown, with its
		// bottom inside the bottom padding.
		return last == null || (list.getLastVisiblePosition() == list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom());
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
