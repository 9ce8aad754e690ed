/*
 * Creates and shows a Toast in one call; each call makes a new toast.
 */
package com.mellavo.datebaoapp.utils;

import android.content.Context;
import android.widget.Toast;

public class DtbToast {
	public static void makeText(Context context, CharSequence text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
