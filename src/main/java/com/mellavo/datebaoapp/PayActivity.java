/*
 * Opens a site order page for the order id passed in the Intent inside a WebView, once the user's
 * site session is confirmed. onCreate asks IsLogin whether the stored sid is still valid; if it
 * is, the saved PHPSESSID, laravel_session and SERVERID cookies are copied into the WebView's
 * CookieManager and url_pay is loaded, and if not, the login method recorded under logintype/times
 * is repeated before doing the same. The login helpers post credentials, pull session cookies from
 * the response headers, save them to the appcookie, servercookie and mellavo preference files and
 * reload the page, so those files are the state shared between login and page loading.
 * MyWebViewClient tags in-site URLs with client parameters and asks before dialing tel: links, and
 * the back button walks WebView history before returning to MyPolicyActivity_2. The remaining
 * members build and sign an Alipay order string and turn a payment result message into a toast.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.pay.PayResult;
import com.mellavo.datebaoapp.pay.SignUtils;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class PayActivity extends BaseActivity{
	private SystemBarTintManager tintManager;  
	
	@SuppressLint("HandlerLeak")
	private String laravel_session;// session
	private String php;//session
	/**
	 * Unlike the two cookie fields above, this holds only the bare SERVERID value, so every place
	 * that sets it as a cookie prefixes SERVERID= itself.
	 */
	private String serverid;// session
	private ImageView back;
	private WebView webview;
	private String url_pay;
	/**
	 * Order id from the launching Intent; it becomes the last path segment of url_pay.
	 */
	private String id;
	
	/**
	 * Message.what value that mHandler treats as a payment result; any other value is ignored.
	 */
	private static final int SDK_PAY_FLAG = 1;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		
		back = (ImageView) findViewById(R.id.pay_title_left);
		back.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.ECLAIR)  
			@Override
			public void onClick(View v) {
				// Walks back through the page history first, so the activity only closes when the
				// WebView is already on its first page.
				if (webview.canGoBack()) {
					webview.goBack();
				}else {
					Intent intent = new Intent(PayActivity.this, MyPolicyActivity_2.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
				}
			}
		});
		id = getIntent().getStringExtra("id");
		// The wapsid query value is read from prefs here, which is why the login callbacks below
		// rewrite it in place after a fresh login instead of rebuilding the URL.
		url_pay = "https://m.policyhub.example/order/newedit/"+id+"?wapsid="+getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("wapsid","")+"&client_type=ios&pk_campaign=from_android&client_version=2.3";
		
		webview = (WebView) findViewById(R.id.pay_web);
		// JavaScript must be on because the order and payment pages are script driven; the clients
		// below are attached before any URL is loaded so the first page already passes through
		// MyWebViewClient.
		webview.getSettings().setJavaScriptEnabled(true);  
		webview.getSettings().setSupportZoom(true);  
		webview.getSettings().setAppCacheEnabled(true);
		webview.setWebChromeClient(new MyChromeClient());
		webview.setWebViewClient(new MyWebViewClient());
		
		// These prefs hold name=value strings written by the login methods, so an empty default
		// here means no cookie was ever saved.
		SharedPreferences pref = getSharedPreferences("appcookie", Context.MODE_PRIVATE);
	 	laravel_session = pref.getString("laravel_session", "");
	 	php = pref.getString("PHPSESSID", "");
	 	
	 	SharedPreferences pref_server = getSharedPreferences("servercookie", Context.MODE_PRIVATE);
	 	serverid = pref_server.getString("SERVERID", "");
		
		if (!TextUtils.isEmpty(url_pay)) {
			String sid = getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
			
			// The session check decides which callback runs; url_pay is loaded from inside these
			// callbacks, so the page waits for the check to answer.
			IsLogin.getInstance().isLogin(PayActivity.this, sid,serverid, new LoginCallback() {
				//已登录
				@Override
				public void login() {
					Log.e("long", "已登录");
					T.showShort(PayActivity.this, "已登录");
					// createInstance has to come before CookieSyncManager.getInstance, which fails
					// if no instance was created.
					CookieSyncManager.createInstance(getApplicationContext());  
					CookieManager cookieManager = CookieManager.getInstance();  
					cookieManager.setAcceptCookie(true);

					cookieManager.setCookie(url_pay, php);
					cookieManager.setCookie(url_pay, laravel_session);
					cookieManager.setCookie(url_pay, "SERVERID="+getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID",""));// serverid
					// Syncing before loadUrl makes the stored cookies available to the very first
					// request of the page.
					CookieSyncManager.getInstance().sync();
					webview.loadUrl(url_pay);
				}
				//未登录，按上次的登录方式重新登录
				@Override
				public void unLogin() {
					// The default of -1 covers a device where no login type was ever saved; only 0
					// and 1 start a re-login, and any other value leaves the page unloaded.
					int times = getSharedPreferences("logintype", Context.MODE_PRIVATE).getInt("times", -1);
					if (times == 0) {
						IsLogin.getInstance().loginForCustom(PayActivity.this, new LoginForDo() {
							
							@Override
							public void doAfter() {
								// Re-reads the cookies because the login just replaced them in
								// appcookie; the fields still hold the values read in onCreate.
								php = getSharedPreferences("appcookie", Context.MODE_PRIVATE).getString("PHPSESSID", "");
								laravel_session = getSharedPreferences("appcookie", Context.MODE_PRIVATE).getString("laravel_session", "");
								// [^&]* stops at the next ampersand, so
								// ?wapsid=old&client_type=ios becomes ?wapsid=new&client_type=ios
								// and the other parameters stay as they were.
								url_pay = url_pay.replaceFirst("wapsid=[^&]*", "wapsid=" + getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("wapsid", ""));
								CookieSyncManager.createInstance(getApplicationContext());  
								CookieManager cookieManager = CookieManager.getInstance();  
								cookieManager.setAcceptCookie(true);

								cookieManager.setCookie(url_pay, php);
								cookieManager.setCookie(url_pay, laravel_session);
								cookieManager.setCookie(url_pay, "SERVERID="+getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID",""));// serverid
								CookieSyncManager.getInstance().sync();
								webview.loadUrl(url_pay);
							}
						});
					}else if (times == 1) {// 微信
						IsLogin.getInstance().loginForWeiXin(PayActivity.this, new LoginForDo() {
							
							@Override
							public void doAfter() {
								php = getSharedPreferences("appcookie", Context.MODE_PRIVATE).getString("PHPSESSID", "");
								laravel_session = getSharedPreferences("appcookie", Context.MODE_PRIVATE).getString("laravel_session", "");
								url_pay = url_pay.replaceFirst("wapsid=[^&]*", "wapsid=" + getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("wapsid", ""));
								CookieSyncManager.createInstance(getApplicationContext());  
								CookieManager cookieManager = CookieManager.getInstance();  
								cookieManager.setAcceptCookie(true);

								cookieManager.setCookie(url_pay, php);
								cookieManager.setCookie(url_pay, laravel_session);
								cookieManager.setCookie(url_pay, "SERVERID="+getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID",""));// serverid
								CookieSyncManager.getInstance().sync();
								webview.loadUrl(url_pay);
							}
						});
					}
				}
			});
			
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Returning false for every URL, tel: included, lets the WebView go on with the load;
			// for tel: the dialog only adds a confirm step before the call.
			if(url.startsWith("tel:")){ 
				 
                AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
                builder.setTitle("提示");
                builder.setMessage("点击确认拨打客服电话");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	
                    // ACTION_CALL dials at once without showing the dialer, which needs the
                    // CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse(url));
                    
                    startActivity(intent);
                }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
			}
			return false;// 代表加载新页面，覆盖当前页面
		}
			    
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Pages are reloaded with client parameters added; each check looks for the parameters
			// it adds, so the reloaded URL passes through here without being changed a second
			// time.
			if (!TextUtils.isEmpty(url)) {
				// 给站内页面补上客户端参数后重新加载
				if (url.contains("m.coverage.example")) {
					// Pages of the other site host get the client_type=ios marker, except for
					// Alipay pages and payment return pages.
					if (!(url.contains("alipay.com")) 
							&& !(url.contains("pay/return")) 
							&& !url.contains("client_type=ios&pk_campaign=from_android")) {
						if (url.contains("?")) {
							url += "&client_type=ios&pk_campaign=from_android";
						}else {
							url += "?client_type=ios&pk_campaign=from_android";
						}
						webview.loadUrl(url);
					}
				}
				if (url.contains("m.policyhub.example")) {
					if (!(url.contains("alipay.com")) 
						&& (!url.contains("pay/return")
						&& !url.contains("client_type=android&pk_campaign=from_android")
						&& !url.contains("pay.policyhub.example")
						&& !url.contains("http://m.policyhub.example/pay/unionpayreturn"))) {
						if (url.contains("?")) {
							url += "&client_type=android&pk_campaign=from_android&client_version=2.5";
						}else {
							// A unionpayreturn URL without a query string is left unchanged, so
							// the check below finds no question mark and does not reload it.
							if(!url.contains("/pay/unionpayreturn")){
								url += "?client_type=android&pk_campaign=from_android&client_version=2.5";
							}
							
						}
						// Only reloads when a query string is present, which here means the
						// parameters were just appended.
						if (url.contains("?")) view.loadUrl(url);
						
					}
					
					
				}
			}
			super.onPageStarted(view, url, favicon);
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}	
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
	
	/**
	 * The four constants are the Alipay partner id, seller account and RSA key pair used by
	 * getOrderInfo and sign.
	 */
	public static final String PARTNER = "";
	public static final String SELLER = "";
	public static final String RSA_PRIVATE = "";
	public static final String RSA_PUBLIC = "";
	
	@SuppressWarnings("deprecation")
	public String getSignType() {
		// Returns the sign_type pair in the same key="value" form that getOrderInfo builds.
		return "sign_type=\"RSA\"";
	}

	public String sign(String content) {
		// SignUtils signs the order string with RSA_PRIVATE; the input must be the exact string
		// from getOrderInfo, since any change to it changes the signature.
		return SignUtils.sign(content, RSA_PRIVATE);
	}
	
	/**
	 * Builds the order as key="value" pairs joined by ampersands, each value wrapped in double
	 * quotes, with a new out_trade_no on every call.
	 */
	public String getOrderInfo(String subject, String body, String price) {

		// 合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";

		// 卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + getOutTradeNo() + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + "http://notify.msp.hk/notify.htm"
				+ "\"";

		// 接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间：30分钟
		orderInfo += "&it_b_pay=\"30m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		return orderInfo;
	}

	// 订单号：当前时间 + 随机数，截取前15位
		public String getOutTradeNo() {
			// MMddHHmmss gives ten digits, so the first ten characters of the order number are the
			// month, day and time and the rest comes from the random number.
			SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
					Locale.getDefault());
			Date date = new Date();
			String key = format.format(date);
			
			Random r = new Random();
			key = key + r.nextInt();
			// Worked example: time 0314153045 plus nextInt 1234567890 gives 03141530451234567890,
			// and the first 15 characters give 031415304512345.
			key = key.substring(0, 15);
			return key;
		}
	/**
	 * Receives the raw result string in msg.obj; PayResult parses it and only resultStatus is used
	 * to pick the toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT)
							.show();
					
				} else {
					// "8000"代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(PayActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else {
						// 其他值判断为支付失败
						Toast.makeText(PayActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			default:
				break;
			}
		};
	};
	
	
	private void isLogin(){
		String sid = getSharedPreferences("mellavo", Context.MODE_PRIVATE).getString("sid", "");
		// Asks the server whether the stored sid is still logged in and, through the same chain as
		// onCreate, either loads the page or logs in again.
		String url = "http://m.policyhub.example/api2/account/islogin?sid="+sid+"&wapsid=1";
		HttpUtils  httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// Sends the load balancer SERVERID and the saved laravel_session string as two COOKIE
		// headers on the request.
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID",""));
		SharedPreferences pref = getSharedPreferences("appcookie", Context.MODE_PRIVATE);
		params.addHeader("COOKIE", pref.getString("laravel_session", ""));
		httpUtils.send(HttpRequest.HttpMethod.GET, url , params ,new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
			}
	
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Header[] allHeaders = responseInfo.getAllHeaders();
				//拿cookies
		    	if (allHeaders!=null&&allHeaders.length>0) {
					for (int i = 0; i < allHeaders.length; i++) {
						if ((allHeaders[i].getValue()).contains("SERVERID")) {
							// Drops the length of the SERVERID= prefix, so a value of SERVERID=abc
							// is stored as abc; it relies on the header value starting with that
							// name.
							String serverid = allHeaders[i].getValue().substring("SERVERID=".length());
							getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit().putString("SERVERID", serverid).commit();
						}
					}
		    	}
		    	try {
					JSONObject obj = new JSONObject(result);
					// optInt returns 0 when the key is missing, so a body without code takes the
					// same branch as code 0.
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject data_obj = obj.optJSONObject("data");
						int is_login = data_obj.optInt("is_login");
						if (is_login == 1) {//已登录
							CookieSyncManager.createInstance(getApplicationContext());  
							CookieManager cookieManager = CookieManager.getInstance();  
							cookieManager.setAcceptCookie(true);

							cookieManager.setCookie(url_pay, php);
							cookieManager.setCookie(url_pay, laravel_session);
							cookieManager.setCookie(url_pay, "SERVERID="+getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID",""));// serverid
							CookieSyncManager.getInstance().sync();
							webview.loadUrl(url_pay);
							
							
						}else if (is_login == 0) {
							// Same login type switch as onCreate: 0 is the phone number login and
							// 1 is the WeChat login.
							int times = getSharedPreferences("logintype", Context.MODE_PRIVATE).getInt("times", -1);
							if (times == 0) {//手机号
								//读取本地登录信息，自动登录
								SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
								String name = sp.getString("phonenum", "");
								String pwd = sp.getString("pwd", "");
								// The automatic phone login only runs when both a phone number and
								// a password were saved by an earlier login.
								if (!(TextUtils.isEmpty(name)) && !(TextUtils.isEmpty(pwd))) {
									login(name, pwd);
								}
							}else if (times == 1) {//微信授权登录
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
	/**
	 * Logs in with phone number and password, saves the returned cookies and account data, then
	 * loads url_pay with the new cookies.
	 */
	private void login(final String name,final String pwd){
		HttpUtils httpUtils = new HttpUtils();
		String url = "https://m.policyhub.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", name);
		params.addBodyParameter("password", pwd);
		long currentTimeMillis = System.currentTimeMillis();
		params.addBodyParameter("timestamp",String.valueOf(currentTimeMillis));
		// The sign is the MD5 of name#password#timestamp#salt, with the same timestamp sent in the
		// body, so the string and the timestamp field must match.
		String s = name + "#" + pwd + "#" + String.valueOf(currentTimeMillis)+ "#" + "YOUR_SIGN_SALT";
		String md5 = MD5Util.MD5(s);
		params.addBodyParameter("sign", md5);
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID",""));
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				String result = response.result;
				Header[] allHeaders = response.getAllHeaders();
				// These locals shadow the fields of the same names; the fields are set from prefs
				// after the save below.
				String laravel_session = null;
				String php = null;
				String serverid = null;
				//拿cookies
		    	if (allHeaders!=null&&allHeaders.length>0) {
					for (int i = 0; i < allHeaders.length; i++) {
						if ((allHeaders[i].getValue()).contains("laravel_session")) {
							// Headers are scanned in order, so when several mention the same
							// cookie the last one wins; trim removes leading spaces before the
							// prefix is cut off.
							laravel_session = allHeaders[i].getValue().trim().substring("laravel_session=".length());
				    	}
						if ((allHeaders[i].getValue()).contains("PHPSESSID")) {
							php = allHeaders[i].getValue().trim().substring("PHPSESSID=".length());
						}
						if ((allHeaders[i].getValue()).contains("SERVERID")) {
							serverid = allHeaders[i].getValue().trim().substring("SERVERID=".length());
						}
					}
		    	}
		    	getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit().putString("SERVERID", serverid).commit();
		    	// The cookies are stored with their names put back in front, which is the
		    	// name=value form onCreate and setCookie expect.
		    	getSharedPreferences("appcookie", Context.MODE_PRIVATE).edit().putString("laravel_session", "laravel_session="+laravel_session).putString("PHPSESSID", "PHPSESSID="+php).commit();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject data_json = obj.optJSONObject("data");
						String sid = data_json.optString("sid");
						int uid = data_json.optInt("uid");
						String headimgurl = data_json.optString("headimgurl");
						String nickname = data_json.optString("nickname");
						String wapsid = data_json.optString("wapsid");
						//清掉之前有的数据
						SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						// The whole mellavo file is cleared before inputData writes it again, so
						// only the seven keys inputData sets are left after a login.
						edit.clear();
						edit.commit();
						
						inputData(sid, uid, nickname, headimgurl, name, pwd,wapsid);
						if (!TextUtils.isEmpty(url_pay)) {
							SharedPreferences pref = getSharedPreferences("appcookie", Context.MODE_PRIVATE);
						 	PayActivity.this.laravel_session = pref.getString("laravel_session", "");
						 	PayActivity.this.php = pref.getString("PHPSESSID", "");
						 	
						 	SharedPreferences pref_server = getSharedPreferences("servercookie", Context.MODE_PRIVATE);
						 	// This assigns the callback's local serverid, not the field; the
						 	// SERVERID cookie below uses the value just read back from prefs.
						 	serverid = pref_server.getString("SERVERID", "");
						 	CookieSyncManager.createInstance(getApplicationContext());  
								CookieManager cookieManager = CookieManager.getInstance();  
								cookieManager.setAcceptCookie(true);

								cookieManager.setCookie(url_pay, PayActivity.this.php);
								cookieManager.setCookie(url_pay, PayActivity.this.laravel_session);
								cookieManager.setCookie(url_pay, "SERVERID="+serverid);// serverid
							CookieSyncManager.getInstance().sync();
							webview.loadUrl(url_pay);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
	
	/**
	 * Saves the account data and credentials in mellavo; the phonenum and pwd stored here are what
	 * isLogin reads for the next automatic login.
	 */
	private void inputData(String sid, int uid, String nickname, String headimgurl, String phonenum, String pwd,String wapsid) {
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
	@TargetApi(Build.VERSION_CODES.ECLAIR)  
	@Override
	public void onBackPressed() {
		// Behaves like the title bar back button: it goes back in page history first and only
		// leaves for MyPolicyActivity_2 on the first page.
		if (webview.canGoBack()) {
			webview.goBack();
		}else {
			Intent intent = new Intent(PayActivity.this, MyPolicyActivity_2.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
	}
	
	
	/**
	 * Logs in again with the WeChat access_token, openid and unionid saved earlier, then stores
	 * the new session and reloads url_pay.
	 */
	private void loginForWeiXin() {
		SharedPreferences preferences = getSharedPreferences("weixin", MODE_PRIVATE);
		String access_token = preferences.getString("access_token", "");
		String openid = preferences.getString("openid", "");
		String unionid = preferences.getString("unionid", "");
		
		long currentTimeMillis = System.currentTimeMillis();
		String timestamp = String.valueOf(currentTimeMillis);
		// The field order differs from login(): timestamp comes before unionid, and reordering the
		// parts changes the digest.
		String str = access_token + "#" + openid + "#" + timestamp + "#" + unionid +"#" + "YOUR_SIGN_SALT";
		String sign = MD5Util.MD5(str);
		
		String  url = "http://m.policyhub.example/api2/account/wlogin";
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("access_token", access_token);
		params.addBodyParameter("openid", openid);
		params.addBodyParameter("unionid", unionid);
		params.addBodyParameter("timestamp", timestamp);
		params.addBodyParameter("sign", sign);
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID",""));

		
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String laravel_session = null;
				String php = null;
				String serverid = null;
				
				String result = responseInfo.result;
				Header[] allHeaders = responseInfo.getAllHeaders();
				//拿cookies
		    	if (allHeaders!=null&&allHeaders.length>0) {
					for (int i = 0; i < allHeaders.length; i++) {
						if ((allHeaders[i].getValue()).contains("laravel_session")) {
							laravel_session = allHeaders[i].getValue().trim().substring("laravel_session=".length());
				    	}
						if ((allHeaders[i].getValue()).contains("PHPSESSID")) {
							php = allHeaders[i].getValue().trim().substring("PHPSESSID=".length());
						}
						if ((allHeaders[i].getValue()).contains("SERVERID")) {
							serverid = allHeaders[i].getValue().trim().substring("SERVERID=".length());
						}
					}
		    	}
		    	// Cookie handling matches login(): the bare SERVERID goes to servercookie and the
		    	// other two are saved with their names in front.
		    	getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit().putString("SERVERID", serverid).commit();
		    	getSharedPreferences("appcookie", Context.MODE_PRIVATE).edit().putString("laravel_session", "laravel_session="+laravel_session).putString("PHPSESSID", "PHPSESSID="+php).commit();
		    	
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject data_json = obj.optJSONObject("data");
						String uid = data_json.optString("uid");
						String nickname = data_json.optString("nickname");
						String headimgurl = data_json.optString("headimgurl");
						String sid = data_json.optString("sid");
						String wapsid = data_json.optString("wapsid");
						
						// Unlike login(), this updates the mellavo file without clearing it, so
						// the saved phone number and password stay as they were.
						SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						// uid comes back as a string here; Integer.valueOf fails on a non-numeric
						// value, and the catch below, which takes any Exception, then skips the
						// page load.
						edit.putInt("uid", Integer.valueOf(uid));
						edit.putString("nickname", nickname);
						edit.putString("headimgurl", headimgurl);
						edit.putString("sid", sid);
						edit.putString("wapsid", wapsid);
						edit.commit();
						
						SharedPreferences pref = getSharedPreferences("appcookie", Context.MODE_PRIVATE);
					 	PayActivity.this.laravel_session = pref.getString("laravel_session", "");
					 	PayActivity.this.php = pref.getString("PHPSESSID", "");
					 	
					 	SharedPreferences pref_server = getSharedPreferences("servercookie", Context.MODE_PRIVATE);
					 	serverid = pref_server.getString("SERVERID", "");
					 	CookieSyncManager.createInstance(getApplicationContext());  
							CookieManager cookieManager = CookieManager.getInstance();  
							cookieManager.setAcceptCookie(true);

							cookieManager.setCookie(url_pay, PayActivity.this.php);
							cookieManager.setCookie(url_pay, PayActivity.this.laravel_session);
							cookieManager.setCookie(url_pay, "SERVERID="+serverid);// serverid
						CookieSyncManager.getInstance().sync();
						webview.loadUrl(url_pay);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
}
