package com.mellavo.datebaoapp.utils;

import android.os.Handler;
import android.os.Message;

import com.mellavo.datebaoapp.fragment.Home;

import java.lang.ref.WeakReference;

/**
 * Turns the home banners: 1 next page, 2 hold (the user drags), 3 start turning, 4 the page the
 * user chose (arg1).
 */
public class ImageHandler extends Handler {
	private static final long DELAY = 5000;
	private WeakReference<Home> weakReference;
	private int currentItem;

	public ImageHandler(WeakReference<Home> weakReference) {
		this.weakReference = weakReference;
	}

	@Override
	public void handleMessage(Message msg) {
		Home home = weakReference.get();
		if (home == null || home.mViewPager == null) {
			return;
		}
		removeMessages(1);
		switch (msg.what) {
		case 1:
			currentItem++;
			home.mViewPager.setCurrentItem(currentItem);
			sendEmptyMessageDelayed(1, DELAY);
			break;
		case 3:
			sendEmptyMessageDelayed(1, DELAY);
			break;
		case 4:
			currentItem = msg.arg1;
			break;
		}
	}
}
