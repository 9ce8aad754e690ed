/*
 * A ListView that draws its current section header over the top of the list after the rows are
 * drawn. It works only with a SectionedBaseAdapter, which maps each flat position to a section and
 * tells which positions are headers. The header view is rebuilt only when the section of the first
 * visible row changes. When the next section's header reaches the top, the pinned copy is shifted
 * up with it. The nested OnItemClickListener turns flat click positions into a section and a
 * position inside that section.
 */
package com.mellavo.datebaoapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 分组列表，滚动时当前组的组头停在顶部；Adapter为SectionedBaseAdapter
 */
public class PinnedHeaderListView extends ListView {
	private View mPinnedHeader;
	/**
	 * -1 means no header has been built yet, so the next draw builds one.
	 */
	private int mPinnedSection = -1;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The reset makes the next draw rebuild the header from the new adapter, even when the
		// section number is the same.
		mPinnedSection = -1;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The rows are drawn first, so the pinned header covers them.
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		// Other adapter types, or an empty list, draw no pinned header.
		if (!(adapter instanceof SectionedBaseAdapter) || getChildCount() == 0) {
			return;
		}
		SectionedBaseAdapter sectionedAdapter = (SectionedBaseAdapter) adapter;
		int first = getFirstVisiblePosition();
		int section = sectionedAdapter.getSectionForPosition(first);
		if (section == -1) {
			return;
		}
		// The old view is passed back in for reuse, as convertView is in getView.
		if (mPinnedHeader == null || section != mPinnedSection) {
			mPinnedHeader = sectionedAdapter.getSectionHeaderView(section, mPinnedHeader, this);
			mPinnedSection = section;
			// The width is exact and the height free, because the header is drawn by hand and
			// never goes through the list's own layout.
			mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mPinnedHeader.layout(0, 0, mPinnedHeader.getMeasuredWidth(), mPinnedHeader.getMeasuredHeight());
		}
		// 下一组的组头顶上来时，把当前组头推上去
		int offset = 0;
		if (getChildCount() > 1 && sectionedAdapter.isSectionHeader(first + 1)) {
			// With a 40 px header and the next header's row at top 25, the offset is 25 - 40 =
			// -15, so the pinned header is drawn 15 px higher; min caps it at 0 so it never moves
			// down.
			offset = Math.min(0, getChildAt(1).getTop() - mPinnedHeader.getHeight());
		}
		canvas.save();
		canvas.translate(0, offset);
		mPinnedHeader.draw(canvas);
		canvas.restore();
	}

	/**
	 * 把列表位置换算成组和组内位置；点组头回调onSectionClick
	 */
	public static abstract class OnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
			// Requires the clicked list to use a SectionedBaseAdapter; any other adapter makes
			// this cast throw.
			SectionedBaseAdapter adapter = (SectionedBaseAdapter) parent.getAdapter();
			int section = adapter.getSectionForPosition(rawPosition);
			// A header row reports only its section; other rows also report their index inside the
			// section.
			if (adapter.isSectionHeader(rawPosition)) {
				onSectionClick(parent, view, section, id);
			} else {
				onItemClick(parent, view, section, adapter.getPositionInSectionForPosition(rawPosition), id);
			}
		}

		public abstract void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

		public abstract void onSectionClick(AdapterView<?> parent, View view, int section, long id);
	}
}
