/*
 * Shows the reward-rules page at a fixed URL, with pageNum -1 as WebViewActivity also uses.
 */
package com.mellavo.datebaoapp;

/**
 * The referral reward rules page (TuiJianYouJiang's rules link).
 */
public class TuiJianGuiZe extends BaseWebViewActivity2 {

	@Override
	public void init() {
		url = "http://m.app.example/recommend/rule";
		context = this;
		pageNum = -1;
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("奖励规则");
	}

	/**
	 * Loaded without syncing cookies first.
	 */
	@Override
	protected void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
