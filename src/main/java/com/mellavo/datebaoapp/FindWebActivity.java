package com.mellavo.datebaoapp;

/**
 * 发现页栏目的网页：显示"url"的页面，标题为"title"
 */
public class FindWebActivity extends BaseWebViewActivity2 {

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
