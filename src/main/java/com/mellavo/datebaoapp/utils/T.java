/*
 * Shows toasts through one shared Toast object that every method reuses, all gated by the public
 * isShow flag.
 */
package com.mellavo.datebaoapp.utils;

import android.content.Context;
import android.widget.Toast;

public class T {
	/**
	 * Throws so the class cannot be instantiated even through reflection; it holds only static
	 * members.
	 */
	private T() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * Setting this to false makes every show method return without displaying anything.
	 */
	public static boolean isShow = true;
	/**
	 * Created on the first call with that call's context; later calls only change its text and
	 * duration, so their context argument is not used.
	 */
	private static Toast t;

	/**
	 * 短时间显示Toast
	 * 
	 * @param context
	 * @param message
	 */
	public static void showShort(Context context, CharSequence message) {
		if (isShow) {
			if (t == null) {
				t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				t.setText(message);
				t.setDuration(Toast.LENGTH_SHORT);
			}
			t.show();
		}
	}

	/**
	 * 短时间显示Toast
	 * 
	 * @param context
	 * @param message
	 */
	public static void showShort(Context context, int message) {
		// The int overloads take a string resource id, which makeText and setText resolve to its
		// text.
		if (isShow) {
			if (t == null) {
				t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				t.setText(message);
				t.setDuration(Toast.LENGTH_SHORT);
			}
			t.show();
		}
	}

	public static void showLong(Context context, CharSequence message) {
		if (isShow) {
			if (t == null) {
				t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				t.setText(message);
				t.setDuration(Toast.LENGTH_SHORT);
			}
			t.show();
		}
	}

	public static void showLong(Context context, int message) {
		if (isShow) {
			if (t == null) {
				t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				t.setText(message);
				t.setDuration(Toast.LENGTH_LONG);
			}
			t.show();
		}
	}

	public static void show(Context context, CharSequence message, int duration) {
		if (isShow) {
			if (t == null) {
				t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				t.setText(message);
				t.setDuration(Toast.LENGTH_LONG);
			}
			t.show();
		}
	}

	public static void show(Context context, int message, int duration) {
		if (isShow) {
			if (t == null) {
				t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			} else {
				t.setText(message);
				t.setDuration(Toast.LENGTH_LONG);
			}
			t.show();
		}
	}
}
