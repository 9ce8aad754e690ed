package com.mellavo.datebaoapp;

/**
 * A referral product's page (TuiJianYouJiang's rows): the "url" extra.
 */
public class DetailActivity extends WebViewActivity {

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("产品详情");
	}
}
