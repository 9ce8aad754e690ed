package com.mellavo.datebaoapp;

/**
 * The group-buy web screen: shows the page of the "url" extra.
 */
public class PindanWebViewActivity extends BaseWebViewActivity2 {

	@Override
	public void init() {
		url = getIntent().getStringExtra("url");
		context = this;
		pageNum = -1;
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("拼单");
	}

	@Override
	protected void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
