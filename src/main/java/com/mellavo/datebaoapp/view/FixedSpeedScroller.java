/*
 * A Scroller that runs every five-argument startScroll with the duration set by setTime, ignoring
 * the duration it is given.
 */
package com.mellavo.datebaoapp.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 时长固定的Scroller，替换ViewPager的mScroller来控制翻页速度
 */
public class FixedSpeedScroller extends Scroller {
	/**
	 * It is 0 until setTime is called, so set it before the pager scrolls.
	 */
	private int mDuration;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	public void setTime(int time) {
		mDuration = time;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
