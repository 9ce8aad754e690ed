package com.mellavo.datebaoapp;

/**
 * The group-buy web screen: shows the page of the "url" extra.
 */
public class PindanWebViewActivity extends WebViewActivity {

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("拼单");
	}
}
