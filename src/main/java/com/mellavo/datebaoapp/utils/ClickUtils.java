package com.mellavo.datebaoapp.utils;

public class ClickUtils {
	private static long lastClickTime;

	/** True for a second click within half a second of the last one. */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
