package com.mellavo.datebaoapp;

/**
 * 服务条款: the page of the "url" extra; its "type" goes on to LoginActivity if the page asks for a log-in.
 */
public class ApplicationWebViewActivity extends BaseWebViewActivity2 {

	@Override
	public void init() {
		url = getIntent().getStringExtra("url");
		context = this;
		pageNum = getIntent().getIntExtra("type", -1);
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("服务条款");
	}

	@Override
	protected void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
