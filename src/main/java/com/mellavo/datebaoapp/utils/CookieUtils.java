package com.mellavo.datebaoapp.utils;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

public class CookieUtils {
	/** Hands the stored session cookies to the web view for the url, as the web screens do. */
	public static void syncCookie(Context context, String url, WebView webView) {
		CookieSyncManager.createInstance(context.getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, SPUtils.getCookieSP(context).getString("PHPSESSID", ""));
		cookieManager.setCookie(url, SPUtils.getCookieSP(context).getString("laravel_session", ""));
		cookieManager.setCookie(url, "SERVERID=" + SPUtils.getServeridSP(context).getString("SERVERID", ""));
		CookieSyncManager.getInstance().sync();
	}
}
