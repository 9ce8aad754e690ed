/*
 * Shows the server's message list in a WebView, but only after asking the server whether the
 * stored session is still logged in. If the server says it is not, the activity logs in again in
 * the background, using either the stored phone number and password or the stored weixin tokens.
 * Each login path takes the session cookies from the response headers, saves them in the
 * "servercookie" and "appcookie" preference files, copies them into the WebView CookieManager and
 * only then loads the page. The WebViewClient asks before dialling tel: links, and on any
 * account/login link it clears all stored sessions and cookies and opens LoginActivity. On each
 * page start it appends client query parameters and reloads.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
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

/**
 * 消息
 */
public class MsgActivity extends BaseActivity {
	
	private ImageView back; 
	private WebView mWebView;
	private ProgressBar bar;
	private TextView title;
	private SystemBarTintManager tintManager;
	private MyDialog dialog;
	/**
	 * Message-list address set in onCreate; every cookie-sync path uses it as the cookie domain
	 * and load target.
	 */
	private String url_msg;
	private String wapsid;
	/**
	 * Holds the full "laravel_session=value" cookie string as stored in "appcookie", not just the
	 * value.
	 */
	private String laravel_session;
	/**
	 * Holds the full "PHPSESSID=value" cookie string, passed as-is to CookieManager.setCookie.
	 */
	private String php;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("消息中心");
		back = (ImageView) findViewById(R.id.title_left);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Walks back through the WebView history first. Only when there is none does it
				// return to MainActivity, opened on the main_mine tab, with a slide-out animation.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else{
					Intent intent = new Intent(MsgActivity.this,MainActivity.class);
					intent.putExtra("type", R.id.main_mine);
					startActivity(intent);
	    			finish();
					overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
				}
				
			}
		});
		
		dialog = MyDialog.createDialog(this);
		
		mWebView = (WebView) findViewById(R.id.msg_activity_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.setWebChromeClient(new MyChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		
		wapsid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
		String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
		
		url_msg = "http://m.policyapp.example/message/list";
		
		laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
		php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
		
		// Starts the login check that eventually loads the page. With no stored sid, the check
		// sends nothing and the WebView stays blank.
		isLogin();
		bar = (ProgressBar) findViewById(R.id.msg_bar);
		bar.setMax(100);
	}
	
	/**
	 * Only runs when a sid is stored. The async callback either loads the page directly (is_login
	 * 1) or runs one of the re-login paths (is_login 0). On an HTTP failure or a non-zero code
	 * nothing is loaded.
	 */
	private void isLogin() {
		String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		String wapsid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
		String url = "http://m.policyapp.example/api2/account/islogin?sid="+sid+"&wapsid=1";
		
		if (!TextUtils.isEmpty(sid)) {
			HttpUtils utils = new HttpUtils();
			RequestParams params = new RequestParams();
			// Sends two COOKIE headers. The stored SERVERID has no name prefix, so one is added
			// here. The stored laravel_session entry already includes "laravel_session=".
			params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
			params.addHeader("COOKIE", getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", ""));
			utils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
				
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					String result = arg0.result;
					Header[] allHeaders = arg0.getAllHeaders();
					if (allHeaders != null && allHeaders.length>0) {
						for (int i = 0; i < allHeaders.length; i++) {
							// Any header whose value contains SERVERID is taken as the server
							// cookie. substring(9) drops the first 9 characters, so "SERVERID=s1;
							// path=/" is saved as "s1; path=/".
							if (allHeaders[i].getValue().contains("SERVERID")) {
								String serverid = (allHeaders[i].getValue()).substring(9);
								getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", serverid).commit();
							} 
						}
					}
					try {
						JSONObject jsonObject = new JSONObject(result);
						int code = jsonObject.optInt("code");
						// Only code 0 is handled. Any other code, or JSON that fails to parse,
						// leaves the page unloaded.
						if (code == 0) {
							JSONObject data = jsonObject.optJSONObject("data");
							int is_login = data.optInt("is_login");
							if (is_login == 1) { //登录成功，已登录
								if (!TextUtils.isEmpty(url_msg)) {
									//同步cookie
									CookieSyncManager.createInstance(getApplicationContext());
									CookieManager cookieManager = CookieManager.getInstance();
									cookieManager.setAcceptCookie(true);
									// php and laravel_session already carry their cookie names,
									// while SERVERID is stored bare and needs "SERVERID=" added
									// back.
									cookieManager.setCookie(url_msg, php);
									cookieManager.setCookie(url_msg, laravel_session);
									cookieManager.setCookie(url_msg, 
											"SERVERID="+(getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "")));
									// Flushes the cookies to the WebView store before loadUrl, so
									// the first page request carries the session.
									CookieSyncManager.getInstance().sync();
							
									mWebView.loadUrl(url_msg);
								}
							} else if (is_login == 0) { //未登录，重新登录
								// The "logintype" entry picks the re-login route: 0 uses the
								// stored phone number and password, 1 uses weixin tokens. A
								// missing entry (-1) or any other value does nothing.
								int times = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
								if (times==0) { //自定义登录
									SharedPreferences sharedPreferences = getSharedPreferences("mellavo", MODE_PRIVATE);
									String phonenum = sharedPreferences.getString("phonenum", "");
									String pwd = sharedPreferences.getString("pwd", "");
									// Re-login is skipped when either credential is empty, so the
									// page is not loaded.
									if (!TextUtils.isEmpty(phonenum) && !TextUtils.isEmpty(pwd)) {
										login(phonenum,pwd);
									}
								} else if (times==1) { //通过微信号登录
									loginForWeiXin();
								}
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
	}

	//通过微信号登录
	private void loginForWeiXin() {
		// Empty strings are sent for any weixin value that was never stored.
		SharedPreferences sharedPreferences = getSharedPreferences("weixin", MODE_PRIVATE);
		String access_token = sharedPreferences.getString("access_token", "");
		String openid = sharedPreferences.getString("openid", "");
		String unionid = sharedPreferences.getString("unionid", "");
		
		long currentTimeMillis = System.currentTimeMillis();
		// The sign is the MD5 of token#openid#timestamp#unionid joined with a fixed salt. The same
		// timestamp goes in the body so the server can rebuild the string and check it.
		String ss = access_token+"#"+openid+"#"+String.valueOf(currentTimeMillis)+"#"+unionid+"#YOUR_SIGN_SALT";
		String md5 = MD5Util.MD5(ss);
		
		String url = "http://m.policyapp.example/api2/account/wlogin";
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("access_token", access_token);
		params.addBodyParameter("openid", openid);
		params.addBodyParameter("unionid", unionid);
		params.addBodyParameter("timestamp", String.valueOf(currentTimeMillis));
		params.addBodyParameter("sign", md5);
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// These stay null when no header matches, and are saved anyway. SERVERID is then
				// stored as null, and the appcookie entries become the literal text
				// "laravel_session=null" and "PHPSESSID=null".
				String phpsessid = null;
				String sessionid = null;
				String server = null;
				
				String result = arg0.result;
				Header[] allHeaders = arg0.getAllHeaders();
				if (allHeaders != null && allHeaders.length>0) {
					for (int i = 0; i < allHeaders.length; i++) {
						if (allHeaders[i].getValue().contains("laravel_session")) {
							// Trims, then drops the first 16 characters, which is the length of
							// "laravel_session=". "laravel_session=abc; path=/" becomes "abc;
							// path=/".
							sessionid = (allHeaders[i].getValue()).trim().substring(16);
						} 
						if (allHeaders[i].getValue().contains("PHPSESSID")) {
							// substring(10) drops the 10-character "PHPSESSID=" prefix in the same
							// way.
							phpsessid = (allHeaders[i].getValue()).trim().substring(10);
						} 
						if (allHeaders[i].getValue().contains("SERVERID")) {
							server = (allHeaders[i].getValue()).trim().substring(9);
						} 
					}
				}
				// Cookies are saved before the response code is checked, so a failed login still
				// overwrites the stored session cookies.
				getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", server).commit();
				getSharedPreferences("appcookie", MODE_PRIVATE).edit().putString("laravel_session", "laravel_session="+sessionid)
				.putString("PHPSESSID", "PHPSESSID="+phpsessid).commit();
				
				try {
					JSONObject object = new JSONObject(result);
					int code = object.optInt("code");
					if (code == 0) {
						JSONObject jsonObject = object.optJSONObject("data");
						String uid = jsonObject.optString("uid");
						String nickname = jsonObject.optString("nickname");
						String headimgurl = jsonObject.optString("headimgurl");
						String sid = jsonObject.optString("sid");
						String wapsid = jsonObject.optString("wapsid");
						//保存数据
						SharedPreferences sharedPreferences = getSharedPreferences("mellavo", MODE_PRIVATE);
						SharedPreferences.Editor edit = sharedPreferences.edit();
						// Integer.valueOf throws on an empty or non-numeric uid. The generic catch
						// below swallows it, so the page is not loaded and no later key is
						// committed.
						edit.putInt("uid", Integer.valueOf(uid));
						edit.putString("nickname", nickname);
						edit.putString("headimgurl", headimgurl);
						edit.putString("sid", sid);
						edit.putString("wapsid", wapsid);
						edit.commit();
						
						//获取cookie
						laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
						php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
						String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
						
						//同步cookie
						CookieSyncManager.createInstance(getApplicationContext());
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.setAcceptCookie(true);
						cookieManager.setCookie(url_msg, php);
						cookieManager.setCookie(url_msg, laravel_session);
						cookieManager.setCookie(url_msg, "SERVERID="+serverid);
						CookieSyncManager.getInstance().sync();
				
						// The weixin path does not check url_msg for emptiness the way isLogin and
						// login do.
						mWebView.loadUrl(url_msg);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				
			}
		});
	}
	
	/**
	 * Posts the phone number and password to the auth endpoint with a timestamped MD5 sign, built
	 * like the weixin one but from name#pwd#timestamp plus the salt. On code 0 it rebuilds the
	 * "mellavo" preferences, syncs cookies and loads the message page.
	 */
	private void login(final String name,final String pwd) {
		HttpUtils utils = new HttpUtils();
		String url = "https://m.policyapp.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", name);
		params.addBodyParameter("password", pwd);
		long currentTimeMillis = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(currentTimeMillis));
		String ss = name+"#"+pwd+"#"+String.valueOf(currentTimeMillis)+"#YOUR_SIGN_SALT";
		String md5 = MD5Util.MD5(ss);
		params.addBodyParameter("sign", md5);
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "")); //serverid
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				String result = arg0.result;
				
				String phpsessid = null;
				String sessionid = null;
				String server = null;
				Header[] allHeaders = arg0.getAllHeaders();
				if (allHeaders != null && allHeaders.length>0) {
					for (int i = 0; i < allHeaders.length; i++) {
						if (allHeaders[i].getValue().contains("laravel_session")) {
							sessionid = (allHeaders[i].getValue()).trim().substring(16);
						} 
						if (allHeaders[i].getValue().contains("PHPSESSID")) {
							phpsessid = (allHeaders[i].getValue()).trim().substring(10);
						} 
						if (allHeaders[i].getValue().contains("SERVERID")) {
							server = (allHeaders[i].getValue()).trim().substring(9);
						} 
					}
				}
				// Same header parsing and cookie storage as the weixin path, including storing
				// nulls when headers are missing.
				getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", server).commit();
				getSharedPreferences("appcookie", MODE_PRIVATE).edit().putString("laravel_session", "laravel_session="+sessionid)
				.putString("PHPSESSID", "PHPSESSID="+phpsessid).commit();
				
				try {
					JSONObject object = new JSONObject(result);
					int code = object.optInt("code");
					if (code == 0) {
						JSONObject jsonObject = object.optJSONObject("data");
						String sid = jsonObject.optString("sid");
						// optInt returns 0 for a missing or non-numeric uid, so this path cannot
						// throw the way the weixin path's Integer.valueOf can.
						int uid = jsonObject.optInt("uid");
						String headimgurl = jsonObject.optString("headimgurl");
						String nickname = jsonObject.optString("nickname");
						
						SharedPreferences sharedPreferences = getSharedPreferences("mellavo", MODE_PRIVATE);
						SharedPreferences.Editor edit = sharedPreferences.edit();
						// Wipes every key in "mellavo" before inputData writes the new ones back,
						// so keys that inputData does not write are dropped.
						edit.clear();
						edit.commit();
						// Passes name and pwd on so they are stored as phonenum and pwd, the
						// credentials isLogin reads for the next silent re-login.
						inputData(sid, uid, nickname, headimgurl,name,pwd,jsonObject.optString("wapsid"));
						
						if (!TextUtils.isEmpty(url_msg)) {
							laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
							php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
							String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
							
							//同步cookie
							CookieSyncManager.createInstance(getApplicationContext());
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.setAcceptCookie(true);
							cookieManager.setCookie(url_msg, php);
							cookieManager.setCookie(url_msg, laravel_session);
							cookieManager.setCookie(url_msg, "SERVERID="+serverid);
							CookieSyncManager.getInstance().sync();
							
							mWebView.loadUrl(url_msg);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * Writes the login result and credentials into "mellavo" in one commit. The phonenum/pwd pair
	 * is what isLogin reads when logintype is 0.
	 */
	private void inputData(String sid,int uid,String nickname,String headimg,String phonenum,String pwd,String wapsid) {
		SharedPreferences sharedPreferences = getSharedPreferences("mellavo", MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("sid", sid);
		edit.putInt("uid", uid);
		edit.putString("nickname", nickname);
		edit.putString("headimgurl", headimg);
		edit.putString("phonenum", phonenum);
		edit.putString("pwd", pwd);
		edit.putString("wapsid", wapsid);
		edit.commit();
	}
	
	@Override
    public void onBackPressed() {
		// Same back behaviour as the title-bar back button.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else{
			Intent intent = new Intent(MsgActivity.this,MainActivity.class);
			intent.putExtra("type", R.id.main_mine);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
	}
	
	class MyChromeClient extends WebChromeClient{
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// newProgress runs from 0 to 100, matching bar.setMax(100) set in onCreate.
			bar.setProgress(newProgress);
			if (newProgress == 100) {
				// No code in this activity makes the bar visible again, so it is hidden for every
				// later page once the first page completes.
				bar.setVisibility(View.GONE);//加载完网页进度条消失
			}
			super.onProgressChanged(view, newProgress);
		}
		
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}
		
	}
	
	class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Returning true stops the WebView from loading the URL. Only tel: links do this;
			// login links still return false.
			boolean istop = false;
			 if (url.startsWith("tel:")) {//拨打电话
				 istop = true;
				 
				 AlertDialog.Builder builder = new AlertDialog.Builder(MsgActivity.this);
					AlertDialog dialog = builder.setTitle("提示").setMessage("点击确认拨打客服电话")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 // ACTION_CALL dials straight away rather than opening the dialer, and
							 // needs the CALL_PHONE permission.
							 Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
							 startActivity(intent);
						}
					}).setNegativeButton("取消", null).create();
					dialog.show();
			} else if (url.contains("/account/login")) { //未登录时跳转到登录界面
				Intent intent = new Intent(MsgActivity.this,LoginActivity.class);
				intent.putExtra("type", 8);
				MsgActivity.this.startActivity(intent);
				MsgActivity.this.finish();
				MsgActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				//注销时，serverid重置为空，appcookie重置为空
				getSharedPreferences("servercookie", MODE_PRIVATE).edit().clear().commit();
				getSharedPreferences("appcookie", MODE_PRIVATE).edit().clear().commit();
				SharedPreferences mellavo = getSharedPreferences("mellavo", MODE_PRIVATE);
				SharedPreferences.Editor edit = mellavo.edit();
				edit.clear();
				edit.commit();
				
				//清除cookie
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				// Removes every WebView cookie, not just this site's, so no old session survives
				// into the next page.
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();
			} 
			
			return istop;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			// The loading dialog opens on every page start, redirects and reloads included, and
			// onPageFinished dismisses it.
			dialog.show();
			
			if (!TextUtils.isEmpty(url)) {
				// For the app's main host, adds client parameters once. The check for the
				// client_type marker stops the reload from tagging itself again, which would loop.
				// Payment URLs are left untouched. Example: ".../message/list" becomes
				// ".../message/list?client_type=android&pk_campaign=from_android&client_version=2.5"
				// and is reloaded.
				if (url.contains("m.policyapp.example") && !url.contains("alipay.com") && !url.contains("pay/return") 
						&& !url.contains("client_type=android&pk_campaign=from_android") 
						&& !url.contains("pay.policyapp.example") && !url.contains("http://m.policyapp.example/pay/unionpayreturn") ) {
					if (url.contains("?")) {
						url = url + "&client_type=android&pk_campaign=from_android&client_version=2.5";
					} else if (!url.contains("/pay/unionpayreturn")){
						url = url + "?client_type=android&pk_campaign=from_android&client_version=2.5";
					}
					if (url.contains("?")) view.loadUrl(url);
				} 
				// The three host checks run in turn on the same url variable, so a later check
				// sees any parameters an earlier one appended. This second host gets
				// client_type=ios parameters and its own marker check against re-tagging.
				if (url.contains("http://203.0.113.10:8008") && !url.contains("notice") && !url.contains("alipay.com") && 
						!url.contains("pay/return") && !url.contains("client_type=ios&pk_campaign=from_android")) {
					if (url.contains("?")) {
						url = url + "&client_type=ios&pk_campaign=from_android";
					} else if (!url.contains("/pay/unionpayreturn")){
						url = url + "?client_type=ios&pk_campaign=from_android";
					}
					if (url.contains("?")) view.loadUrl(url);
				}
				// The third host gets the same Android parameters, with client_version 2.4.2. Its
				// skip check only looks for the Android marker and the payment paths.
				if (url.contains("m.insurehub.example") && !url.contains("alipay.com") && !url.contains("pay/return") 
						&& !url.contains("client_type=android&pk_campaign=from_android")) {
					if (url.contains("?")) {
						url = url + "&client_type=android&pk_campaign=from_android&client_version=2.4.2";
					} else if (!url.contains("/pay/unionpayreturn")){
						url = url + "?client_type=android&pk_campaign=from_android&client_version=2.4.2";
					}
					if (url.contains("?")) view.loadUrl(url);
				}
			}
			
			// The parent is given the possibly rewritten url, not the one the page actually
			// started with.
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Closes the dialog opened in onPageStarted. Since every start shows it, a
			// rewrite-and-reload opens it more than once before the final finish.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
		
		
	}
}
