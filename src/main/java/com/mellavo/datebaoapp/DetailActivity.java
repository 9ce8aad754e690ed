package com.mellavo.datebaoapp;

/**
 * A referral product's page (TuiJianYouJiang's rows): the "url" extra.
 */
public class DetailActivity extends BaseWebViewActivity2 {

	@Override
	public void init() {
		url = getIntent().getStringExtra("url");
		context = this;
		pageNum = -1;
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("产品详情");
	}

	@Override
	protected void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
