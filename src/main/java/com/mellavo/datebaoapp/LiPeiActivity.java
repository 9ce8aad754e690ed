/*
 * Shows a claims web page in a WebView and keeps the WebView's cookies in step with session
 * cookies saved in SharedPreferences. On start it loads the page without a session when no wapsid
 * is stored. Otherwise it asks the server whether the stored sid is still logged in, and then
 * injects the cookies and loads the page, logs in again with the stored phone number and password,
 * or opens the login screen. Two broadcast receivers reload the right page after a login
 * elsewhere, and JavaScript bridges let the page start an image pick, pass an order id and read
 * back the uploaded image URLs. Back navigation walks the WebView history before returning to a
 * main-screen tab chosen by the entry type.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellavo.datebaoapp.bean.LipeiBean;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SDCardUtil;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.MyDialog;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 申请理赔页面
 * 
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public class LiPeiActivity extends BaseActivity {
	private WebView mWebView;
	private TextView right;
	private TextView title;
	private ImageView back;
	private SystemBarTintManager tintManager;
	/**
	 * Read from the "type" intent extra with a default of -1; 0 sends back navigation to the home
	 * tab, and any other value, including -1, sends it to the mine tab.
	 */
	private int type;//入口type
	private ArrayList<String> list=new ArrayList<String>();
	private String url_lipei;
	/**
	 * Start page of the claims flow. It is the cookie target after any login, the fallback page
	 * for the receivers, and the marker goBack looks for in history.
	 */
	private String url_first;//第一次加载的url
	/**
	 * Every URL seen by onPageStarted, in order and with duplicates. The receivers search it for
	 * the login page and reload the entry recorded just before it.
	 */
	private List<String> urls=new ArrayList<String>();
	private MyDialog mydialog;
	private PopupWindow popupWindow;
	/**
	 * Items parsed from the most recent successful image upload.
	 */
	private List<LipeiBean.LipeiBeanItem> list_bean;

	/**
	 * serverid holds the bare cookie value and gets "SERVERID=" added when used, while
	 * laravel_session and php hold whole "name=value" strings as login saved them.
	 */
	private String serverid;
	private String laravel_session;
	private String php;
	private String wapsid;
	/**
	 * Request code for the popup's camera and gallery intents.
	 */
	public static final int FILECHOOSER_RESULTCODE = 10;
	/**
	 * File chooser callback waiting for a result. The popup hands the previous callback null
	 * before replacing it, so an earlier chooser is not left waiting.
	 */
	private ValueCallback mUploadMsg;
	/**
	 * Upper bounds used by getImageScale; the scale keeps doubling until both sides fall below
	 * them.
	 */
	private static int IMAGE_MAX_WIDTH = 480;
	private static int IMAGE_MAX_HEIGHT = 960;
	private Intent intent;
	private boolean isShow=false;
	/**
	 * Camera output file, named when the activity is constructed. onActivityResult request 1 crops
	 * this file.
	 */
	File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lipei);

		// Both receivers are registered here and unregistered in onDestroy, so they only act while
		// this activity exists.
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("login");
		registerReceiver(mReceiver, intentFilter);
		
		IntentFilter intentFilter1=new IntentFilter();
		intentFilter1.addAction("register_login");
		registerReceiver(mRegisterReceiver, intentFilter1);
		// Set before the back button listener can fire, because that listener reads it.
		type=getIntent().getIntExtra("type", -1);
		
		right=(TextView) findViewById(R.id.title_right);
		right.setText("理赔帮助");
		
		title=(TextView) findViewById(R.id.title_txt);
		title.setText("理赔中心");

		back=(ImageView) findViewById(R.id.title_left);
		// Mirrors onBackPressed: step back in the WebView while history allows it, otherwise open
		// MainActivity on a tab picked by type and finish.
		back.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.ECLAIR)
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					if(type==0){
						Intent intent=new Intent(LiPeiActivity.this, MainActivity.class);
						intent.putExtra("type", R.id.main_home);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
					}else{
						Intent intent=new Intent(LiPeiActivity.this, MainActivity.class);
						intent.putExtra("type", R.id.main_mine);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
					}
				}

			}
		});
		
		mydialog=MyDialog.createDialog(this);
			
		mWebView = (WebView) findViewById(R.id.lipei_activity_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The page reaches these objects as window.android, window.data, window.orderid and
		// window.send. The image flow uses android.uploadImage, then orderid.getOrderId, then
		// send.sendData.
		mWebView.addJavascriptInterface(new JSInterfaceForImage(),"android");
		mWebView.addJavascriptInterface(new JSIntefaceForFile(),"data");
		mWebView.addJavascriptInterface(new JSInterfaceForOrderId(),"orderid");
		mWebView.addJavascriptInterface(new JSInterfaceForBack(),"send");
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyChromeClient());
		// The two setters exist only from API 16, which is the first level above
		// ICE_CREAM_SANDWICH_MR1. They stop file: pages from reading other files or origins.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		String url="http://m.claimsapp.example/claims/index";
		// Session cookies saved by an earlier login. They are injected into the WebView only after
		// isLogin confirms the session.
		laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
		php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
		wapsid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
		getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		url_first="http://m.claimsapp.example/claims/index";
		serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
		// No wapsid means no saved session: cookies are wiped, the page loads anonymously and the
		// help button stays hidden until a login loads the page again.
		if(TextUtils.isEmpty(wapsid)){
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			mWebView.loadUrl(url);
			right.setVisibility(View.GONE);
		}else{
			isLogin();
		}
		
		
		right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(LiPeiActivity.this, LipeiHelpActivity2.class);
				startActivity(intent);
			}
		});
	}

    public static WebBackForwardList lists;
	/**
	 * Walks a copy of the history. For each entry whose URL lacks "post" it steps the WebView back
	 * once. When an entry contains url_first it opens MainActivity and finishes. If entry 0 is the
	 * start page, as after a normal launch, the first pass steps back once and then leaves.
	 */
	public void goBack(){
		if(mWebView.canGoBack()){
		lists=mWebView.copyBackForwardList();
		for (int i = 0; i < lists.getSize(); i++) {
			if(!lists.getItemAtIndex(i).getUrl().contains("post")){
				mWebView.goBack();
			}
			if(lists.getItemAtIndex(i).getUrl().contains(url_first)){
				if(type==0){
					Intent intent=new Intent(LiPeiActivity.this, MainActivity.class);
					intent.putExtra("type", R.id.main_home);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
					return;
				}else{
					Intent intent=new Intent(LiPeiActivity.this, MainActivity.class);
					intent.putExtra("type", R.id.main_mine);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
				}
			}
			}
		}
	}
	/**
	 * Asks the server whether the saved sid is still valid and acts on the answer. The wapsid
	 * parameter is always sent as 1. With an empty sid no request is sent and nothing is loaded.
	 */
	private void isLogin(){
		String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
		String url="http://m.claimsapp.example/api2/account/islogin?sid="+sid+"&wapsid="+1;
		if (!TextUtils.isEmpty(sid)) {
			HttpUtils hu = new HttpUtils();
			RequestParams rp=new RequestParams();
			// Two COOKIE headers: the SERVERID value with its name added here, and the saved
			// laravel_session string that already includes its name.
			rp.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
			rp.addHeader("COOKIE", getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", ""));
			hu.send(HttpRequest.HttpMethod.GET, url,rp,new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					T.showShort(LiPeiActivity.this,"网络连接错误");
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					String respose = arg0.result;
					Header[] allHeaders = arg0.getAllHeaders();
					if(null!=allHeaders && allHeaders.length>0){
						for (int i = 0; i < allHeaders.length; i++) {
							if(allHeaders[i].getValue().contains("SERVERID")){
								// substring(9) drops the 9 characters of "SERVERID=", so a header
								// value "SERVERID=abc; Path=/" is saved as "abc; Path=/".
								String serverid=allHeaders[i].getValue().substring(9);
								getSharedPreferences("servercookie", MODE_PRIVATE)
								.edit()
								.putString("SERVERID", serverid)
								.commit();
							}
						}
					}
					JSONObject obj = null;
					try {
						obj = new JSONObject(respose);
						int code = obj.optInt("code");
						// Only code 0 is acted on. Any other code, or a body that is not JSON,
						// leaves the WebView empty.
						if (code == 0) {
							JSONObject objdata = obj.optJSONObject("data");
							int is_login = objdata.optInt("is_login");
							//0 没有登陆 1 已登陆
							if (is_login == 1) {
								if(!TextUtils.isEmpty(url_first)){
									CookieSyncManager.createInstance(getApplicationContext());
									CookieManager cookieManager = CookieManager.getInstance();				
									cookieManager.setAcceptCookie(true);
									// The saved strings are passed as they are, so they must
									// already have the "name=value" form login gives them.
									cookieManager.setCookie(url_first, php);
									cookieManager.setCookie(url_first, laravel_session);
									cookieManager.setCookie(url_first, "SERVERID="+serverid);
									CookieSyncManager.getInstance().sync();
									mWebView.loadUrl(url_first);
									right.setVisibility(View.VISIBLE);
								}
							}else if(is_login==0){
								// times selects the recovery path: 0 logs in silently with the
								// saved credentials when both are set, 1 opens LoginActivity and
								// closes this screen, and any other value, including the default
								// -1, does nothing.
								int times=getSharedPreferences("logintype", MODE_PRIVATE).getInt("times", -1);
								if(times==0){
									SharedPreferences mellavo = getSharedPreferences("mellavo", MODE_PRIVATE);
									String phonenum=mellavo.getString("phonenum", "");
									String pwd=mellavo.getString("pwd", "");
									if(!TextUtils.isEmpty(phonenum) && !TextUtils.isEmpty(pwd)){
										login(phonenum, pwd);
									}
								}else if(times==1){
									Intent intent=new Intent(LiPeiActivity.this, LoginActivity.class);
									startActivity(intent);
									finish();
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


	//微信登录
	private void loginForWeiXin(){
		// Logs in with a token, openid and unionid saved under the "weixin" preferences. The sign
		// is the MD5 of those values and the timestamp joined by "#" with a fixed suffix, so the
		// server can recompute it from the posted fields.
		SharedPreferences sp=getSharedPreferences("weixin", MODE_PRIVATE);
		String access_token = sp.getString(
				"access_token", "");
		String openid = sp.getString(
				"openid", "");
		String unionid=sp.getString("unionid", "");

		long timestamp=System.currentTimeMillis();
		String str=access_token+"#"+openid+"#"+String.valueOf(timestamp)+"#"+unionid+"#YOUR_SIGN_SALT";
		String sign=MD5Util.MD5(str);

		String url="http://m.claimsapp.example/api2/account/wlogin";
		HttpUtils hu=new HttpUtils();
		RequestParams rp=new RequestParams();
		rp.addBodyParameter("access_token", access_token);
		rp.addBodyParameter("openid", openid);
		rp.addBodyParameter("unionid", unionid);
		rp.addBodyParameter("timestamp", String.valueOf(timestamp));
		rp.addBodyParameter("sign", sign);

		rp.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		hu.send(HttpRequest.HttpMethod.POST, url, rp,new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				String respose = arg0.result;
				Header[] allHeaders = arg0.getAllHeaders();
				String laravel_session=null,php=null,serverid=null;
				// Every response header value is scanned, not only Set-Cookie, and a later match
				// overwrites an earlier one. Trimming comes first, so the offsets 16, 10 and 9 are
				// the lengths of "laravel_session=", "PHPSESSID=" and "SERVERID=".
				if(null!=allHeaders && allHeaders.length>0){
					for (int i = 0; i < allHeaders.length; i++) {
						if(allHeaders[i].getValue().contains("laravel_session")){
							laravel_session=allHeaders[i].getValue().trim().substring(16);
						}
						if(allHeaders[i].getValue().contains("PHPSESSID")){
							php=allHeaders[i].getValue().trim().substring(10);
						}
						if(allHeaders[i].getValue().contains("SERVERID")){
							serverid=allHeaders[i].getValue().trim().substring(9);
						}
					}
				}
				//存储 cookie   无论登陆是否成功   都要存储
				getSharedPreferences("servercookie", MODE_PRIVATE)
				.edit()
				.putString("SERVERID", serverid)
				.commit();

				// Saved even when login fails. A cookie that was not found is saved as the text
				// "laravel_session=null" or "PHPSESSID=null", and a null serverid removes the
				// SERVERID key, as putString does with null.
				getSharedPreferences("appcookie", MODE_PRIVATE)
				.edit()
				.putString("laravel_session", "laravel_session="+laravel_session)
				.putString("PHPSESSID", "PHPSESSID="+php)
				.commit();

				JSONObject obj = null;
				try {
					obj = new JSONObject(respose);
					int code = obj.optInt("code");
					if (code == 0) {//登陆成功
						JSONObject objdata = obj.optJSONObject("data");
						String uid = objdata.optString("uid");
						String nickname = objdata.optString("nickname");
						String headimgurl = objdata.optString("headimgurl");
						String sid = objdata.optString("sid");
						String wapsid = objdata.optString("wapsid");

						SharedPreferences mellavo = getSharedPreferences("mellavo",
								MODE_PRIVATE);
						SharedPreferences.Editor edit = mellavo.edit();
						// Integer.valueOf throws on a uid that is not numeric. The broad catch
						// below swallows that, and then the page is not loaded.
						edit.putInt("uid", Integer.valueOf(uid));
						edit.putString("nickname", nickname);
						edit.putString("headimgurl", headimgurl);
						edit.putString("sid", sid);
						edit.putString("wapsid", wapsid);
						edit.commit();

						// Fields are read back from preferences rather than taken from the locals,
						// so they hold the "name=value" strings setCookie expects.
						LiPeiActivity.this.laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
						LiPeiActivity.this.php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
						LiPeiActivity.this.serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
						CookieSyncManager.createInstance(getApplicationContext());
						CookieManager cookieManager = CookieManager.getInstance();				
						cookieManager.setAcceptCookie(true);
						cookieManager.setCookie(url_first, LiPeiActivity.this.php);
						cookieManager.setCookie(url_first, LiPeiActivity.this.laravel_session);
						cookieManager.setCookie(url_first, "SERVERID="+LiPeiActivity.this.serverid);
						CookieSyncManager.getInstance().sync();
						mWebView.loadUrl(url_first);
						right.setVisibility(View.VISIBLE);
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Password login over HTTPS, signed like the other login: MD5 of phone number, password and
	 * timestamp joined by "#" with a fixed suffix. On success it replaces the whole "mellavo"
	 * preference file with the new session and credentials, then loads url_first with the new
	 * cookies.
	 */
	private void login(final String phonenum,final  String pwd){

		HttpUtils hu=new HttpUtils();
		String url="https://m.claimsapp.example/api2/account/auth";
		RequestParams rp=new RequestParams();
		rp.addBodyParameter("name",phonenum);
		rp.addBodyParameter("password", pwd);
		long timestamp=System.currentTimeMillis();
		rp.addBodyParameter("timestamp",String.valueOf(timestamp));
		String str=phonenum+"#"+pwd+"#"+String.valueOf(timestamp)+"#YOUR_SIGN_SALT";
		String sign=MD5Util.MD5(str);
		rp.addBodyParameter("sign",sign);
		rp.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		hu.send(HttpRequest.HttpMethod.POST, url,rp,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				String respose = arg0.result;
				Header[] allHeaders = arg0.getAllHeaders();
				String laravel_session=null,php=null,serverid=null;
				if(null!=allHeaders && allHeaders.length>0){
					for (int i = 0; i < allHeaders.length; i++) {
						if(allHeaders[i].getValue().contains("laravel_session")){
							laravel_session=allHeaders[i].getValue().trim().substring(16);
						}
						if(allHeaders[i].getValue().contains("PHPSESSID")){
							php=allHeaders[i].getValue().trim().substring(10);
						}
						if(allHeaders[i].getValue().contains("SERVERID")){
							serverid=allHeaders[i].getValue().trim().substring(9);
						}
					}
				}
				//存储 cookie   无论登陆是否成功   都要存储
				getSharedPreferences("servercookie", MODE_PRIVATE)
				.edit()
				.putString("SERVERID", serverid)
				.commit();

				// Same parsing and unconditional saving as the other login, so a failed attempt
				// still replaces the saved cookies.
				getSharedPreferences("appcookie", MODE_PRIVATE)
				.edit()
				.putString("laravel_session", "laravel_session="+laravel_session)
				.putString("PHPSESSID", "PHPSESSID="+php)
				.commit();

				JSONObject obj = null;
				try {
					obj = new JSONObject(respose);
					int code = obj.optInt("code");
					if (code == 0) {//登陆成功
						JSONObject objdata = obj.optJSONObject("data");
						String sid = objdata.optString("sid");
						int uid = objdata.optInt("uid");
						String headimgurl = objdata.optString("headimgurl");
						String nickname = objdata.optString("nickname");
						String wapsid = objdata.optString("wapsid");

						//清空原有值
						SharedPreferences mellavo = getSharedPreferences("mellavo", MODE_PRIVATE);
						// clear() wipes every key in "mellavo", including any not written back by
						// inputData, before the new values are stored.
						SharedPreferences.Editor edit = mellavo.edit();
						edit.clear();
						edit.commit();
						//重新赋值
						inputData(sid, uid, nickname, headimgurl,phonenum,pwd,wapsid);

						if(!TextUtils.isEmpty(url_first)){
							LiPeiActivity.this.laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
							LiPeiActivity.this.php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
							LiPeiActivity.this.serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
							CookieSyncManager.createInstance(getApplicationContext());
							CookieManager cookieManager = CookieManager.getInstance();				
							cookieManager.setAcceptCookie(true);
							cookieManager.setCookie(url_first, LiPeiActivity.this.php);
							cookieManager.setCookie(url_first, LiPeiActivity.this.laravel_session);
							cookieManager.setCookie(url_first, "SERVERID="+LiPeiActivity.this.serverid);
							CookieSyncManager.getInstance().sync();
							mWebView.loadUrl(url_first);
							right.setVisibility(View.VISIBLE);
						} 
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A network failure is silent: no message and no page load.
			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});
	}

	 
	/**
	 * Handles the "login" broadcast. onPageStarted stopped the login page and opened
	 * LoginActivity, so the URL recorded just before the first login URL is the page that led
	 * there. It is reloaded with the fresh cookies, or url_first is reloaded when no login page
	 * was ever seen.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isExit = false;
			for (int i = 0; i < urls.size(); i++) {
				if (urls.get(i).contains("/account/login")) {
					isExit = true;
					// Cookies are read at broadcast time, after the login screen saved them, not
					// from the fields set in onCreate.
					String laravel = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
					String php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
					getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
					String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
					CookieSyncManager.createInstance(getApplicationContext());
					CookieManager cookieManager = CookieManager.getInstance();				
					cookieManager.setAcceptCookie(true);
					cookieManager.setCookie(urls.get(i-1), php);
					cookieManager.setCookie(urls.get(i-1), laravel);
					cookieManager.setCookie(urls.get(i-1), "SERVERID="+serverid);
					CookieSyncManager.getInstance().sync();
					mWebView.loadUrl(urls.get(i-1));
					break;
				}
			}
			// 无任何登录页面
			if (!isExit) {
				String laravel = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
				String php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
				getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
				String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();				
				cookieManager.setAcceptCookie(true);
				cookieManager.setCookie(url_first, php);
				cookieManager.setCookie(url_first, laravel);
				cookieManager.setCookie(url_first, "SERVERID="+serverid);
				CookieSyncManager.getInstance().sync();
				mWebView.loadUrl(url_first);
			}
		}
	};


	
	/**
	 * Same logic as mReceiver, run for the "register_login" broadcast.
	 */
	private BroadcastReceiver mRegisterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isExit = false;
			for (int i = 0; i < urls.size(); i++) {
				if (urls.get(i).contains("/account/login")) {
					isExit = true;
					String laravel = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
					String php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
					getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
					String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
					CookieSyncManager.createInstance(getApplicationContext());
					CookieManager cookieManager = CookieManager.getInstance();				
					cookieManager.setAcceptCookie(true);
					cookieManager.setCookie(urls.get(i-1), php);
					cookieManager.setCookie(urls.get(i-1), laravel);
					cookieManager.setCookie(urls.get(i-1), "SERVERID="+serverid);
					CookieSyncManager.getInstance().sync();
					mWebView.loadUrl(urls.get(i-1));
					break;
				}
			}
			// 无任何登录页面
			if (!isExit) {
				String laravel = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
				String php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
				getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
				String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();				
				cookieManager.setAcceptCookie(true);
				cookieManager.setCookie(url_first, php);
				cookieManager.setCookie(url_first, laravel);
				cookieManager.setCookie(url_first, "SERVERID="+serverid);
				CookieSyncManager.getInstance().sync();
				mWebView.loadUrl(url_first);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the two registrations in onCreate.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mRegisterReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	/**
	 * Writes the session and the login credentials to "mellavo". isLogin reads phonenum and pwd
	 * from here for a silent login when times is 0.
	 */
	private void inputData(String sid, int uid, String nickname,
			String headimgurl,String name,String pwd,String wapsid) {
		SharedPreferences mellavo = getSharedPreferences("mellavo",
				MODE_PRIVATE);
		SharedPreferences.Editor edit = mellavo.edit();
		edit.putString("sid", sid);
		edit.putInt("uid", uid);
		edit.putString("nickname", nickname);
		edit.putString("headimgurl", headimgurl);
		edit.putString("phonenum", name);
		edit.putString("pwd", pwd);
		edit.putString("wapsid", wapsid);
		edit.commit();
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onBackPressed() {
		// WebView history is used first; only when it is empty does the user leave for
		// MainActivity, with the same tab choice as the title back button.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			if(type==0){
				Intent intent=new Intent(this, MainActivity.class);
				intent.putExtra("type", R.id.main_home);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}else{
				Intent intent=new Intent(this, MainActivity.class);
				intent.putExtra("type", R.id.main_mine);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
		}
	}


	private class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean override = false;
			if (url.startsWith("tel:")) {
				new AlertDialog.Builder(LiPeiActivity.this).setTitle("提示")
				.setMessage("点击确认拨打客服电话").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
						startActivity(intent);
					}
				}).setNegativeButton("取消",null).create().show();
				override = true;
			}
			return override;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shown on every page start and dismissed in onPageFinished.
			mydialog.show();
			urls.add(url);
			// Any login page is stopped and replaced by the native LoginActivity (type 14). All
			// three preference files and every WebView cookie are wiped, so the broadcast that
			// follows rebuilds the session from what LoginActivity saves.
			if(url.contains("/account/login")){
				view.stopLoading();
				Intent intent=new Intent(LiPeiActivity.this, LoginActivity.class);
				intent.putExtra("type", 14);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				getSharedPreferences("servercookie", MODE_PRIVATE).edit().clear().commit();
				getSharedPreferences("appcookie", MODE_PRIVATE).edit().clear().commit();
				getSharedPreferences("mellavo", MODE_PRIVATE).edit().clear().commit();
				// 清除所有cookie
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}
			if (!TextUtils.isEmpty(url)) {
				// Client parameters are added once per URL. The rebuilt URL is loaded again and
				// carries the marker, so its own onPageStarted skips it. Example:
				// ".../claims/index" becomes
				// ".../claims/index?client_type=android&pk_campaign=from_android&client_version=2.5".
				if (url.contains("m.claimsapp.example") && !url.contains("alipay.com") && !url.contains("pay/return") 
						&& !url.contains("client_type=android&pk_campaign=from_android") && !url.contains("pay.claimsapp.example") && !url.contains("http://m.claimsapp.example/pay/unionpayreturn")) {
					if(url.contains("?")){
					     url = url + "&client_type=android&pk_campaign=from_android"+ "&client_version=2.5";
					}else{
						// A URL with no "?" that contains "/pay/unionpayreturn" gets nothing
						// added, and the contains("?") check below then skips the reload.
						if(!url.contains("/pay/unionpayreturn")){
							url = url + "?client_type=android&pk_campaign=from_android"+ "&client_version=2.5";
						}
					}
					if (url.contains("?")) view.loadUrl(url);
				} 
				// Second host check: it uses a client_type=ios marker with version 2.3, and
				// excludes URLs containing "notice".
				if(url.contains("http://203.0.113.10:8008") && !url.contains("notice") && !url.contains("alipay.com")  && !url.contains("pay/return")
						&& !url.contains("client_type=ios&pk_campaign=from_android")){
					if(url.contains("?")){
					     url = url + "&client_type=ios&pk_campaign=from_android"+ "&client_version=2.3";
					}else{
						if(!url.contains("/pay/unionpayreturn")){
							url = url + "?client_type=ios&pk_campaign=from_android"+ "&client_version=2.3";
						}
					}
					if (url.contains("?")) view.loadUrl(url);
				
				}
			
				
				// Third host check, appending version 2.4.3 with the same android marker.
				if (url.contains("m.claimsportal.example") && !url.contains("alipay.com") && !url.contains("pay/return")
						&& !url.contains("client_type=android&pk_campaign=from_android")) {
					if(url.contains("?")){
					     url = url + "&client_type=android&pk_campaign=from_android"+ "&client_version=2.4.3";
					}else{
						if(!url.contains("/pay/unionpayreturn")){
							url = url + "?client_type=android&pk_campaign=from_android"+ "&client_version=2.4.3";
						}
					}
					if (url.contains("?")) view.loadUrl(url);
				} 
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mydialog.dismiss();
		}
	}

	/**
	 * Both overrides only call through to the default behaviour.
	 */
	private class MyChromeClient extends WebChromeClient{

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}


	}
	
	/**
	 * 'IMG' is quoted so it stays literal, giving "IMG_" plus date and time to the second and
	 * ".jpg". Two calls in the same second return the same name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and super is called only in that case. Request 1 crops the
		// camera file to 100 px, request 2 crops a picked image to 50 px, and request 3 uploads
		// the chosen image.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				startPhotoZoom(Uri.fromFile(tempFile), 100);
				break;
			case 2:
				if (data != null) {
					startPhotoZoom(data.getData(), 50);
				}
				break;
			case 3:
				if (data != null) {
					Uri photoUri = data.getData();
					if (photoUri != null) {
						final MyDialog dialog=MyDialog.createDialog(this);
						dialog.show();
						// Schemes other than file and content give null and hit the read-failure
						// message.
						File files=getFileByUri(photoUri);
						if (files == null) {
							dialog.dismiss();
							T.showShort(this, "图片读取失败，请重新选择");
							break;
						}
						long length = files.length();
						// Integer division to whole MiB, so the check rejects from 9 MiB up: 8.9
						// MiB gives 8 and passes, 9 MiB gives 9 and is refused.
						long lengthM = length/1024/1024;
						
						if (lengthM>8) {
							dialog.dismiss();
							T.showShort(this, "图片过大，请重新选择");
							break;
						}
						mWebView.addJavascriptInterface(new JSIntefaceForFile(),"data");
						SharedPreferences sp_appcookie = this.getSharedPreferences("appcookie", MODE_PRIVATE);
						String laravel = sp_appcookie.getString("laravel_session", "");
						String phpsessid = sp_appcookie.getString("PHPSESSID", "");
						
						SharedPreferences sp_servercookie = this.getSharedPreferences("servercookie", MODE_PRIVATE);
						String serverId = sp_servercookie.getString("SERVERID", "");
						// Builds one Cookie header "SERVERID=x;laravel_session=y;PHPSESSID=z".
						// Each saved string is cut at its first ";", so "laravel_session=abc;
						// path=/" sends only "laravel_session=abc".
						String serverCookie = "SERVERID="+serverId+";";
						String[] arr1 = laravel.split(";");
						RequestParams params=new RequestParams();
						params.setHeader("COOKIE", serverCookie+arr1[0]+";"+phpsessid.split(";")[0]);
						params.addBodyParameter("file", files);
						// order_id was set by the page through orderid.getOrderId, which
						// uploadImage requested before opening the picker.
						params.addBodyParameter("order_id", order_id);
						HttpUtils utils=new HttpUtils();
						String url="http://m.claimsapp.example/claims/ajaxUploadImage";
						utils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>() {

							@Override
							public void onFailure(HttpException arg0, String arg1) {
								dialog.dismiss();
								T.showShort(LiPeiActivity.this, "网络连接错误");
							}

							@Override
							public void onSuccess(ResponseInfo<String> arg0) {
								String json = arg0.result;
								JSONObject obj;
								try {
									obj = new JSONObject(json);
									int code = obj.optInt("code");
									if(code==0){
										Gson gson=new Gson();
										LipeiBean bean=gson.fromJson(json, LipeiBean.class);
										List<LipeiBean.LipeiBeanItem> lists = bean.getData();
										list_bean=lists;
										// Joins the returned image URLs with commas and no
										// trailing comma: items a, b, c give "a,b,c", and an empty
										// list gives "".
										StringBuilder sb=new StringBuilder();
										for (int i = 0; i < lists.size(); i++) {
											LipeiBean.LipeiBeanItem item = lists.get(i);
											String image = item.getImage();
											if(i==lists.size()-1){
												sb.append(image);
											}else{
												sb.append(image+",");
											}
										}
										String result=sb.toString();
										if(imgs!=null){
											imgs=null;
										}
										imgs=result;
										// Calls the page's androidSenddate once imgs holds the new
										// list, and send.sendData returns that list.
										mWebView.loadUrl("javascript:androidSenddate()");
										dialog.dismiss();
									}else{
										dialog.dismiss();
										// A non-zero code shows the server's message text.
										T.showShort(LiPeiActivity.this, obj.optString("message"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
									dialog.dismiss();
								}
								
							}
						});
					}
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Writes the bitmap as head.jpg at full JPEG quality in the SD card root, only when SDCardUtil
	 * reports a card. The finally block flushes and closes the stream even when opening it failed
	 * midway.
	 */
	private void setPicToView(Bitmap image) {
		if (SDCardUtil.hasSDCard()) {
			String sdcardPath = SDCardUtil.getSDCardPath() + File.separatorChar;
			FileOutputStream out = null;
			File file = new File(sdcardPath);
			file.mkdirs();// 创建文件夹
			String fileName = sdcardPath + "head.jpg";
			new File(fileName);

			try {
				out = new FileOutputStream(fileName);
				image.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void setPicToView(Intent data) {
		// Forwards the result's extras and data to a new launch of this same activity, using
		// request code 4.
		intent = new Intent(this, LiPeiActivity.class);
		if (data.getExtras() != null) {
			intent.putExtras(data.getExtras());
		}
		if (data.getData() != null) {
			intent.setData(data.getData());
		}
		startActivityForResult(intent, 4);
	}
	
	private void startPhotoZoom(Uri uri, int size) {
		// Asks a crop activity for a square crop (aspect 1:1) of size by size pixels. return-data
		// asks for the result in the reply Intent, which comes back under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
	/**
	 * Comma-joined image URLs from the latest upload; null until an upload succeeds.
	 */
	private String imgs;
	class JSInterfaceForImage {

		@JavascriptInterface
		public void uploadImage() {
			// Bridge methods run off the UI thread, so the WebView call and the activity start are
			// posted to it. The page is asked for the order id before the picker opens, so
			// order_id is normally set by the time the picked image is uploaded.
			LiPeiActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						mWebView.loadUrl("javascript:androidGetOrderId()");
						Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");  
						startActivityForResult(intent, 3);
					} catch (ActivityNotFoundException anf) {
						// No activity can handle this intent.
					}
				}
			});
		}
	}
	
	private String order_id;
	/**
	 * Posts the assignment to the UI thread, the same thread onActivityResult reads order_id on.
	 */
	class JSInterfaceForOrderId{
		@JavascriptInterface
		public void getOrderId(final String order_id){
			LiPeiActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					LiPeiActivity.this.order_id = order_id;
				}
			});
		}
	}
	
	class JSInterfaceForBack{
		@JavascriptInterface
		public String sendData(){
			LiPeiActivity.this.imgs = imgs;
			return imgs;
		}
	}
	
	private String file;
	/**
	 * Stores whatever string the page sends in file.
	 */
	class JSIntefaceForFile{
		@JavascriptInterface
		public void sendData(String string){
			file = string;
		}
	}

	private void showPopupWindow(final ValueCallback uploadMsg,final String acceptType){
		
		
		LinearLayout linearLayout=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.lipei_pop, null);
		Button btntake=(Button) linearLayout.findViewById(R.id.lipei_pop_take_photo);
		Button btnpick=(Button) linearLayout.findViewById(R.id.lipei_pop_pick_photo);
		
		btntake.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mUploadMsg != null) {
					mUploadMsg.onReceiveValue(null);
				}
				mUploadMsg = uploadMsg;
				
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(TextUtils.isEmpty(acceptType) ? "image/*" : acceptType);
				startActivityForResult(i, FILECHOOSER_RESULTCODE);
			}
		});
		
		btnpick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mUploadMsg != null) {
					mUploadMsg.onReceiveValue(null);
				}
				mUploadMsg = uploadMsg;
				
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(TextUtils.isEmpty(acceptType) ? "image/*" : acceptType);
				startActivityForResult(i, FILECHOOSER_RESULTCODE);
			}
		});
		// The window is built once and reused; later calls only show it again at the bottom of the
		// screen.
		if(popupWindow==null){
			popupWindow=new PopupWindow(this);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setContentView(linearLayout);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);  
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);  
			popupWindow.setAnimationStyle(R.style.popuStyle);
		}
		popupWindow.showAtLocation(btnpick, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	}

	/**
	 * Reads only the image bounds, then doubles the scale while either side is still at or above
	 * its limit. A 2000 x 3000 image goes 1, 2, 4, 8, since 2000/8 = 250 < 480 and 3000/8 = 375 <
	 * 960. An unreadable file reports -1 for both sides and gives 1.
	 */
	private static int getImageScale(String imagePath) {
		int w = 1;
		int h = 1;
		int scale = 1;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, option);
		w = option.outWidth;
		h = option.outHeight;
		while (true) {
			if (w / scale >= IMAGE_MAX_WIDTH || h / scale >= IMAGE_MAX_HEIGHT) {
				scale *= 2;
			} else {
				break;
			}
		}
		return scale;
	}
	
	@SuppressLint("NewApi")
	public File getFileByUri(Uri uri) {
		String path = null;
		// For a file URI the path is looked up in the MediaStore image table. The last matching
		// row's DATA replaces path, and index keeps that row's _ID.
		if ("file".equals(uri.getScheme())) {
			path = uri.getEncodedPath();
			if (path != null) {
				path = Uri.decode(path);
				ContentResolver cr = getContentResolver();
				StringBuffer buff = new StringBuffer();
				buff.append("(")
						.append(MediaStore.Images.ImageColumns.DATA)
						.append("=")
						.append("?")
						.append(")");
				Cursor cur = cr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.ImageColumns._ID,
								MediaStore.Images.ImageColumns.DATA },
						buff.toString(), new String[] { path }, null);
				int index = 0;
				int dataIdx = 0;
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					index = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
					index = cur.getInt(index);
					dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					path = cur.getString(dataIdx);
				}
				cur.close();
				if (index != 0) {
					Uri u = Uri.parse("content://media/external/images/media/"
							+ index);
				}
			}
			if (path != null) {
				return new File(path);
			}
		} else if ("content".equals(uri.getScheme())) {
		    // For a content URI the DATA column of the first row is the file path.
		    String[] proj = { MediaStore.Images.Media.DATA };
		    Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		    if (cursor.moveToFirst()) {
		         int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		         path = cursor.getString(column_index);
		    }
		    cursor.close();
		    return new File(path);
		}
		return null;
	}
}
