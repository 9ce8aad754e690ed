/*
 * Shows the 健康服务 web page. Its URL carries the wapsid LoginActivity saved, or an empty value if
 * none was saved, and stored cookies are synced into the view before the load.
 */
package com.mellavo.datebaoapp;

import com.mellavo.datebaoapp.utils.CookieUtils;
import com.mellavo.datebaoapp.utils.SPUtils;

/**
 * 健康服务
 */
public class HealthServiceActivity extends BaseWebViewActivity2 {

	@Override
	public void init() {
		context = this;
		url = "http://m.app.example/health/service?wapsid=" + SPUtils.getSP(this).getString("wapsid", "");
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("健康服务");
	}

	@Override
	protected void loadUrl(String url) {
		CookieUtils.syncCookie(this, url, mWebView);
		mWebView.loadUrl(url);
	}
}
