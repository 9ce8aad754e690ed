/*
 * Shows the points page in a WebView, after first checking the stored session with the server and
 * signing in again if it has lapsed. onCreate reads the stored cookie strings and calls isLogin. A
 * signed-in reply loads the page at once. A signed-out reply calls login or loginForWeiXin, chosen
 * by a stored "logintype" value, and each of those saves fresh cookies and user data, copies the
 * cookies into the WebView cookie store, then loads the page. The SharedPreferences files
 * "mellavo", "appcookie" and "servercookie" carry state between these steps. MyWebViewClient tags
 * some page URLs and, when the site navigates to its login page, wipes that state and opens
 * LoginActivity.
 */
package com.mellavo.datebaoapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.MD5Util;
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

public class JifenActivity extends BaseActivity {
	private TextView title;
	private ImageView back;
	private WebView mWebView;
	private MyDialog dialog;
	/**
	 * Address the WebView loads; it is rebuilt with the full query string by isLogin, login or
	 * loginForWeiXin before any load happens.
	 */
	private String url_jifen;
	/**
	 * Holds the whole "laravel_session=<value>" pair as saved in "appcookie", so it can be handed
	 * to CookieManager.setCookie as it is.
	 */
	private String laravel_session;
	/**
	 * Same "PHPSESSID=<value>" pair form as laravel_session, read from "appcookie".
	 */
	private String php;
	private String SERVERID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jifen);

		title = (TextView) findViewById(R.id.title_txt);
		title.setText("积分");
		back = (ImageView) findViewById(R.id.title_left);
		// Mirrors onBackPressed: steps back through web history first, and only leaves for
		// MainActivity when there is no history left.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					Intent intent = new Intent(JifenActivity.this,
							MainActivity.class);
					intent.putExtra("type", R.id.main_mine);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.out_to_right,
							R.anim.in_from_left);
				}
			}
		});

		// Shown on every page start and dismissed on every page finish by MyWebViewClient.
		dialog = MyDialog.createDialog(this);
		mWebView = (WebView) findViewById(R.id.jifen_activity_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Wide viewport together with overview mode makes the page fit the screen width.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebChromeClient(new MyChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		String wapsid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
		laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
		php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
		// Not loaded here; the WebView loads nothing until a callback started by isLogin rebuilds
		// this value.
		url_jifen = "http://m.insureapp.example/integral/index?wapsid="+wapsid;
		getSharedPreferences("mellavo", MODE_PRIVATE).getInt("uid", -1);
		// Starts an asynchronous chain, so onCreate returns before any page is loaded.
		isLogin();
	}
	/**
	 * With an empty sid no request is sent and nothing is loaded. The reply's SERVERID is saved
	 * first. Code 0 with is_login 1 then loads the page, is_login 0 replays a sign-in, and any
	 * other code, a failed request or bad JSON loads nothing.
	 */
	private void isLogin() {
		String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString(
				"sid", "");
		getSharedPreferences("servercookie", MODE_PRIVATE)
				.getString("SERVERID", "");
		final String wapsid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
		String url = "http://m.insureapp.example/api2/account/islogin?sid=" + sid
				+ "&wapsid=1";
		if (!TextUtils.isEmpty(sid)) {
			HttpUtils http = new HttpUtils();
			RequestParams params = new RequestParams();
			// Both values go out as COOKIE headers; the laravel_session entry is already stored
			// with its "laravel_session=" prefix, so it needs none added here.
			params.addHeader("COOKIE",
					"SERVERID="
							+ getSharedPreferences("servercookie", MODE_PRIVATE)
									.getString("SERVERID", ""));
			params.addHeader(
					"COOKIE",
					getSharedPreferences("appcookie", MODE_PRIVATE).getString(
							"laravel_session", ""));
			http.send(HttpRequest.HttpMethod.GET, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException arg0, String arg1) {

						}

						@Override
						public void onSuccess(ResponseInfo<String> arg0) {
							String result = arg0.result;
							Header[] headers = arg0.getAllHeaders();
							if (headers != null && headers.length > 0) {
								for (int i = 0; i < headers.length; i++) {
									if (headers[i].getValue().contains(
											"SERVERID")) {
										// Keeps everything after the first nine characters, the
										// length of "SERVERID="; for example a value
										// "SERVERID=ab12; Path=/" is saved as "ab12; Path=/". This
										// relies on the header value starting with that name.
										String serverid = headers[i].getValue()
												.substring(9);
										getSharedPreferences("servercookie",
												MODE_PRIVATE).edit()
												.putString("SERVERID", serverid)
												.commit();
									}
								}
							}
							try {
								JSONObject jo = new JSONObject(result);
								int code = jo.optInt("code");
								if (code == 0) {
									JSONObject data = jo.optJSONObject("data");
									int is_login = data.optInt("is_login");
									if (is_login == 1) {
										// Uses the wapsid read before the request was sent, since
										// this reply is not read for one.
										url_jifen = "http://m.insureapp.example/integral/index?client_type=ios&wapsid="+wapsid+"&pk_campaign=from_android";
										if(!TextUtils.isEmpty(url_jifen)){
											// Cookies must be in the WebView store for this URL
											// before loadUrl runs, or the page opens without the
											// session; sync asks the store to persist them.
											CookieSyncManager
											.createInstance(getApplicationContext());
											CookieManager cookieManager = CookieManager
													.getInstance();
											cookieManager.setAcceptCookie(true);
											cookieManager.setCookie(url_jifen, php);
											cookieManager.setCookie(url_jifen,
													laravel_session);
											SharedPreferences sp = getSharedPreferences(
													"servercookie", MODE_PRIVATE);
											String serverid = sp.getString("SERVERID", "");
											cookieManager.setCookie(url_jifen,
													"SERVERID=" + serverid);
											CookieSyncManager.getInstance().sync();

											mWebView.loadUrl(url_jifen);
										}
									} else if (is_login == 0) {
										// A value of 0 replays the phone-and-password sign-in and
										// 1 calls loginForWeiXin; any other value, including the
										// default -1, does nothing, so no page is loaded.
										int type = getSharedPreferences("logintype",
												MODE_PRIVATE).getInt("times", -1);
										if (type == 0) {
											SharedPreferences sp = getSharedPreferences(
													"mellavo", MODE_PRIVATE);
											String phonenum = sp.getString(
													"phonenum", "");
											String pwd = sp.getString("pwd", "");
											// Without both a saved phone number and password,
											// nothing happens.
											if (!TextUtils.isEmpty(phonenum)
													&& !TextUtils.isEmpty(pwd)) {
												login(phonenum, pwd);
											}
										} else if (type == 1) {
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
	// 微信认证登录并存入认证头
	private void loginForWeiXin() {
		// Uses the access_token, openid and unionid saved under "weixin".
		SharedPreferences sp = getSharedPreferences("weixin", MODE_PRIVATE);
		String access_token = sp.getString("access_token", "");
		String openid = sp.getString("openid", "");
		String unionid = sp.getString("unionid", "");
		long time = System.currentTimeMillis();
		// Fields are joined with "#" and end with a fixed suffix. For example, time 1000 gives
		// "tok#oid#1000#uid#" plus the suffix. The same millisecond timestamp is sent as a body
		// parameter so the sign can be checked against it.
		String a = access_token + "#" + openid + "#" + String.valueOf(time)
				+ "#" + unionid + "#" + "YOUR_SIGN_SALT";
		String sign = MD5Util.MD5(a);
		String url = "http://m.insureapp.example/api2/account/wlogin";
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("access_token", access_token);
		params.addBodyParameter("openid", openid);
		params.addBodyParameter("unionid", unionid);
		params.addBodyParameter("timestamp", String.valueOf(time));
		params.addBodyParameter("sign", sign);
		// Only the SERVERID cookie is sent, because this call is what produces new session
		// cookies.
		params.addHeader("COOKIE", "SERVERID="
				+ getSharedPreferences("servercookie", MODE_PRIVATE).getString(
						"SERVERID", ""));
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				String result = arg0.result;
				String laravel_session = null;
				String PHPSESSID = null;
				String SERVERID = null;
				Header[] headers = arg0.getAllHeaders();
				// Each header value is tested for all three names and, after trim, cut past
				// "name=": "laravel_session=xyz" drops 16 characters to give "xyz", and PHPSESSID
				// drops 10. When several headers match, the last one wins.
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {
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

				// Saved before the body's code is checked, so a reply with a non-zero code still
				// overwrites these preferences.
				getSharedPreferences("servercookie", MODE_PRIVATE).edit()
						.putString("SERVERID", SERVERID).commit();

				// Adds the name prefixes back so the stored strings are full cookie pairs, usable
				// both as COOKIE headers and in setCookie.
				getSharedPreferences("appcookie", MODE_PRIVATE)
						.edit()
						.putString("laravel_session",
								"laravel_session=" + laravel_session)
						.putString("PHPSESSID", "PHPSESSID=" + PHPSESSID)
						.commit();
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					int code = jo.optInt("code");
					if (code == 0) {
						JSONObject data = jo.optJSONObject("data");
						String uid = data.optString("uid");
						String nickname = data.optString("nickname");
						String headimgurl = data.optString("headimgurl");
						String sid = data.optString("sid");
						String wapsid = data.optString("wapsid");
						SharedPreferences sp = getSharedPreferences("mellavo",
								MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Integer.valueOf throws on an empty or non-numeric uid; the catch below
						// then ends the callback before the page loads.
						editor.putInt("uid", Integer.valueOf(uid));
						editor.putString("nickname", nickname);
						editor.putString("headimgurl", headimgurl);
						editor.putString("sid", sid);
						editor.putString("wapsid", wapsid);
						editor.commit();
						// Re-reads the values just committed so the new cookies reach the WebView;
						// the qualified field name is needed because the local laravel_session
						// shadows the field.
						JifenActivity.this.laravel_session = getSharedPreferences("appcookie",
								MODE_PRIVATE).getString("laravel_session", "");
						php = getSharedPreferences("appcookie", MODE_PRIVATE)
								.getString("PHPSESSID", "");
						SERVERID = getSharedPreferences("servercookie",
								MODE_PRIVATE).getString("SERVERID", "");
						// Built from the wapsid in this reply, not the one read earlier.
						url_jifen = "http://m.insureapp.example/integral/index?client_type=ios&wapsid="
								+ data.optString("wapsid")
								+ "&pk_campaign=from_android";

						CookieSyncManager
								.createInstance(getApplicationContext());
						CookieManager cookieManager = CookieManager
								.getInstance();
						cookieManager.setAcceptCookie(true);
						cookieManager.setCookie(url_jifen, php);
						cookieManager.setCookie(url_jifen, JifenActivity.this.laravel_session);
						cookieManager.setCookie(url_jifen, "SERVERID="
								+ SERVERID);
						CookieSyncManager.getInstance().sync();
						mWebView.loadUrl(url_jifen);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 登录并存入认证头
	private void login(String phonenum, String PWD) {
		// Signs in with the phone number and password over HTTPS. The sign is taken over
		// name#password#timestamp followed by a fixed suffix, and the timestamp is sent alongside
		// it.
		HttpUtils http = new HttpUtils();
		String url = "https://m.insureapp.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", phonenum);
		params.addBodyParameter("password", PWD);
		long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		String a = phonenum + "#" + PWD + "#" + String.valueOf(time)
				+ "#YOUR_SIGN_SALT";
		String sign = MD5Util.MD5(a);
		params.addBodyParameter("sign", sign);
		params.addHeader("COOKIE", "SERVERID="
				+ getSharedPreferences("servercookie", MODE_PRIVATE).getString(
						"SERVERID", ""));
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {

				String result = arg0.result;
				String laravel_session = null;
				String PHPSESSID = null;
				Header[] headers = arg0.getAllHeaders();
				String SERVERID = null;
				// Same header parsing as in loginForWeiXin: the text after "name=" is kept, and
				// the last matching header wins.
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {
							laravel_session = headers[i].getValue().trim()
									.substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							PHPSESSID = headers[i].getValue().trim()
									.substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							SERVERID = headers[i].getValue().trim().substring(9);
						}
					}
				}

				// Written before the code is checked, so a rejected sign-in still replaces the
				// stored cookies.
				getSharedPreferences("servercookie", MODE_PRIVATE).edit()
						.putString("SERVERID", SERVERID).commit();

				getSharedPreferences("appcookie", MODE_PRIVATE).edit()
						.putString("laravel_session", "laravel_session=" + laravel_session)
						.putString("PHPSESSID", "PHPSESSID=" + PHPSESSID)
						.commit();

				try {
					JSONObject jo = new JSONObject(result);
					int code = jo.optInt("code");
					if (code == 0) {
						JSONObject data = jo.optJSONObject("data");
						String sid = data.optString("sid");
						int uid = data.optInt("uid");
						String headimgurl = data.optString("headimgurl");
						String nickname = data.optString("nickname");
						SharedPreferences sp = getSharedPreferences("mellavo",
								MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Clearing removes every "mellavo" key. inputData then writes back only
						// sid, uid, nickname, headimgurl, phonenum, pwd and wapsid, so any other
						// key stored there is lost.
						editor.clear();
						editor.commit();
						inputData(sid, uid, nickname, headimgurl, phonenum,
								PWD, data.optString("wapsid"));
						url_jifen = "http://m.insureapp.example/integral/index?client_type=ios&wapsid="
								+ data.optString("wapsid")
								+ "&pk_campaign=from_android";
						if(!TextUtils.isEmpty(url_jifen)){
							// Reloaded from preferences so the WebView receives the cookies this
							// reply just set.
							JifenActivity.this.laravel_session = getSharedPreferences("appcookie",
									MODE_PRIVATE).getString("laravel_session", "");
							php = getSharedPreferences("appcookie", MODE_PRIVATE)
									.getString("PHPSESSID", "");
							SERVERID = getSharedPreferences("servercookie",
									MODE_PRIVATE).getString("SERVERID", "");
							CookieSyncManager
									.createInstance(getApplicationContext());
							CookieManager cookieManager = CookieManager
									.getInstance();
							cookieManager.setAcceptCookie(true);
							cookieManager.setCookie(url_jifen, php);
							cookieManager.setCookie(url_jifen, JifenActivity.this.laravel_session);
							cookieManager
									.setCookie(url_jifen, "SERVERID=" + SERVERID);
							CookieSyncManager.getInstance().sync();
							mWebView.loadUrl(url_jifen);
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

	// 设置用户信息
	private void inputData(String sid, int uid, String nickname,
			String headimgurl, String phonenum, String PWD,String wapsid) {
		// Saves profile and credentials in one commit; keeping phonenum and pwd is what lets
		// isLogin replay this sign-in later.
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("sid", sid);
		editor.putInt("uid", uid);
		editor.putString("nickname", nickname);
		editor.putString("headimgurl", headimgurl);
		editor.putString("phonenum", phonenum);
		editor.putString("pwd", PWD);
		editor.putString("wapsid", wapsid);
		editor.commit();
	}

	private class MyChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Returning true keeps the WebView from loading the URL itself; only the tel: branch
			// sets it.
			boolean flag = false;
			if (url.startsWith("tel:")) {
				// A tel: link becomes a confirmation dialog, and ACTION_CALL is started only after
				// the user confirms.
				new AlertDialog.Builder(JifenActivity.this).setTitle("提示")
						.setMessage("点击确认拨打客服电话")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int witch) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_CALL);
								intent.setData(Uri.parse(url));
								startActivity(intent);

							}
						}).setNegativeButton("取消", null).create().show();
				flag = true;
			} else if (url.contains("/account/login")) {
				// Navigation to the site's login page counts as a lost session. LoginActivity
				// opens with type 13, and all three preference files plus every WebView cookie are
				// cleared. flag stays false, so the WebView still proceeds with this URL.
				Intent intent = new Intent(JifenActivity.this,
						LoginActivity.class);
				intent.putExtra("type", 13);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				getSharedPreferences("servercookie", MODE_PRIVATE).edit()
						.clear().commit();
				getSharedPreferences("appcookie", MODE_PRIVATE).edit()
						.clear().commit();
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
			// Paired with dismiss in onPageFinished.
			dialog.show();
			// Each host check appends client tags and reloads, skipping payment return URLs and
			// URLs already tagged. The already-tagged test stops endless reloads, because the
			// reloaded URL contains the marker and passes straight through. For example,
			// ".../claims/index" becomes
			// ".../claims/index?client_type=android&pk_campaign=from_android&client_version=2.5".
			if (!TextUtils.isEmpty(url)) {
				if (url.contains("m.partnerapp.example")) {
					if (!url.contains("alipay.com") && !url.contains("pay/return") && !url.contains("client_type=ios&pk_campaign=from_android")) {
						if (url.contains("?")) {
							url = url + "&client_type=ios&pk_campaign=from_android&client_version=2.3";
						} else {
							url = url + "?client_type=ios&pk_campaign=from_android&client_version=2.3";
						}
						mWebView.loadUrl(url);
					}
				}
				// This branch reloads only if the result contains "?", so a unionpayreturn URL
				// with no query is neither tagged nor reloaded.
				if (url.contains("http://203.0.113.10:8008")) {
					if (!url.contains("notice") && !url.contains("alipay.com") && !url.contains("pay/return") && !url.contains("client_type=ios&pk_campaign=from_android")) {
						if (url.contains("?")) {
							url = url + "&client_type=ios&pk_campaign=from_android&client_version=2.3";
						} else if (!url.contains("/pay/unionpayreturn")){
							url = url + "?client_type=ios&pk_campaign=from_android&client_version=2.3";
						}
						if (url.contains("?")) view.loadUrl(url);
					}
				}
				// The ios-tagged url_jifen does not contain the android marker, so it also gets
				// "&client_type=android..." appended and is reloaded once.
				if (url.contains("m.insureapp.example")) {
					if (!url.contains("alipay.com") && !url.contains("pay/return") && !url.contains("client_type=android&pk_campaign=from_android") && !url.contains("pay.insureapp.example") && !url.contains("http://m.insureapp.example/pay/unionpayreturn")) {
						if (url.contains("?")) {
							url = url
									+ "&client_type=android&pk_campaign=from_android&client_version=2.5";
						} else {
							url = url
									+ "?client_type=android&pk_campaign=from_android&client_version=2.5";
						}
						mWebView.loadUrl(url);
					}
				}
			}
			// super receives the rewritten url.
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dialog.dismiss();
		}
	}
	@Override
	public void onBackPressed() {
		// Same rule as the title's back button.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			Intent intent = new Intent(JifenActivity.this, MainActivity.class);
			intent.putExtra("type", R.id.main_mine);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
	}
}
