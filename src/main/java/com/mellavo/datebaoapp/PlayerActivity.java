package com.mellavo.datebaoapp;

/**
 * 合作伙伴: a web page, opened from the settings.
 */
public class PlayerActivity extends BaseWebViewActivity2 {

	@Override
	public void init() {
		url = "http://m.service.example/home/player";
		context = this;
		pageNum = -1;
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("合作伙伴");
	}

	@Override
	protected void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
