/*
 * Shows a web page passed in by Intent inside an embedded WebView, first making sure the server
 * session behind it is logged in. On start it reads the stored sid and asks the server whether it
 * is still logged in. If so, it copies the stored session and routing cookies into the WebView
 * cookie store for the target URL and loads it. If not, it repeats a password or token login from
 * stored credentials and then does the same. Cookie values found in response headers are saved to
 * the "servercookie", "appcookie" and "mellavo" preference files, which later requests and cookie
 * injection read back. The WebViewClient shows a progress dialog per page, confirms tel: links,
 * sends server login pages to the native login screen and appends client query parameters to pages
 * of two server hosts.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.view.MyDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherWebActivity  extends BaseActivity{
	private WebView mWebView ;
	private FrameLayout fl;
	private ImageView back;
	private TextView title;
	private String preTitle,from,comefrom;
	private String laravel_session;
	private String php;
	/**
	 * Page to open, taken from the Intent extra "url". It is loaded only after isLogin's check,
	 * and it is also the URL the session cookies are attached to and the one handed to
	 * LoginActivity.
	 */
	private String url_pre;
	private List<String> urls = new ArrayList<String>();//保存网页加载时的每一个网址
	private SystemBarTintManager tintManager;
	private String wapsid;
	private AnimationDrawable drawable;
	/**
	 * Progress dialog shown at every page start and dismissed at every page finish, so redirects
	 * and the rewritten reloads each show and hide it again.
	 */
	private MyDialog dialog;
	
	/**
	 * Builds the title bar, the WebView and its clients, then hands off to isLogin, which decides
	 * when and whether url_pre is loaded.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1) @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_web);
        dialog =MyDialog.createDialog(this);
        // A missing extra leaves url_pre null; every load path checks it with TextUtils.isEmpty,
        // so nothing is then loaded.
        url_pre = getIntent().getStringExtra("url");
        preTitle = getIntent().getStringExtra("title");
        back = (ImageView) findViewById(R.id.title_left);
        title = (TextView) findViewById(R.id.title_txt);
        
        if (preTitle != null) {
			title.setText(preTitle);
		}else{
			title.setText("示例应用");
		}
        
        back.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.ECLAIR) @Override
			public void onClick(View v) {
				// The title-bar back arrow follows the same rule as the hardware back key: step
				// back in web history while possible, otherwise close the screen.
				if (mWebView.canGoBack()) {
					goBack();
				} else {
					finish();
				}
			}
		});
        SharedPreferences s = getSharedPreferences("servercookie", MODE_PRIVATE);
        String serv = s.getString("SERVERID", "");
        
        SharedPreferences wapsidp = getSharedPreferences("mellavo", Context.MODE_PRIVATE);
        wapsid = wapsidp.getString("wapsid","");
        
        SharedPreferences sp=getSharedPreferences("appcookie", Context.MODE_PRIVATE);
		laravel_session = sp.getString("laravel_session", "");
		SharedPreferences sp2=getSharedPreferences("appcookie", Context.MODE_PRIVATE);
		php = sp2.getString("PHPSESSID", "");
		
        fl = (FrameLayout) findViewById(R.id.weatherweb_activity_frame);
        // The WebView is built in code with the application context and added to the frame, which
        // onDestroy undoes by removing all child views before destroying it.
        mWebView = new WebView(getApplicationContext());
        fl.addView(mWebView);
        WebSettings webSettings = mWebView.getSettings();
        // onPageFinished runs a script function on notice pages, which needs JavaScript enabled.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.setWebChromeClient(new MyChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        isLogin();
	}
	
	/**
	 * Asks the server whether the stored sid is still logged in and loads url_pre once a session
	 * is in place. With an empty sid no request is sent and url_pre is loaded directly. Failed
	 * requests are ignored, leaving the WebView blank.
	 */
	private void isLogin() {
		SharedPreferences dp = getSharedPreferences("mellavo", MODE_PRIVATE);
		final String sid = dp.getString("sid", "");
		SharedPreferences servercookie = getSharedPreferences("servercookie", MODE_PRIVATE);
		String serverid = servercookie.getString("SERVERID", "");
		SharedPreferences wapsida = getSharedPreferences("mellavo", MODE_PRIVATE);
		String wapsida2 = wapsida.getString("wapsid", "");
		
		String url="http://m.insurer.example/api2/account/islogin?sid="+sid+"&wapsid=1";
		if (!TextUtils.isEmpty(sid)) {
			HttpUtils utils = new HttpUtils();
			RequestParams params = new RequestParams();
			// Two COOKIE headers are sent. One is the stored SERVERID, rebuilt as
			// "SERVERID=value". The other is the stored laravel_session entry, which the login
			// callbacks already save in "name=value" form.
			params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
			params.addHeader("COOKIE", getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", ""));
			utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> info) {
					String result = info.result;
					Log.e("long", result);
					Header[] allHeaders = info.getAllHeaders();
					if (allHeaders!=null&&allHeaders.length>0) {
						for (int i = 0; i < allHeaders.length; i++) {
							// Any header whose value mentions SERVERID is taken as the routing
							// cookie. substring(9) drops the 9-character "SERVERID=" prefix, so
							// "SERVERID=abc; path=/" is stored as "abc; path=/". A later matching
							// header overwrites an earlier one.
							if (allHeaders[i].getValue().contains("SERVERID")) {
								String serverid = allHeaders[i].getValue().substring(9);
								SharedPreferences servercookie = getSharedPreferences("servercookie", MODE_PRIVATE);
								Editor cookie = servercookie.edit();
								cookie.putString("SERVERID", serverid).commit();
							}
						}
					}
					
					JSONObject object;
					try {
						object = new JSONObject(result);
						int code = object.optInt("code");
						// Only a code of 0 is acted on; any other code, or a body that is not
						// JSON, leaves the page unloaded.
						if (code==0) {
							JSONObject data = object.optJSONObject("data");
							int is_login = data.optInt("is_login");
							if (is_login==1) {
								
								SharedPreferences sp=getSharedPreferences("appcookie", Context.MODE_PRIVATE);
								String laravel_session = sp.getString("laravel_session", "");
								SharedPreferences sp2=getSharedPreferences("appcookie", Context.MODE_PRIVATE);
								String php = sp2.getString("PHPSESSID", "");
								
								if (!TextUtils.isEmpty(url_pre)) {
									// Cookies are set for url_pre and synced through
									// CookieSyncManager before loadUrl, so the first page request
									// already carries PHPSESSID, laravel_session and SERVERID.
									// Each stored string is a full "name=value" cookie.
									CookieSyncManager.createInstance(getApplicationContext());
									CookieManager cookieManager = CookieManager.getInstance();
									cookieManager.setAcceptCookie(true);
									cookieManager.setCookie(url_pre, php);//PHPSEssid
									cookieManager.setCookie(url_pre, laravel_session);
									cookieManager.setCookie(url_pre, "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
									CookieSyncManager.getInstance().sync();
									mWebView.loadUrl(url_pre);
								}
								
							}else if (is_login==0) {
								// The "times" value in "logintype" picks how to log in again: 0
								// replays the stored phone number and password, and 1 uses the
								// stored token login. Any other value, including the default -1,
								// does nothing, so the page stays unloaded.
								int type = getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
								if (type==0) {
									SharedPreferences dateb = getSharedPreferences("mellavo", MODE_PRIVATE);
									String phoneNum = dateb.getString("phonenum", "");
									final String passwd = dateb.getString("pwd", "");
									// Without both a stored phone number and a password, no login
									// is tried and nothing is loaded.
									if (!TextUtils.isEmpty(phoneNum)&&!TextUtils.isEmpty(passwd)) {
										login(phoneNum, passwd);
									}
								}else if (type==1) {
									loginForWeiXin();
								}
							}
						}
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				//微信登陆
				private void loginForWeiXin() {
					// Logs in again with the access_token, openid and unionid kept in the "weixin"
					// preferences, signed with a timestamp.
					SharedPreferences weixin = getSharedPreferences("weixin", Context.MODE_PRIVATE);
					String weixinAccessToken = weixin.getString("access_token", "");
					String weinopenid = weixin.getString("openid", "");
					String weixinunionid = weixin.getString("unionid", "");
					long weixintime = System.currentTimeMillis();
					// The signature is the MD5 of token, openid, timestamp and unionid joined by
					// "#", followed by a fixed trailing part. The same timestamp must appear in
					// the body, so it is computed once and reused.
					String wei_before_sing = weixinAccessToken + "#" + weinopenid + "#"+ weixintime + "#" + weixinunionid + "#YOUR_SIGN_SALT";
					String weixinsing = MD5Util.MD5(wei_before_sing);
					
					String posturl="http://m.insurer.example/api2/account/wlogin";
					HttpUtils http = new HttpUtils();
					RequestParams params = new RequestParams();
					params.addBodyParameter("access_token", weixinAccessToken);
					params.addBodyParameter("openid", weinopenid);
					params.addBodyParameter("unionid", weixinunionid);
					params.addBodyParameter("timestamp", weixintime+"");
					params.addBodyParameter("sign", weixinsing);
					params.addHeader("COOKIE", "SERVERID="+ getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
					
					http.send(HttpMethod.POST, posturl, params, new RequestCallBack<String>() {
						
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							
						}
						
						@Override
						public void onSuccess(ResponseInfo<String> info) {
							String result = info.result;
							// Each stays null when no response header mentions its name.
							String laravel=null,php=null,SERVER=null;
							
							Header[] allHeaders = info.getAllHeaders();
							
							if (allHeaders!=null&&allHeaders.length>0) {
								for (int i = 0; i < allHeaders.length; i++) {
									// Values are trimmed and their name prefix is cut by length:
									// 16 characters for "laravel_session=", 10 for "PHPSESSID="
									// and 9 for "SERVERID=". For "PHPSESSID=xyz; path=/", php
									// becomes "xyz; path=/".
									if (allHeaders[i].getValue().contains("laravel_session")) {
										laravel = allHeaders[i].getValue().trim().substring(16);
									}
									if (allHeaders[i].getValue().contains("PHPSESSID")) {
										php = allHeaders[i].getValue().trim().substring(10);
									}
									if (allHeaders[i].getValue().contains("SERVERID")) {
										SERVER = allHeaders[i].getValue().trim().substring(9);
									}
								}
							}
							
							SharedPreferences servercookie = getSharedPreferences("servercookie", MODE_PRIVATE);
							Editor servereditor = servercookie.edit();
							// Saved before the body is checked, so any response replaces the
							// stored routing cookie. A null SERVERID given to putString removes
							// the key.
							servereditor.putString("SERVERID", SERVER).commit();
							
							SharedPreferences appcookie = getSharedPreferences("appcookie", MODE_PRIVATE);
							Editor cookieEditor = appcookie.edit();
							// The name is put back in front, so "laravel_session=" plus "xyz;
							// path=/" is stored as a cookie string ready for
							// CookieManager.setCookie. A missing header is stored as the text
							// "null" after the name.
							cookieEditor
								.putString("laravel_session", "laravel_session="+laravel)
								.putString("PHPSESSID", "PHPSESSID="+php)
								.commit();
							
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.optInt("code");
								switch (code) {
								case 0:
									JSONObject object = obj.optJSONObject("data");
									String id = object.optString("uid");
									String nickname = object.optString("nickname");
									String headimg = object.optString("headimgurl");
									String sid = object.optString("sid");
									String wapsid = object.optString("wapsid");
									
									SharedPreferences userPrefs = getSharedPreferences("mellavo", MODE_PRIVATE);
									Editor edit = userPrefs.edit();
									// Integer.valueOf throws on an empty or non-numeric uid. The
									// catch below absorbs it before commit, so none of these user
									// fields are saved and the page is not loaded.
									edit.putInt("uid", Integer.valueOf(id));
									edit.putString("nickname", nickname);
									edit.putString("headimgurl", headimg);
									edit.putString("sid", sid);
									edit.putString("wapsid", wapsid);
									edit.commit();
									
									SharedPreferences sp=getSharedPreferences("appcookie", Context.MODE_PRIVATE);
									String laravel_session = sp.getString("laravel_session", "");
									SharedPreferences sp2=getSharedPreferences("appcookie", Context.MODE_PRIVATE);
									String phpCookie = sp2.getString("PHPSESSID", "");
									
									// Same cookie injection as for a still-valid session, now
									// using the cookies just saved above.
									if (!TextUtils.isEmpty(url_pre)) {
										CookieSyncManager.createInstance(getApplicationContext());
										CookieManager cookieManager = CookieManager.getInstance();
										cookieManager.setAcceptCookie(true);
										cookieManager.setCookie(url_pre, phpCookie);//PHPSEssid
										cookieManager.setCookie(url_pre, laravel_session);
										cookieManager.setCookie(url_pre, "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
										CookieSyncManager.getInstance().sync();
										mWebView.loadUrl(url_pre);
									}
									break;

								default:
									break;
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				
				// Password login with the stored credentials. On code 0 it rewrites the user
				// preferences and loads url_pre with the new session.
				private void login(String name, final String pwd) {
					HttpUtils utils = new HttpUtils();
					
					String url="https://m.insurer.example/api2/account/auth";
					RequestParams params = new RequestParams();
					params.addBodyParameter("name", name);
					params.addBodyParameter("password", pwd);
					long timeLong = System.currentTimeMillis();
					params.addBodyParameter("timestamp", timeLong+"");
					// Signed like the token login, as the MD5 of name, password and timestamp
					// joined by "#" plus a fixed trailing part. For name u, password p and time
					// 123, the input starts "u#p#123#".
					String sinBeforestr = name + "#" + pwd + "#" + timeLong + "#YOUR_SIGN_SALT";
					String sing = MD5Util.MD5(sinBeforestr);
					params.addBodyParameter("sign", sing);
					params.addHeader("COOKIE", "SERVERID="+ getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
					
					utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
						
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							
						}
						
						@SuppressWarnings("deprecation")
						@Override
						public void onSuccess(ResponseInfo<String> info) {
							String result = info.result;
							
							String laravel=null,php=null,SERVER=null;
							
							Header[] allHeaders = info.getAllHeaders();
							
							if (allHeaders!=null&&allHeaders.length>0) {
								for (int i = 0; i < allHeaders.length; i++) {
									if (allHeaders[i].getValue().contains("laravel_session")) {
										 laravel = allHeaders[i].getValue().trim().substring(16);
									}
									if (allHeaders[i].getValue().contains("PHPSESSID")) {
										php = allHeaders[i].getValue().trim().substring(10);
									}
									if (allHeaders[i].getValue().contains("SERVERID")) {
										SERVER = allHeaders[i].getValue().trim().substring(9);
									}
								}
							}
							
							// As in the token login, cookies are stored before the result code is
							// read.
							SharedPreferences servercookie = getSharedPreferences("servercookie", MODE_PRIVATE);
							Editor servereditor = servercookie.edit();
							servereditor.putString("SERVERID", SERVER).commit();
							
							SharedPreferences appcookie = getSharedPreferences("appcookie", MODE_PRIVATE);
							Editor cookieEditor = appcookie.edit();
							cookieEditor
								.putString("laravel_session", "laravel_session="+laravel)
								.putString("PHPSESSID", "PHPSESSID="+php)
								.commit();
							
							try {
								JSONObject obj = new JSONObject(result);
								
								int code = obj.optInt("code");
								switch (code) {
								case 0:
									JSONObject object = obj.optJSONObject("data");
									String sid = object.optString("sid");
									int uid = object.optInt("uid");
									String pic = object.optString("headimgurl");
									String nickname = object.optString("nickname");
									String wapsid = object.optString("wapsid");
									
									// The whole "mellavo" file is cleared before inputData
									// rewrites it, so any key there other than the seven inputData
									// writes is dropped.
									final SharedPreferences sp2 = getSharedPreferences("mellavo", Context.MODE_PRIVATE);
									Editor e = sp2.edit();
									e.clear();
									e.commit();
									inputData(sid,uid,nickname,pic,name,pwd,wapsid);
									
									SharedPreferences sp=getSharedPreferences("appcookie", MODE_PRIVATE);
									String laravel_session = sp.getString("laravel_session", "");
									SharedPreferences sp2p=getSharedPreferences("appcookie", MODE_PRIVATE);
									String phpCookie = sp2p.getString("PHPSESSID", "");
									
									// On this path only laravel_session and SERVERID are set for
									// url_pre before loading.
									if (!TextUtils.isEmpty(url_pre)) {
										CookieSyncManager.createInstance(getApplicationContext());
										CookieManager cookieManager = CookieManager.getInstance();
										cookieManager.setAcceptCookie(true);
										cookieManager.setCookie(url_pre, laravel_session);
										cookieManager.setCookie(url_pre, "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
										CookieSyncManager.getInstance().sync();
										mWebView.loadUrl(url_pre);
									}
									break;

								default:
									break;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						
						}
					});
				
				}
			});
		} else if (!TextUtils.isEmpty(url_pre)) {
			mWebView.loadUrl(url_pre);
		}
	}
	
	/**
	 * Writes the user's sid, uid, nickname, avatar URL, phone number, password and wapsid to
	 * "mellavo" in one synchronous commit.
	 */
	private void inputData(String sid, int uid, String nickname,
			String pic, String name, String pwd, String wapsid) {
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		Editor ed = sp.edit();
		ed.putString("sid", sid);
		ed.putInt("uid", uid);
		ed.putString("nickname", nickname);
		ed.putString("headimgurl", pic);
		ed.putString("phonenum", name);
		ed.putString("pwd", pwd);
		ed.putString("wapsid", wapsid);
		ed.commit();
	}
	
	/**
	 * Scans the back/forward list from its first entry. The first entry whose URL lacks "post"
	 * triggers one goBack and ends the scan, so a call moves back at most one page. If every entry
	 * contains "post", it does nothing.
	 */
	public void goBack() {
		 
		if (mWebView.canGoBack()) {
			WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
			for (int i = 0; i < mWebBackForwardList.getSize(); i++) {
				if (!mWebBackForwardList.getItemAtIndex(i).getUrl().contains("post")) {
					mWebView.goBack();
					break;
				}
			}
		}
	}
	
	/**
	 * The hardware back key steps back through web history first and closes the activity only when
	 * there is none.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			goBack();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is detached from the frame before destroy is called on it.
		fl.removeAllViews();
		mWebView.destroy();
		
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean override = false;
			// tel: links are not loaded; a confirmation dialog is shown and, on confirm, an
			// ACTION_CALL intent dials the number. Returning true marks the link as handled, while
			// every other URL returns false and loads normally.
			if (url.startsWith("tel:")) {
				new AlertDialog.Builder(WeatherWebActivity.this).setTitle("提示").setMessage("点击确认拨打客服电话").setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse(url));
						startActivity(intent);
					}
				}).setNegativeButton("取消", null).create().show();
				override=true;
			}
			return override;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {//记录每一次加载的网址
			// Every started URL is appended here, including redirects and the rewritten reloads
			// below.
			urls.add(url);
			dialog.show();
			Log.e("long", url);
			
			// A server login page means the web session is gone. Loading stops, LoginActivity
			// opens with type 15 and the original url_pre, this activity finishes, and all WebView
			// cookies are removed.
			if (url.contains("/account/login")) {
				view.stopLoading();
				Intent i = new Intent(WeatherWebActivity.this, LoginActivity.class);
				i.putExtra("type", 15);
				i.putExtra("url", url_pre);
				startActivity(i);
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}
			
			if (!TextUtils.isEmpty(url)) {
				// Pages on the first server host get the client query parameters and are reloaded.
				// Login, notice, payment-return and already-tagged URLs are excluded, and the
				// marker check keeps a rewritten URL from being rewritten again.
				if (url.contains("m.insurer.example")&&!url.contains("/account/login")&&!url.contains("notice")&&!url.contains("alipay.com")
						&&!url.contains("pay/return")&&!url.contains("client_type=ios&pk_campaign=from_android")) {
					// A URL with a query gets "&..." appended and one without gets "?...": "/home"
					// becomes "/home?client_type=ios&pk_campaign=from_android&client_version=2.3".
					// A /pay/unionpayreturn URL without "?" is left unchanged.
					if (url.contains("?")) {
						url = url+ "&client_type=ios&pk_campaign=from_android&client_version=2.3";
					} else if (url.contains("/pay/unionpayreturn")) {
					} else {
						url = url+ "?client_type=ios&pk_campaign=from_android&client_version=2.3";
					}
					// Only a changed URL contains "?" at this point, so unchanged ones are not
					// reloaded. The reloaded URL carries the marker and is skipped on its own next
					// start, which stops the reload from repeating.
					if (url.contains("?")) view.loadUrl(url);
				}
				
				// Same rewrite for the second server host. A URL already rewritten above now
				// contains the marker and is skipped.
				if (url.contains("m.insurance-site.example")&&!url.contains("/account/login")&&!url.contains("notice")&&!url.contains("alipay.com")
						&&!url.contains("pay/return")&&!url.contains("client_type=ios&pk_campaign=from_android")) {
					if (url.contains("?")) {
						url = url+ "&client_type=ios&pk_campaign=from_android&client_version=2.3";
					} else if (url.contains("/pay/unionpayreturn")) {
					} else {
						url = url+ "?client_type=ios&pk_campaign=from_android&client_version=2.3";
					}
					if (url.contains("?")) view.loadUrl(url);
				}
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Notice pages get the page's androindDeleteHeader script function called once loading
			// finishes.
			if (url.contains("notice")) {
				view.loadUrl("javascript:androindDeleteHeader()");
			}
			// Dismissed for every finished page, pairing with the show in onPageStarted.
			dialog.dismiss();
		}
	}

	/**
	 * Both overrides only call the base class, so this client adds no behaviour beyond being
	 * installed.
	 */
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
}
