/*
 * A vertical container that puts a ScrollView inside itself. The ScrollView holds a header
 * FrameLayout followed by the content view. When the list is scrolled to the top and the user
 * drags down past the touch slop, onInterceptTouchEvent takes the gesture over. onTouchEvent then
 * makes the header taller by half the drag, so the zoom view that fills the header grows with it.
 * On release the header returns to its wrapped height. Call setHeaderView, setZoomView and
 * setScrollContentView once each after construction; each call adds another child.
 */
package com.mellavo.datebaoapp.pullzoom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 带头部的ScrollView：在顶部往下拉时放大头部的背景（ZoomView），松手后复原
 */
public class PullToZoomScrollViewEx extends LinearLayout implements IPullToZoom<ScrollView> {
	private ScrollView mRootView;
	private LinearLayout mRootContainer;
	private FrameLayout mHeaderContainer;
	private View mHeaderView;
	private View mZoomView;
	private int mTouchSlop;
	/**
	 * The header's height when the pull began, the base for every later height.
	 */
	private int mHeaderHeight;
	/**
	 * The Y of the last ACTION_DOWN; the drag distance is measured from it.
	 */
	private float mInitialY;
	/**
	 * True from the moment a pull is recognised until ACTION_UP or ACTION_CANCEL, and read by both
	 * touch methods.
	 */
	private boolean mIsZooming;

	public PullToZoomScrollViewEx(Context context) {
		this(context, null);
	}

	public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Layout is this -> mRootView -> mRootContainer -> [mHeaderContainer, content].
		mRootView = new ScrollView(context);
		mRootContainer = new LinearLayout(context);
		mRootContainer.setOrientation(VERTICAL);
		mHeaderContainer = new FrameLayout(context);
		mRootContainer.addView(mHeaderContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRootView.addView(mRootContainer, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mRootView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setHeaderView(View headerView) {
		mHeaderView = headerView;
		mHeaderContainer.addView(headerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 缩放的View铺满头部，放在头部View的下面
	 */
	public void setZoomView(View zoomView) {
		mZoomView = zoomView;
		// Index 0 places the zoom view under the header view, whichever of the two setters runs
		// first.
		mHeaderContainer.addView(zoomView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setScrollContentView(View contentView) {
		mRootContainer.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Each new gesture starts out not zooming, so an old pull never carries over.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mInitialY = event.getY();
			mIsZooming = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !mIsZooming
				&& event.getY() - mInitialY > mTouchSlop && mRootView.getScrollY() == 0) {
			mIsZooming = true;
			// The height is taken once, at the start, so that growth is figured from the
			// unstretched header.
			mHeaderHeight = mHeaderContainer.getHeight();
		}
		// Returning true takes the rest of the gesture from the ScrollView and sends it to
		// onTouchEvent.
		return mIsZooming;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Leaves unhandled the events that are not part of a pull.
		if (!mIsZooming) {
			return false;
		}
		ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Half the drag is added, and never less than zero: with a 300 px header, a 200 px
			// drag gives 400, and dragging back above the start point keeps 300.
			params.height = mHeaderHeight + (int) Math.max(0, (event.getY() - mInitialY) / 2);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mIsZooming = false;
			// WRAP_CONTENT lets the header go back to its content's own height.
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		mHeaderContainer.setLayoutParams(params);
		return true;
	}

	@Override
	public boolean isPullToZoomEnabled() {
		return true;
	}

	@Override
	public boolean isParallax() {
		return false;
	}

	@Override
	public boolean isHideHeader() {
		return false;
	}

	@Override
	public boolean isZooming() {
		return mIsZooming;
	}

	@Override
	public ScrollView getPullRootView() {
		return mRootView;
	}

	@Override
	public View getHeaderView() {
		return mHeaderView;
	}

	@Override
	public View getZoomView() {
		return mZoomView;
	}

	/**
	 * 本控件的设置都在代码里，没有自定义属性要读
	 */
	@Override
	public void handleStyledAttributes(TypedArray typedArray) {
	}
}
