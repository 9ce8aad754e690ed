/*
 * Flattens a list of sections into one row sequence in which each section takes one header row
 * followed by its item rows. Subclasses supply the section sizes and the per-section views.
 * getCount, getItem, getItemId and getView map a flat position back to a section and an index
 * inside it through getSectionForPosition and getPositionInSectionForPosition, which walk the
 * sections from the first on every call. Headers use view type 0 and items type 1, so the list
 * hands a recycled header view only to a header.
 */
package com.mellavo.datebaoapp.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 分组的Adapter：每组一行组头，后面跟着组内的行
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			// The +1 counts the section's header row; e.g. sections of 2 and 3 items give 3 + 4 =
			// 7 rows.
			count += getCountForSection(section) + 1;
		}
		return count;
	}

	@Override
	public final Object getItem(int position) {
		if (isSectionHeader(position)) {
			return null;
		}
		return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final long getItemId(int position) {
		if (isSectionHeader(position)) {
			return 0;
		}
		return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	public final boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) == -1;
	}

	/**
	 * 列表位置所在的组
	 */
	public final int getSectionForPosition(int position) {
		int start = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			start += getCountForSection(section) + 1;
			if (position < start) {
				return section;
			}
		}
		return -1;
	}

	/**
	 * 列表位置在组内的位置，组头为-1
	 */
	public final int getPositionInSectionForPosition(int position) {
		int start = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			int end = start + getCountForSection(section) + 1;
			if (position < end) {
				// With sections of 2 and 3 items, position 3 gives start 3 and 3 - 3 - 1 = -1, a
				// header; position 4 gives 4 - 3 - 1 = 0, the second section's first item.
				return position - start - 1;
			}
			start = end;
		}
		return -1;
	}
}
