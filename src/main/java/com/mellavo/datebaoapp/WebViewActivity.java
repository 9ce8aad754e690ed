package com.mellavo.datebaoapp;

/**
 * A plain web screen: shows the page of the "url" extra under the "title" extra.
 */
public class WebViewActivity extends BaseWebViewActivity2 {

	@Override
	public void init() {
		url = getIntent().getStringExtra("url");
		context = this;
		pageNum = -1;
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText(getIntent().getStringExtra("title"));
	}

	@Override
	protected void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
