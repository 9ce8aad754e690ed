/*
 * Base for web screens: onCreate only calls init(), where a subclass sets its layout, context and
 * mWebView and then calls createView() to configure the view and wire the back arrow. Back then
 * steps through the page history before the screen closes.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页界面的基类：子类在init()里设置布局、context和mWebView，再调用createView()
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class BaseWebActivity extends BaseActivity {
	protected Context context;
	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	protected abstract void init();

	/**
	 * Needs mWebView already assigned and a layout holding R.id.title_left, so it must run after
	 * setContentView in init(). The plain WebViewClient keeps link clicks inside this view.
	 */
	protected void createView() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient());
		findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * After following two links from the first page, back shows the second page, then the first,
	 * and the third press finishes.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}
}
