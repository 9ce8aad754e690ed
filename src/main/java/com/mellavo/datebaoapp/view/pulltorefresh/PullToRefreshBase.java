/*
 * Stacks a header, a refreshable child view and a footer vertically, and turns a vertical drag at
 * the child's edge into a refresh. Touch handling picks the direction in checkStartDrag and grows
 * the header or footer to half the finger travel. A release past a threshold calls
 * startRefreshing, which holds the layout open and notifies whichever listener is set.
 * onRefreshComplete must then be called to collapse it, because no new drag starts while a refresh
 * runs. Subclasses create the child and say when it sits at its start or end.
 */
package com.mellavo.datebaoapp.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新/上拉加载的容器：刷新头、可刷新的View、刷新尾，竖直排列
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private int mTouchSlop;
	/**
	 * Pull height at which a release triggers a refresh: 60dp, e.g. 120px at density 2, which
	 * takes 240px of finger travel because the pull height is half of it.
	 */
	private int mThreshold;
	private float mInitialY;
	private boolean mIsBeingDragged;
	/**
	 * True while the header is the active layout and false for the footer; currentLayout and
	 * startRefreshing both read it.
	 */
	private boolean mPullingStart;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderLayout = new LoadingLayout(context);
		mFooterLayout = new LoadingLayout(context);
		// The child must exist before addHeaderLayout runs, because the ListView subclass puts the
		// header inside that child.
		mRefreshableView = createRefreshableView(context, attrs);
		addHeaderLayout(mHeaderLayout);
		// super.addView is needed here because this class's own addView sends children into the
		// refreshable view. The child gets weight 1 so it fills the space that the zero-height
		// header and footer leave.
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(mFooterLayout, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	/**
	 * 放置刷新头，默认在可刷新的View上方
	 */
	protected void addHeaderLayout(View headerLayout) {
		super.addView(headerLayout, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * 布局文件里写在本控件内的子View，放进可刷新的View里
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		// Only one kind of listener is kept at a time; setting one clears the other.
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
		// Each call returns a new forwarder that writes to the header, the footer or both, as the
		// two flags say.
		return new ILoadingLayout() {

			@Override
			public void setLastUpdatedLabel(CharSequence label) {
				if (includeStart) mHeaderLayout.setLastUpdatedLabel(label);
				if (includeEnd) mFooterLayout.setLastUpdatedLabel(label);
			}

			@Override
			public void setPullLabel(CharSequence pullLabel) {
				if (includeStart) mHeaderLayout.setPullLabel(pullLabel);
				if (includeEnd) mFooterLayout.setPullLabel(pullLabel);
			}

			@Override
			public void setRefreshingLabel(CharSequence refreshingLabel) {
				if (includeStart) mHeaderLayout.setRefreshingLabel(refreshingLabel);
				if (includeEnd) mFooterLayout.setRefreshingLabel(refreshingLabel);
			}

			@Override
			public void setReleaseLabel(CharSequence releaseLabel) {
				if (includeStart) mHeaderLayout.setReleaseLabel(releaseLabel);
				if (includeEnd) mFooterLayout.setReleaseLabel(releaseLabel);
			}
		};
	}

	/**
	 * 不用拖动，直接进入下拉刷新（模式为只能上拉时进入上拉加载）
	 */
	public final void setRefreshing() {
		if (!mRefreshing) {
			mPullingStart = mMode != Mode.PULL_FROM_END;
			startRefreshing();
		}
	}

	public final void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			mHeaderLayout.show(0, STATE_PULL);
			mFooterLayout.show(0, STATE_PULL);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(event.getY());
			break;
		}
		// Once a drag has begun, returning true takes the rest of the gesture from the child and
		// sends it to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mIsBeingDragged = false;
			// Consuming the down event keeps the following move and up events coming here when no
			// child took them.
			return true;
		case MotionEvent.ACTION_MOVE:
			checkStartDrag(event.getY());
			if (mIsBeingDragged) {
				int distance = getPullDistance(event.getY());
				// The layout shows its release text at or past the threshold and its pull text
				// below it.
				currentLayout().show(distance, distance >= mThreshold ? STATE_RELEASE : STATE_PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// A short pull springs back to zero height; a long one stays open at threshold
				// height while the refresh runs.
				if (getPullDistance(event.getY()) >= mThreshold) {
					startRefreshing();
				} else {
					currentLayout().show(0, STATE_PULL);
				}
				return true;
			}
			break;
		}
		return false;
	}

	private void checkStartDrag(float y) {
		float dy = y - mInitialY;
		// Ignored while a refresh runs, and until the finger has moved past the system touch slop
		// in either direction.
		if (mIsBeingDragged || mRefreshing || Math.abs(dy) <= mTouchSlop) {
			return;
		}
		// A downward drag opens the header only when the mode allows it and the child is at its
		// start. An upward drag opens the footer under the same rules at the child's end.
		// Otherwise no drag starts, and the next move checks again.
		if (dy > 0 && mMode != Mode.PULL_FROM_END && isReadyForPullStart()) {
			mPullingStart = true;
			mIsBeingDragged = true;
		} else if (dy < 0 && mMode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
			mPullingStart = false;
			mIsBeingDragged = true;
		}
	}

	private int getPullDistance(float y) {
		float dy = mPullingStart ? y - mInitialY : mInitialY - y;
		// Half the travel in the pull direction, never negative: moving 150px down from the start
		// gives 75, and moving back above the start gives 0.
		return (int) Math.max(0, dy / 2);
	}

	private LoadingLayout currentLayout() {
		return mPullingStart ? mHeaderLayout : mFooterLayout;
	}

	private void startRefreshing() {
		mRefreshing = true;
		currentLayout().show(mThreshold, STATE_REFRESHING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (mPullingStart) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	/**
	 * 刷新头/尾：一行提示文字，高度随拖动距离变化
	 */
	private static class LoadingLayout extends TextView implements ILoadingLayout {
		private CharSequence mPullLabel = "";
		private CharSequence mRefreshingLabel = "";
		private CharSequence mReleaseLabel = "";
		/**
		 * Null until set; once set, it shows on a second line under the state text.
		 */
		private CharSequence mLastUpdatedLabel;
		private int mState = STATE_PULL;

		LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
		}

		void show(int height, int state) {
			// Needs layout params already set, which the container gave this view when it added
			// it.
			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = height;
			setLayoutParams(params);
			mState = state;
			updateText();
		}

		private void updateText() {
			CharSequence label = mState == STATE_REFRESHING ? mRefreshingLabel
					: mState == STATE_RELEASE ? mReleaseLabel : mPullLabel;
			setText(mLastUpdatedLabel == null ? label : label + "\n" + mLastUpdatedLabel);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mLastUpdatedLabel = label;
			updateText();
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			mPullLabel = pullLabel;
			updateText();
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			mRefreshingLabel = refreshingLabel;
			updateText();
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			mReleaseLabel = releaseLabel;
			updateText();
		}
	}
}
