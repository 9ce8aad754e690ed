/*
 * Shows the 我的拼单 web page. Its URL carries the wapsid LoginActivity saved, or an empty value if
 * none was saved, and stored cookies are synced into the view before the load.
 */
package com.mellavo.datebaoapp;

import com.mellavo.datebaoapp.utils.CookieUtils;
import com.mellavo.datebaoapp.utils.SPUtils;

/**
 * 我的拼单
 */
public class PindanActivity extends BaseWebViewActivity2 {

	@Override
	public void init() {
		context = this;
		url = "http://m.app.example/spell/mylist?wapsid=" + SPUtils.getSP(this).getString("wapsid", "");
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("我的拼单");
	}

	@Override
	protected void loadUrl(String url) {
		CookieUtils.syncCookie(this, url, mWebView);
		mWebView.loadUrl(url);
	}
}
