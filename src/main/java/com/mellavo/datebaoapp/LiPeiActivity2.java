/*
 * Shows the claims center in the WebView that BaseWebViewActivity2 provides, supplying the fields
 * and hooks that class calls. init fills url and reads the stored session cookies, wapsid and
 * SERVERID from SharedPreferences. The loadUrl override uses wapsid to choose between a signed-out
 * and a signed-in load. The title's right button opens LipeiHelpActivity2.
 */
package com.mellavo.datebaoapp;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;

import java.util.ArrayList;
import java.util.List;

public class LiPeiActivity2 extends BaseWebViewActivity2 {

	public static WebBackForwardList lists;
	private String laravel_session;
	private String php;
	private String wapsid;
	private String serverid;
	private String sid;
	private String url_first;
	private int type;
	private ArrayList<String> list = new ArrayList<String>();
	private List<String> urls = new ArrayList<String>();
	@Override
	public void init() {
		context = this;
		url = "http://m.insureapp.example/claims/index";
		laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE)
				.getString("laravel_session", "");
		php = getSharedPreferences("appcookie", MODE_PRIVATE).getString(
				"PHPSESSID", "");
		wapsid = getSharedPreferences("mellavo", MODE_PRIVATE).getString(
				"wapsid", "");
		getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		url_first = "http://m.insureapp.example/claims/index";
		serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString(
				"SERVERID", "");
	}

	@Override
	public void initTitle() {
		super.initTitle();
		title.setText("理赔中心");
		right.setText("理赔帮助");
		right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LiPeiActivity2.this,LipeiHelpActivity2.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void buildWeb() {
		super.buildWeb();
	}
	
	@Override
	protected void loadUrl(String url) {
		// An empty wapsid counts as signed out: every WebView cookie is removed before the given
		// url loads, and the help button is hidden. Otherwise url_first is loaded; here it holds
		// the same address as url.
		if(TextUtils.isEmpty(wapsid)){
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager cookieManager = CookieManager
					.getInstance();
			cookieManager.removeAllCookie();						
			mWebView.loadUrl(url);	
			right.setVisibility(View.GONE);
		}else{
			mWebView.loadUrl(url_first);	
		}
	}
}
