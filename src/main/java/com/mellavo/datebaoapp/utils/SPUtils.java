/*
 * Opens four private SharedPreferences files, each under its own name.
 */
package com.mellavo.datebaoapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preference files. */
public class SPUtils {
	/**
	 * The general settings file of the app.
	 */
	public static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences("mellavo", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getServeridSP(Context context) {
		return context.getSharedPreferences("servercookie", Context.MODE_PRIVATE);
	}

	/**
	 * CookieUtils.syncCookie reads the PHPSESSID and laravel_session values from this file, and
	 * the SERVERID value from the servercookie file.
	 */
	public static SharedPreferences getCookieSP(Context context) {
		return context.getSharedPreferences("appcookie", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getLoginTypeSP(Context context) {
		return context.getSharedPreferences("logintype", Context.MODE_PRIVATE);
	}

	/** Which articles this user liked: article id -> true. */
	public static SharedPreferences getZanSP(Context context) {
		return context.getSharedPreferences("zan", Context.MODE_PRIVATE);
	}
}
