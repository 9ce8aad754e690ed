/*
 * Shows the claims help page in the WebView from BaseWebViewActivity2, with the title's back
 * button routed to onBackPressed.
 */
package com.mellavo.datebaoapp;

import android.view.View;

public class LipeiHelpActivity2 extends BaseWebViewActivity2 {

	@Override
	public void init() {
		url = "http://m.insureapp.example/app/qingsonglipei";
		context = this;
		pageNum = -1;
	}
	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("理赔帮助");
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}
	@Override
	protected void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
