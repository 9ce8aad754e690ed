/*
 * Reads the app's label and version from the PackageManager, and compares dotted version names.
 */
package com.mellavo.datebaoapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The own package is always installed, so the fallback "" (and 0 below) only covers
			// the checked exception.
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** True when the server's version is newer than the installed one (dotted numbers). */
	public static boolean matchVersionName(String local, String server) {
		// Compares part by part, with missing parts counting as 0: "1.2" against "1.10" compares 2
		// with 10 and gives true, while "1.0" against "1" are equal and give false.
		String[] a = local.split("\\."), b = server.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A part that is not a number throws NumberFormatException.
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) {
				return y > x;
			}
		}
		return false;
	}
}
