/*
 * Shows the user's coupon page in a WebView after checking that the server still treats the stored
 * session as logged in. onCreate shows a placeholder layout when no uid is stored; otherwise
 * isLogin asks the server about the saved sid. A live session loads the page at once, while a dead
 * one is renewed through login or loginForWeiXin, chosen by a stored login type; each path saves
 * the returned cookies to SharedPreferences, copies them into CookieManager and loads the page.
 * The WebView clients drive the progress bar and loading dialog, add client query parameters to
 * shop pages, and route telephone and login links out of the WebView.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.view.MyDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends Activity {

	private ImageView back;
	/**
	 * Coupon page address; each login path rebuilds it with the latest wapsid before loading it.
	 */
	private String url_coupon;
	private WebView mWebView;
	private TextView title;
	private MyDialog dialog;
	private ProgressBar bar;
	private LinearLayout ll;
	/**
	 * Cookie strings already in "name=value" form, read from the appcookie preferences and passed
	 * as they are to CookieManager.setCookie.
	 */
	private String laravel_session;
	private String php;
	private String SERVERID;
	private SystemBarTintManager tintManager;
	
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		
		back = (ImageView) findViewById(R.id.title_left);
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("优惠券");

		dialog = MyDialog.createDialog(this);
		// Steps back through WebView history first. Only when no history is left does it open
		// MainActivity with R.id.main_mine as "type" and finish this activity.
		back.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.ECLAIR)
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					Intent intent = new Intent(CouponActivity.this,
							MainActivity.class);
					intent.putExtra("type", R.id.main_mine);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.out_to_right,
							R.anim.in_from_left);
				}
			}
		});

		bar = (ProgressBar) findViewById(R.id.bar);
		// WebChromeClient reports progress from 0 to 100, so this maximum matches its values
		// directly.
		bar.setMax(100);
		
		ll = (LinearLayout) findViewById(R.id.wu);
		mWebView = (WebView) findViewById(R.id.coupon_activity_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebChromeClient(new MyChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		// wapsid defaults to empty, which gives a URL whose wapsid value is empty when none is
		// stored.
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		String wapsid = sp.getString("wapsid", "");
		laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE)
				.getString("laravel_session", "");
		// Both cookie strings are read once here; the login paths overwrite them after new cookies
		// arrive.
		php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
		url_coupon = "http://m.shop.example/wxpersonal/coupons?client_type=ios&wapsid=" + wapsid
				+ "&pk_campaign=from_android";
		
		
		// A uid of -1 means no account is stored. The WebView and bar are hidden, layout ll is
		// shown, and no request is sent.
		int uid = getSharedPreferences("mellavo", MODE_PRIVATE).getInt("uid", -1);
		if(uid == -1){
			mWebView.setVisibility(View.GONE);
			bar.setVisibility(View.GONE);
			ll.setVisibility(View.VISIBLE);
		}else{
			isLogin();
		}
	}

	/**
	 * Asks the server whether sid is still logged in. Nothing is sent when sid is empty, and the
	 * empty onFailure leaves the WebView unloaded after a network error.
	 */
	private void isLogin() {
		String sid = getSharedPreferences("mellavo", Context.MODE_PRIVATE)
				.getString("sid", "");
		String server_id = getSharedPreferences("servercookie",
				Context.MODE_PRIVATE).getString("SERVERID", "");
		final String wapsid = getSharedPreferences("mellavo",
				Context.MODE_PRIVATE).getString("wapsid", "");
		String url = "http://m.shop.example/api2/account/islogin?sid=" + sid + "&wapsid=1";
		if (!TextUtils.isEmpty(sid)) {
			HttpUtils utils = new HttpUtils();
			RequestParams params = new RequestParams();
			// Two COOKIE headers go out: the bare SERVERID with its prefix added back, and the
			// saved laravel_session string, which already carries its "laravel_session=" prefix.
			params.addHeader("COOKIE", "SERVERID=" + server_id);
			params.addHeader("COOKIE", getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", ""));
			utils.send(HttpRequest.HttpMethod.GET, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> info) {
							String result = info.result;
							Header[] headers = info.getAllHeaders();

							if (headers != null && headers.length > 0) {
								for (int i = 0; i < headers.length; i++) {
									// Any header value containing SERVERID is read as if it began
									// with "SERVERID=". substring(9) drops those nine characters,
									// so "SERVERID=ab12" is stored as "ab12".
									if (headers[i].getValue().contains(
											"SERVERID")) {
										String serverid = headers[i].getValue().substring(9);
										getSharedPreferences("servercookie",
												Context.MODE_PRIVATE).edit()
												.putString("SERVERID", serverid)
												.commit();
									}
								}
							}

							try {
								JSONObject obj = new JSONObject(result);
								// A code of 0 means the check succeeded. data.is_login then
								// chooses between loading the page (1) and logging in again (0);
								// any other value does nothing.
								if (obj.optInt("code") == 0) {
									int is_login = obj.optJSONObject("data")
											.optInt("is_login");
									if (is_login == 1) {
										url_coupon = "http://m.shop.example/wxpersonal/coupons?client_type=ios&wapsid=" + wapsid
												+ "&pk_campaign=from_android";
										if (!TextUtils.isEmpty(url_coupon)) {
											// createInstance must come before
											// CookieSyncManager.getInstance, which throws
											// otherwise. The three cookies are set for the coupon
											// URL and synced before loadUrl, so the first page
											// request carries them.
											CookieSyncManager.createInstance(getApplicationContext());
											CookieManager cookieManager = CookieManager.getInstance();
											cookieManager.setAcceptCookie(true);
											cookieManager.setCookie(url_coupon, php);
											cookieManager.setCookie(url_coupon, laravel_session);
											cookieManager.setCookie(url_coupon, "SERVERID="+getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", ""));
											CookieSyncManager.getInstance().sync();
											mWebView.loadUrl(url_coupon);
										}
										
									} else if (is_login == 0) {
										// The "times" entry picks how to log in again: 0 uses the
										// saved phone number and password, and 1 uses the saved
										// token login. Any other value, including the default -1,
										// leaves the page unloaded.
										int login_type = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
										
										if(login_type == 0 ){
											SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
											String name = sp.getString("phonenum", "");
											String pwd = sp.getString("pwd", "");
											// A password login is attempted only when both values
											// are saved.
											if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)){
												login(name, pwd);
											}
										}else if(login_type == 1){
											loginForWeiXin();
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Logs in again with the access_token, openid and unionid saved in the weixin preferences. The
	 * sign is the MD5 of access_token, openid, time and unionid joined by "#" and followed by the
	 * salt. The same time value is sent as timestamp.
	 */
	private void loginForWeiXin() {
		SharedPreferences sp = getSharedPreferences("weixin", MODE_PRIVATE);
		String access_token = sp.getString("access_token", "");
		String openid = sp.getString("openid", "");
		String unionid = sp.getString("unionid", "");
		long time = System.currentTimeMillis();
		String mdStr = access_token + "#" + openid + "#" + time + "#" + unionid
				+ "#" + "YOUR_SIGN_SALT";
		String sign = MD5Util.MD5(mdStr);

		String url = "http://m.shop.example/api2/account/wlogin";
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("access_token", access_token);
		params.addBodyParameter("openid", openid);
		params.addBodyParameter("unionid", unionid);
		params.addBodyParameter("timestamp", String.valueOf(time));
		params.addBodyParameter("sign", sign);
		String serverid = getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", "");
		params.addHeader("COOKIE", "SERVERID=" + serverid);
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String result = info.result;
				String laravel_session = null;
				String PHPSESSID = null;
				String SERVERID = null;
				Header[] headers = info.getAllHeaders();
				// Each header value is checked for all three cookie names. After trim, a fixed
				// substring drops the name and its "=": 16 characters for laravel_session, 10 for
				// PHPSESSID and 9 for SERVERID. A later matching header overwrites an earlier one.
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {

						if (headers[i].getValue().contains("laravel_session")) {// laravel_session=
							laravel_session = headers[i].getValue().trim()
									.substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							PHPSESSID = headers[i].getValue().trim()
									.substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							SERVERID = headers[i].getValue().trim()
									.substring(9);
						}
					}
				}
				// SERVERID is saved bare, while laravel_session and PHPSESSID are saved with their
				// "name=" prefix restored, the form that setCookie and the COOKIE header use.
				getSharedPreferences("servercookie", Context.MODE_PRIVATE)
						.edit().putString("SERVERID", SERVERID).commit();
				getSharedPreferences("appcookie", Context.MODE_PRIVATE).edit()
						.putString("laravel_session",
								"laravel_session=" + laravel_session)
						.putString("PHPSESSID", "PHPSESSID=" + PHPSESSID)
						.commit();

				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject data = obj.optJSONObject("data");
						String uid = data.optString("uid");
						String nickname = data.optString("nickname");
						String headimgurl = data.optString("headimgurl");
						String sid = data.optString("sid");
						String wapsid = data.optString("wapsid");

						SharedPreferences sp = getSharedPreferences("mellavo",
								MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						// Integer.valueOf throws NumberFormatException on a non-numeric uid. That
						// happens before commit, so none of these edits is written, and the catch
						// below skips the page load.
						edit.putInt("uid", Integer.valueOf(uid));
						edit.putString("nickname", nickname);
						edit.putString("headimgurl", headimgurl);
						edit.putString("sid", sid);
						edit.putString("wapsid", wapsid);
						edit.commit();
						// The fields are refreshed from the preferences just committed, so the
						// cookies set below are the ones this response returned.
						CouponActivity.this.laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
						 php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
						String serverid = getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", "");
						url_coupon = "http://m.shop.example/wxpersonal/coupons?client_type=ios&wapsid=" + wapsid
								+ "&pk_campaign=from_android";
						// This is the same cookie hand-off as in isLogin, but it uses the wapsid
						// from this response.
						CookieSyncManager.createInstance(getApplicationContext());
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.setAcceptCookie(true);
						cookieManager.setCookie(url_coupon, php);
						cookieManager.setCookie(url_coupon, CouponActivity.this.laravel_session);
						cookieManager.setCookie(url_coupon, "SERVERID="+serverid);
						CookieSyncManager.getInstance().sync();
						mWebView.loadUrl(url_coupon);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Password login over HTTPS. The sign is the MD5 of name, password and time joined by "#" and
	 * followed by the salt, and that same time is sent as timestamp. The response is handled like
	 * loginForWeiXin's, except that the mellavo preferences are wiped and rewritten through
	 * inputData.
	 */
	private void login(String name, String pwd) {
		HttpUtils utils = new HttpUtils();
		String url = "https://m.shop.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", name);
		params.addBodyParameter("password", pwd);
		final long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		String mdStr = name + "#" + pwd + "#" + time + "#" + "YOUR_SIGN_SALT";
		String sign = MD5Util.MD5(mdStr);
		params.addBodyParameter("sign", sign);
		String serverid = getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", "");
		params.addHeader("COOKIE", "SERVERID=" + serverid);
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				final String result = info.result;
				String laravel_session = null;
				String PHPSESSID = null;
				String SERVERID = null;
				Header[] headers = info.getAllHeaders();
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {// laravel_session=
							laravel_session = headers[i].getValue().trim().substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							PHPSESSID = headers[i].getValue().trim().substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							SERVERID = headers[i].getValue().trim().substring(9);
						}
					}
				}
				getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit().putString("SERVERID", SERVERID).commit();

				getSharedPreferences("appcookie", Context.MODE_PRIVATE).edit()
						.putString("laravel_session", "laravel_session=" + laravel_session)
						.putString("PHPSESSID", "PHPSESSID=" + PHPSESSID).commit();

				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject data = obj.optJSONObject("data");
						String sid = data.optString("sid");
						int uid = data.optInt("uid");
						String headimgurl = data.optString("headimgurl");
						String nickname = data.optString("nickname");
						SharedPreferences sp = getSharedPreferences("mellavo",
								MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						// Clearing first means keys from an earlier account that inputData does
						// not write back are gone after this login.
						edit.clear();
						edit.commit();
						// name and pwd are stored here so that isLogin can repeat this login later
						// when the session has expired.
						inputData(sid, uid, nickname, headimgurl, name, pwd,
								data.optString("wapsid"));
						url_coupon = "http://m.shop.example/wxpersonal/coupons?client_type=ios&wapsid=" + data.optString("wapsid")
								+ "&pk_campaign=from_android";
						if (!TextUtils.isEmpty(url_coupon)) {
							CouponActivity.this.laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
							 php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
							String serverid = getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", "");
							CookieSyncManager.createInstance(getApplicationContext());
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.setAcceptCookie(true);
							cookieManager.setCookie(url_coupon, php);
							cookieManager.setCookie(url_coupon, CouponActivity.this.laravel_session);
							cookieManager.setCookie(url_coupon, "SERVERID="+serverid);
							CookieSyncManager.getInstance().sync();
							mWebView.loadUrl(url_coupon);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});
	}

	/**
	 * Writes every account field in one commit; phonenum and pwd are the values isLogin later
	 * reads for a password login.
	 */
	private void inputData(String sid, int uid, String nickname,
			String headimgurl, String phonenum, String pwd, String wapsid) {
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("sid", sid);
		edit.putInt("uid", uid);
		edit.putString("nickname", nickname);
		edit.putString("headimgurl", headimgurl);
		edit.putString("phonenum", phonenum);
		edit.putString("pwd", pwd);
		edit.putString("wapsid", wapsid);
		edit.commit();
	}

	private class MyChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			bar.setProgress(newProgress);
			// At 100 the bar is hidden, and this class never makes it visible again, so later page
			// loads in the same activity show no bar.
			if (newProgress == 100) {
				bar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only tel: links are consumed by returning true; every other URL, the login one
			// included, is left to the WebView because flag stays false.
			boolean flag = false;
			if (url.startsWith("tel:")) {
				// Dialing waits for the user to confirm; ACTION_CALL then places the call with the
				// tel: URI as given.
				new AlertDialog.Builder(CouponActivity.this)
						.setTitle("提示")
						.setMessage("点击确认拨打客服电话")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										Intent intent = new Intent(
												Intent.ACTION_CALL, Uri
														.parse(url));
										startActivity(intent);
									}
								}).setNegativeButton("取消", null).create()
						.show();
				flag = true;
			} else if (url.contains("/account/login")) {

				// A page that leads to the login path means the server session has ended. This
				// opens LoginActivity with type 8, finishes, and wipes all three preference files
				// and every WebView cookie, so the next start of this activity reads the default
				// uid -1.
				Intent intent = new Intent(CouponActivity.this,
						LoginActivity.class);
				intent.putExtra("type", 8);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				getSharedPreferences("servercookie", MODE_PRIVATE).edit()
						.clear().commit();
				getSharedPreferences("appcookie", MODE_PRIVATE).edit().clear()
						.commit();
				getSharedPreferences("mellavo", MODE_PRIVATE).edit().clear()
						.commit();
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}

			return flag;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shows the loading dialog that onPageFinished dismisses, then adds client parameters
			// to shop URLs and reloads them. The marker "client_type=ios&pk_campaign=from_android"
			// stops a reload loop, because a reloaded URL contains it and fails these checks on
			// its own onPageStarted. Payment URLs are excluded.
			dialog.show();
			if (!TextUtils.isEmpty(url)) {
				if (url.contains("m.shopplus.example")
						&& !url.contains("alipay.com")
						&& !url.contains("pay/return")
						&& !url.contains("client_type=ios&pk_campaign=from_android")) {
					// Parameters are appended with "&" when the URL already has a query, and
					// otherwise start one with "?".
					if (url.contains("?")) {
						url = url
								+ "&client_type=ios&pk_campaign=from_android&client_version=2.3";
					} else {
						url = url
								+ "?client_type=ios&pk_campaign=from_android&client_version=2.3";
					}
					mWebView.loadUrl(url);
				}
				// A URL changed by the first block already contains the marker, so this block and
				// the next one skip it.
				if (url.contains("http://203.0.113.71:8008")
						&& !url.contains("notice")
						&& !url.contains("alipay.com")
						&& !url.contains("pay/return")
						&& !url.contains("client_type=ios&pk_campaign=from_android")) {
					if (url.contains("?")) {
						url = url
								+ "&client_type=ios&pk_campaign=from_android&client_version=2.3";
					} else if (url.contains("/pay/unionpayreturn")) {
					} else {
						url = url
								+ "?client_type=ios&pk_campaign=from_android&client_version=2.3";
					}
					if (url.contains("?")) view.loadUrl(url);
				}
				// The coupon URL contains client_type=ios and pk_campaign=from_android with wapsid
				// between them, so it lacks the exact marker. It is therefore reloaded once here
				// with the version 2.5 parameters appended.
				if (url.contains("m.shop.example") && !url.contains("alipay.com")
						&& !url.contains("pay/return")
						&& !url.contains("client_type=ios&pk_campaign=from_android")
						&& !url.contains("pay.shop.example")
						&& !url.contains("http://m.shop.example/pay/unionpayreturn")) {
					if (url.contains("?")) {
						url = url
								+ "&client_type=ios&pk_campaign=from_android&client_version=2.5";
					} else {
						url = url
								+ "?client_type=ios&pk_campaign=from_android&client_version=2.5";
					}
					mWebView.loadUrl(url);
				}

			}

			// super receives url after any parameters were appended to it.
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dialog.dismiss();
		}
	}


	/**
	 * The hardware back key does the same as the title-bar arrow: WebView history first, then
	 * MainActivity with the mine tab id and the reverse slide animation.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			Intent intent = new Intent(CouponActivity.this, MainActivity.class);
			intent.putExtra("type", R.id.main_mine);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
	}
}
