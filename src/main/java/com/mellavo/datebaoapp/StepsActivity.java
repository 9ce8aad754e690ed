/*
 * Shows a step-count web page in a WebView and reports the device's step total to a server. On
 * start, if no wapsid is stored, WebView cookies are cleared and the page loads directly.
 * Otherwise today's count from MellavoApplication.steps is saved to the local StepData table, the
 * session is checked, and counts are posted before isLogin copies stored session cookies into the
 * WebView and loads url_first. When the server reports the session has ended, a phone or WeiXin
 * login runs, rewrites the stored sid and cookies, and reloads the page. Pages pass share data
 * through two JavaScript bridges that drive a bottom share popup, and back navigation walks
 * WebView history before returning to MainActivity.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.steps.DbUtils;
import com.mellavo.datebaoapp.steps.StepData;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SortUtil;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.MyDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class StepsActivity extends BaseActivity{

	private TextView title;
	private TextView right;
	private ImageView back;
	private MyDialog mydialog;
	private WebView mWebView;
	/**
	 * Read from the launching Intent's "type" extra, defaulting to -1. A value of 0 returns the
	 * user to the home tab; any other value, including -1, returns to the mine tab.
	 */
	private int type;
	/**
	 * These four share fields are filled by the page through the fmlong bridge's getShare and read
	 * when the title bar share button is tapped. They stay null until the page calls getShare.
	 */
	private String shareImgurl;
	private String shareInfo;
	private String shareTitle;
	private String shareUrl;
	private ArrayList<String> list =new ArrayList<String>();
	/**
	 * Each non-empty URL seen in onPageStarted is appended here after any client parameters have
	 * been added to it.
	 */
	private List<String> urls=new ArrayList<String>();
	/**
	 * Cookie strings cached from SharedPreferences. After a fresh login they are reread and set on
	 * the WebView for url_first.
	 */
	private String laravel_session;
	private String wapsid;
	private String php;
	/**
	 * Entry page of the step feature. Cookies are attached to it and it is reloaded once a session
	 * is confirmed, and goBack leaves the activity when its history reaches it.
	 */
	private String url_first;
	private String serverid;
	/**
	 * Static snapshot of the WebView history, taken by goBack. Because it is static, it belongs to
	 * the class rather than to one activity instance.
	 */
	public static WebBackForwardList lists;
	private View parent;
	private PopupWindow pop;
	private View popView;
	private TextView qq,weixin,circle,sina,copy;
	/**
	 * Today's date as yyyy-MM-dd. It is set in onCreate and used by save to find today's row.
	 */
	private static String CURRENTDATE ="";
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_steps);
		type = getIntent().getIntExtra("type",-1);
		title=(TextView)findViewById(R.id.title_txt);
		title.setText("步劳而获");

		back = (ImageView)findViewById(R.id.title_left);
		right = (TextView)findViewById(R.id.title_right);
		parent = findViewById(R.id.health_root);
		// The title bar back arrow steps back in page history first. It leaves for MainActivity,
		// on the tab chosen by type, only when there is nothing left to go back to; onBackPressed
		// repeats the same rule.
		back.setOnClickListener(new OnClickListener() {
			
			@TargetApi(Build.VERSION_CODES.ECLAIR) 
			@Override
			public void onClick(View v) {
				if(mWebView.canGoBack()){
					mWebView.goBack();
				}else{
					if (type==0) {
						Intent intent=new Intent(StepsActivity.this,MainActivity.class);
						intent.putExtra("type", R.id.main_home);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
					}else {
						Intent intent=new Intent(StepsActivity.this,MainActivity.class);
						intent.putExtra("type", R.id.main_mine);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
					}
				}
			}
		});
		mydialog=MyDialog.createDialog(this);
		// Must be set before save runs, because save looks up today's row by this value.
		CURRENTDATE=getTodayDate();
		mWebView = (WebView) findViewById(R.id.steps_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Two bridges are exposed to page scripts: fmlong only stores share fields, while long
		// opens the share popup at once.
		mWebView.addJavascriptInterface(new JSInterfaceForSteps(), "fmlong");
		mWebView.addJavascriptInterface(new JSInterfaceForShare(), "long"); 
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.setWebChromeClient(new MyChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		String url="http://m.app.example/healthstep/index";
		// Session values saved by earlier logins. A missing key reads as an empty string.
		laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
		php = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
		wapsid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
		getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		url_first="http://m.app.example/healthstep/index";
		serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
		// Without a wapsid, the WebView starts with no cookies and loads the page directly, and
		// any login redirect is handled in onPageStarted. With a wapsid, the step count is stored
		// and uploaded first, and the page is loaded later by isLogin.
		if (TextUtils.isEmpty(wapsid)) {
			CookieSyncManager.createInstance(this.getApplicationContext());
			CookieManager.getInstance().removeAllCookie();
			mWebView.loadUrl(url);
		}else {
			// The progress dialog stays visible until a request callback or a finished page
			// dismisses it.
			mydialog.show();
			save();
			updateStepsByActivity();
			
		}
	}
	
	   /**
	    * Stores MellavoApplication.steps as today's count. A StepData row is inserted for
	    * CURRENTDATE when none exists, the step field is overwritten when exactly one exists, and
	    * IllegalArgumentException is thrown out of onCreate when two or more rows share the date.
	    * For example, with 3200 steps and no row for today, a row with today=CURRENTDATE and step
	    * "3200" is inserted.
	    */
	   private void save() {
		   DbUtils.createDb(this, "mellavo");
		   int tempStep = MellavoApplication.steps;
		   List<StepData> list = DbUtils.getQueryByWhere(StepData.class, "today", new String[]{CURRENTDATE});
		   DbUtils.getQueryAll(StepData.class);
			if(list.size() == 0 || list.isEmpty()){
				StepData step = new StepData();
				step.setToday(CURRENTDATE);
				// The count is kept as a string in the table, so readers must parse it back.
				step.setStep(tempStep+"");
				DbUtils.insert(step);
			}else if(list.size() == 1){
				StepData current = list.get(0);
				current.setStep(tempStep+"");
				DbUtils.update(current);
			}else{
				throw new IllegalArgumentException("系统发生未知错误");
			}
		}
	   
	   /**
	    * Posts step counts only when a sid is stored; with an empty sid nothing is sent. IsLogin
	    * decides which callback runs. login() goes straight to updateStepsByOld with the current
	    * sid. unLogin() first logs in again using the method recorded under logintype/times: 0
	    * uses loginForCustom, 1 uses loginForWeiXin, and any other value does nothing.
	    */
	   private void updateStepsByActivity(){
		   
		   final String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		   final int steps = MellavoApplication.steps;
		   if (!TextUtils.isEmpty(sid)) {
			   final String serverid = getSharedPreferences("servercookie",MODE_PRIVATE).getString("SERVERID", "");

			   IsLogin.getInstance().isLogin(StepsActivity.this, sid, serverid, new LoginCallback() {
				   
				   @SuppressWarnings("unused")
				   @Override
				   public void unLogin() {
					   final SharedPreferences sp=getSharedPreferences("logintype",MODE_PRIVATE);
					   int type = sp.getInt("times",-1);
					   if (type==0) {
						   IsLogin.getInstance().loginForCustom(StepsActivity.this, new LoginForDo() {
							   
							   @Override
							   public void doAfter() {
								   // Read inside doAfter, after the login has run, instead of
								   // reusing the outer sid captured before the login.
								   String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
								   check();
								   updateStepsByOld(sid);
							   }
						   });
					   }else if(type==1){
						   IsLogin.getInstance().loginForWeiXin(StepsActivity.this, new LoginForDo() {
							   
							   @Override
							   public void doAfter() {
								   String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
								   check();
								   updateStepsByOld(sid);
							   }
						   });
					   }
				   }
				   
				   @Override
				   public void login() {
					   check();
					   updateStepsByOld(sid);
				   }
			   });
		   }
		   
	   } 
	   
	   /**
	    * Returns today's stored step count as a string, for example "3200" when one row holds that
	    * value. It returns "0" when no row exists for today and null when more than one row
	    * exists. The query by id does not change the list checked below, so the one-row branch
	    * always returns the step of today's row.
	    */
	   private String check(){
		   Class<StepData> entity = StepData.class;
		   String CURRENTDATE = getTodayDate();
		   List<StepData> list = DbUtils.getQueryByWhere(entity, "today", new String[]{CURRENTDATE});
		   String result = null;
		   if(list.size() == 0 || list.isEmpty()){
			   result=0+"";
			   
		   }else if(list.size() == 1){
			   Class<StepData> entity2 = StepData.class;
			   int id = list.get(0).getId();
			   DbUtils.getQueryByWhere(entity2, "id",new Integer[]{id});
			   if(list.size() == 0 || list.isEmpty()){
				   result = 0+"";
			   }else if(list.size() == 1){
				   StepData step = list.get(0);
				   result = step.getStep();
			   }
		   }
		   return result;
	   }
	   
	   /**
	    * Formats the current device clock in the default time zone as a four-digit year, two-digit
	    * month and two-digit day joined by hyphens.
	    */
	   private String getTodayDate(){
		   Date date = new Date(System.currentTimeMillis());
		   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		   return sdf.format(date);
	   }
	   
	   /**
	    * First sends the count of the StepData row whose id is one below today's row, tagged with
	    * that row's own date, then always follows with updateSteps for today's live count. When
	    * today has no row, or no row has the preceding id, only today's count is sent. With two or
	    * more rows for today nothing is sent. A failed request, a JSON reply and a non-JSON reply
	    * all lead to updateSteps.
	    */
	   private void updateStepsByOld(final String sid){
		   Class<StepData> entity = StepData.class;
		   String CURRENTDATE = getTodayDate();
		   List<StepData> list = DbUtils.getQueryByWhere(entity, "today", new String[]{CURRENTDATE});
		   if(list.size() == 0 || list.isEmpty()){
			   updateSteps(sid,MellavoApplication.steps);
		   }else if(list.size() == 1){
			   // Preceding id: if today's row has id 5, the row with id 4 is fetched.
			   int id = list.get(0).getId()-1;
			   list.get(0).getToday();
			   Class<StepData> entity2 = StepData.class;
			   StepData step = DbUtils.getQueryByWhere(entity2, id);
			   if(step == null){
				   updateSteps(sid,MellavoApplication.steps);
			   }else{
				   String steps = step.getStep();
				   String day = step.getToday();
				   String str = "http://m.app.example/api2/health/insert_step";
				   String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
				   HttpUtils httpUtils = new HttpUtils();
				   RequestParams params = new RequestParams();
				   params.addHeader("COOKIE", "SERVERID="+serverid);
				   params.addBodyParameter("sid", sid);
				   long time = System.currentTimeMillis();
				   params.addBodyParameter("timestamp", String.valueOf(time));
				   // Sends double the stored count, so a stored "1500" becomes step_num 3000.
				   // Integer.valueOf throws NumberFormatException if the stored step is not a
				   // whole number.
				   params.addBodyParameter("step_num", String.valueOf((Integer.valueOf((steps)))*2));
				   params.addBodyParameter("step_date",day);
				   params.addBodyParameter("source", "android");
				   // The signature map holds the same five fields and values as the body. It goes
				   // through SortUtil.sortHashMap and then MD5Util.MD5 to produce sign, so a field
				   // added to params but not to this map is left out of the signature.
				   HashMap<String, String> map = new HashMap<String, String>();
				   map.put("sid", sid);
				   map.put("timestamp", String.valueOf(time));
				   map.put("step_num", String.valueOf((Integer.valueOf((steps)))*2));
				   map.put("step_date", day);
				   map.put("source", "android");
				   String sign = MD5Util.MD5(SortUtil.sortHashMap(map));
				   params.addBodyParameter("sign", sign);
				   httpUtils.send(HttpRequest.HttpMethod.POST, str, params, new RequestCallBack<String>() {
					   
					   @Override
					   public void onFailure(HttpException arg0, String arg1) {
						   updateSteps(sid, MellavoApplication.steps);
					   }
					   
					   @Override
					   public void onSuccess(ResponseInfo<String> arg0) {
						   // Dismissed here, before updateSteps starts its own request.
						   mydialog.dismiss();
						   String result = arg0.result;
						   Header[] headers = arg0.getAllHeaders();
						   if (headers!=null&&headers.length>0) {
							   for (int i = 0; i < headers.length; i++) {
								   // Any header whose value mentions SERVERID replaces the stored
								   // SERVERID with that value minus its first nine characters, the
								   // length of "SERVERID=". For example, "SERVERID=abc" stores
								   // "abc". If several headers match, the last one wins.
								   if (headers[i].getValue().contains("SERVERID")) {
									   String value = headers[i].getValue();
									   String server = value.substring(9);
									   SharedPreferences.Editor editor = getSharedPreferences("servercookie",MODE_PRIVATE).edit();
									   editor.putString("SERVERID", server).commit();
								   }
							   }
						   }
						   try {
							   // The response is parsed only to choose a branch, and both branches
							   // call updateSteps. The try branch rereads the sid from
							   // preferences; the catch branch uses the sid passed in.
							   new JSONObject(result);
							   String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
							   int steps = MellavoApplication.steps;
							   updateSteps(sid, steps);
						   } catch (JSONException e) {
							   e.printStackTrace();
							   updateSteps(sid, MellavoApplication.steps);
						   }
					   }
				   });
			   }
		   }
	   }
	   
	   /**
	    * Posts today's date and twice the given count to insert_step, signed the same way as
	    * updateStepsByOld, then calls isLogin whatever the outcome. Before building the request it
	    * sleeps 500 ms on the calling thread.
	    */
	   private void updateSteps(String sid,int steps){
		   try {
			   Thread.sleep(500);
		   } catch (InterruptedException e) {
			   e.printStackTrace();
		   }
		   String str = "http://m.app.example/api2/health/insert_step";
		   String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
		   HttpUtils httpUtils = new HttpUtils();
		   RequestParams params = new RequestParams();
		   params.addHeader("COOKIE", "SERVERID="+serverid);
		   params.addBodyParameter("sid", sid);
		   long time = System.currentTimeMillis();
		   params.addBodyParameter("timestamp", String.valueOf(time));
		   // For example, steps=1200 gives step_num 2400, and the same doubled value goes into the
		   // signed map below.
		   params.addBodyParameter("step_num", String.valueOf(steps*2));
		   // step_date is taken from the clock again here, in the same format getTodayDate uses.
		   Date date = new Date(System.currentTimeMillis());
		   SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		   String step_date = sdf.format(date);
		   params.addBodyParameter("step_date",step_date);
		   params.addBodyParameter("source", "android");
		   HashMap<String, String> map = new HashMap<String, String>();
		   map.put("sid", sid);
		   map.put("timestamp", String.valueOf(time));
		   map.put("step_num", String.valueOf(steps*2));
		   map.put("step_date", step_date);
		   map.put("source", "android");
		   String sign = MD5Util.MD5(SortUtil.sortHashMap(map));
		   params.addBodyParameter("sign", sign);
		   httpUtils.send(HttpRequest.HttpMethod.POST, str, params, new RequestCallBack<String>() {
			   
			   @Override
			   public void onFailure(HttpException arg0, String arg1) {
				   // A failed upload still proceeds to isLogin, so the session check and the page
				   // load still happen.
				   isLogin();
			   }
			   
			   @Override
			   public void onSuccess(ResponseInfo<String> arg0) {
				   String result = arg0.result;
				   Header[] headers = arg0.getAllHeaders();
				   if (headers!=null&&headers.length>0) {
					   for (int i = 0; i < headers.length; i++) {
						   // Same SERVERID refresh as after the earlier upload: the first nine
						   // characters are dropped and the last match is kept.
						   if (headers[i].getValue().contains("SERVERID")) {
							   String value = headers[i].getValue();
							   String server = value.substring(9);
							   SharedPreferences.Editor editor = getSharedPreferences("servercookie",MODE_PRIVATE).edit();
							   editor.putString("SERVERID", server).commit();
						   }
					   }
				   }
				   try {
					   new JSONObject(result);
					   isLogin();
				   } catch (JSONException e) {
					   e.printStackTrace();
					   isLogin();
				   }
			   }
		   });
	   }
	/**
	 * Shows a confirm dialog for tel: links, sends the user to LoginActivity when a login page
	 * starts loading, and adds client query parameters for certain hosts. Once a page finishes, it
	 * also shows or hides the title bar share button.
	 */
	private class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for tel: keeps the WebView from loading it; all other URLs load
			// normally.
			boolean b = false;
			if (url.startsWith("tel:")) {
				new AlertDialog.Builder(StepsActivity.this).setTitle("提示")
				.setMessage("点击确认拨打客服电话").setPositiveButton("确定", new AlertDialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL dials without a further system prompt, so the dialog above
						// is the only confirmation.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));  
						startActivity(intent);
					}
				}).setNegativeButton("取消", null).create().show();
				b=true;
			}
			return b;
		}
		@SuppressWarnings("deprecation")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mydialog.show();
			// A login page means the web session has ended. Loading stops, LoginActivity opens
			// with type 17, this activity finishes, and the servercookie, appcookie and mellavo
			// preferences and all WebView cookies are wiped. With mellavo cleared, the next
			// onCreate takes the no-wapsid path.
			if (url.contains("/account/login")) {
				view.stopLoading();
				Intent intent = new Intent(StepsActivity.this,LoginActivity.class);
				intent.putExtra("type", 17);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				SharedPreferences sp = getSharedPreferences("servercookie",MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.clear().commit();
				SharedPreferences sp2 = getSharedPreferences("appcookie",MODE_PRIVATE);
				SharedPreferences.Editor edit2 = sp2.edit();
				edit2.clear().commit();
				SharedPreferences sp3 = getSharedPreferences("mellavo",MODE_PRIVATE);
				SharedPreferences.Editor edit3 = sp3.edit();
				edit3.clear().commit();
				CookieSyncManager.createInstance(StepsActivity.this.getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();
			}else {
				if (!TextUtils.isEmpty(url)) {
					// For m.app.example, client parameters are appended unless the URL already
					// carries them or is a payment page. For example, .../healthstep/index becomes
					// .../healthstep/index?client_type=android&pk_campaign=from_android&client_version=2.4.3,
					// and a URL that already has a query gets the same text after '&'. The
					// rewritten URL is loaded again; that load contains the parameters and is
					// skipped here.
					if (url.contains("m.app.example")&&!url.contains("alipay.com")&&!url.contains("pay/return")&&!url.contains("client_type=android&pk_campaign=from_android")&&!url.contains("pay.app.example")) {
						if (url.contains("?")) {
							url+="&client_type=android&pk_campaign=from_android&client_version=2.4.3";
						}else
							if(!url.contains("/pay/unionpayreturn"))
							{
							url+="?client_type=android&pk_campaign=from_android&client_version=2.4.3";
							}
						// A unionpayreturn URL without a query is left unchanged and, having no
						// '?', is not reloaded.
						if (url.contains("?")) view.loadUrl(url);
					}
					// The numeric host gets client_type=ios parameters with its own version. The
					// check for that same text keeps the rewritten URL from being processed twice.
					if (url.contains("http://203.0.113.10:8008")&&!url.contains("notice")&&!url.contains("alipay.com")&&!url.contains("pay/return")&&!url.contains("client_type=ios&pk_campaign=from_android")) {
						if (url.contains("?")) {
							url+="&client_type=ios&pk_campaign=from_android&client_version=2.3";
						}else
							if(!url.contains("/pay/unionpayreturn")){
							url+="?client_type=ios&pk_campaign=from_android&client_version=2.3";
						}
						if (url.contains("?")) view.loadUrl(url);
					}
					// m.insure.example follows the same rule as the first host, with its own
					// version string.
					if (url.contains("m.insure.example")&&!url.contains("alipay.com")&&!url.contains("pay/return")&&!url.contains("client_type=android&pk_campaign=from_android")) {
						if (url.contains("?")) {
							url+="&client_type=android&pk_campaign=from_android&client_version=2.4.2";
						}else
							if(!url.contains("/pay/unionpayreturn")){
							url+="?client_type=android&pk_campaign=from_android&client_version=2.4.2";
						}
						if (url.contains("?")) view.loadUrl(url);
					}
					// Records the possibly rewritten URL, not the one the WebView started with.
					urls.add(url);
				}
				super.onPageStarted(view, url, favicon);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPageFinished(WebView view, String url) {
			// Each finished page has its androidGetinfo script function invoked. On the healthstep
			// index, the title's right text becomes a share button; on any other page it is
			// hidden.
			super.onPageFinished(view, url);
			mydialog.dismiss();
			view.loadUrl("javascript:androidGetinfo()");

			if (url.contains("http://m.app.example/healthstep/index")) {
				right.setVisibility(View.VISIBLE);
				right.setText("分享");
				right.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Uses the fields last stored by getShare, which may still be null if the
						// page never called it.
						initPop(shareUrl,shareTitle,shareInfo,shareImgurl);  
						pop.setAnimationStyle(R.style.popWindow_animation);
						pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
					}
				});
			}else {
				right.setVisibility(View.GONE);
			}
		}
		
		
		
		
	}
	
	// 继承自WebChromeClient类
	private class MyChromeClient extends WebChromeClient {
		// 进度变化时响应
		public void onProgressChanged(WebView view, int newProgress) {

			super.onProgressChanged(view, newProgress);
		}
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}
	}
	
	/**
	 * Does nothing when the WebView cannot go back. Otherwise, for each history entry it steps the
	 * WebView back once unless that entry's URL contains "post". When an entry contains url_first,
	 * it opens MainActivity on the tab chosen by type and finishes. Only the type 0 branch returns
	 * from the loop.
	 */
	public void goBack(){
		if(mWebView.canGoBack()){
			lists = mWebView.copyBackForwardList();

			for(int i=0;i<lists.getSize();i++)
			{
				if(!lists.getItemAtIndex(i).getUrl().contains("post")){
					mWebView.goBack();
				}
				if (lists.getItemAtIndex(i).getUrl().contains(url_first)) {
					if (type==0) {
						Intent intent=new Intent(StepsActivity.this,MainActivity.class);
						intent.putExtra("type", R.id.main_home);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
						return ;
					}else {
						Intent intent=new Intent(StepsActivity.this,MainActivity.class);
						intent.putExtra("type", R.id.main_mine);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
					}
				}
			}
		}
	}
	/**
	 * Asks the islogin endpoint whether the stored sid is still logged in, after a 500 ms pause;
	 * nothing is sent when the sid is empty. With code 0 and is_login 1, it copies the stored
	 * cookies into the WebView for url_first and loads it. With is_login 0, it logs in again by
	 * phone (times 0, and only when both phone and password are stored) or by WeiXin token (times
	 * 1).
	 */
	private void isLogin(){
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String sid = getSharedPreferences("mellavo", MODE_PRIVATE).getString("sid", "");
		getSharedPreferences("mellavo", MODE_PRIVATE).getString("wapsid", "");
		String url="http://m.app.example/api2/account/islogin?sid="+sid+"&wapsid=1";
		if (!TextUtils.isEmpty(sid)) {
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();
			String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
			params.addHeader("COOKIE", "SERVERID="+serverid);
			String laravel_session = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
			// Added as another COOKIE header. The stored laravel_session string already includes
			// its name, for example "laravel_session=abc".
			params.addHeader("COOKIE", laravel_session);

			httpUtils.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// A network failure shows a toast, and the page is not loaded.
					mydialog.dismiss();
					T.showShort(StepsActivity.this, "网络连接错误");
				}

				@SuppressLint("SetJavaScriptEnabled")
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					String result = arg0.result;
					Header[] headers = arg0.getAllHeaders();
					if (headers!=null&&headers.length>0) {
						for (int i = 0; i < headers.length; i++) {
							if (headers[i].getValue().contains("SERVERID")) {
								String value = headers[i].getValue();
								String server = value.substring(9);
								SharedPreferences.Editor editor = getSharedPreferences("servercookie",MODE_PRIVATE).edit();
								editor.putString("SERVERID", server).commit();
							}
						}
					}
					try {
						JSONObject obj = new JSONObject(result);
						int code = obj.optInt("code");
						if (code==0) {
							JSONObject jsonobj = obj.optJSONObject("data");
							int islogin = jsonobj.optInt("is_login");
							if (islogin==1) {
								if (!TextUtils.isEmpty(url_first)) {
									String php_web = getSharedPreferences("appcookie", MODE_PRIVATE).getString("PHPSESSID", "");
									String laravel_session_web = getSharedPreferences("appcookie", MODE_PRIVATE).getString("laravel_session", "");
									String serverid_web = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
									CookieSyncManager.createInstance(StepsActivity.this.getApplicationContext());  
									CookieManager cookieManager = CookieManager.getInstance();  
									cookieManager.setAcceptCookie(true);
									// PHPSESSID and laravel_session are stored as whole name=value
									// strings, so they are set as they are. SERVERID is stored
									// without its name, so the name is added back on the next
									// line.
									cookieManager.setCookie(url_first, php_web);//cookies是在HttpClient中获得的cookie  
									cookieManager.setCookie(url_first, laravel_session_web);//cookies是在HttpClient中获得的cookie  
									cookieManager.setCookie(url_first, "SERVERID="+serverid_web);//cookies是在HttpClient中获得的cookie  
									// Syncs the cookie store before loadUrl, so the first page
									// request can carry the new cookies.
									CookieSyncManager.getInstance().sync(); 
									mWebView.loadUrl(url_first);
								}
							}else if(islogin==0){
								SharedPreferences sp=getSharedPreferences("logintype",MODE_PRIVATE);
								int type = sp.getInt("times",-1);
								if (type==0) {
									SharedPreferences sp1 = getSharedPreferences("mellavo", MODE_PRIVATE);
									String phonenum = sp1.getString("phonenum", "");
									String pwd = sp1.getString("pwd", "");
									if (!TextUtils.isEmpty(phonenum)&&!TextUtils.isEmpty(pwd)) {
										login(phonenum,pwd);
									}
								}else if(type==1){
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
	 * Logs in again with the stored WeiXin access_token, openid and unionid. The sign is the MD5
	 * of token, openid, timestamp and unionid joined by '#', followed by a fixed suffix. Cookies
	 * from the response headers are stored first; then, on code 0, the user fields and the new sid
	 * and wapsid are saved and the WebView reloads url_first with fresh cookies. A failed request
	 * is ignored.
	 */
	private void loginForWeiXin(){
		SharedPreferences sp = getSharedPreferences("weixin",MODE_PRIVATE);
		String accesstoken = sp.getString("access_token", "");
		String openid = sp.getString("openid", "");
		String unionid = sp.getString("unionid", "");
		long time = System.currentTimeMillis();
		String s=accesstoken+"#"+openid+"#"+String.valueOf(time)+"#"+unionid+"#"+"YOUR_SIGN_SALT";
		String md5 = MD5Util.MD5(s);
		String url="http://m.app.example/api2/account/wlogin";
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("access_token", accesstoken);
		params.addBodyParameter("openid", openid);
		params.addBodyParameter("unionid", unionid);
		params.addBodyParameter("timestamp", String.valueOf(time));
		params.addBodyParameter("sign", md5);
		params.addHeader("COOKIE","SERVERID="+getSharedPreferences("servercookie",MODE_PRIVATE).getString("SERVERID", ""));
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				String result = arg0.result;
				String laravel_session_value = null;
				String phpsessid_value = null;
				String serverid_value = null;
				Header[] headers = arg0.getAllHeaders();
				if (headers!=null&&headers.length>0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {
							String laravel_session = headers[i].getValue();
							// Trims the value and drops its first 16 characters, the length of
							// "laravel_session="; for example, "laravel_session=xyz" gives "xyz".
							// PHPSESSID drops 10 and SERVERID drops 9 the same way.
							laravel_session_value = laravel_session.trim().substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							String phpsessid = headers[i].getValue();
							phpsessid_value = phpsessid.trim().substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							String serverid = headers[i].getValue();
							serverid_value = serverid.trim().substring(9);
						}
					}
				}
				// Written even when no header matched. In that case SERVERID is given null, which
				// SharedPreferences treats as removal, and the appcookie entries become
				// "laravel_session=null" and "PHPSESSID=null".
				SharedPreferences.Editor serverEditor = getSharedPreferences("servercookie",MODE_PRIVATE).edit();
				serverEditor.putString("SERVERID", serverid_value).commit();
				SharedPreferences.Editor ed = getSharedPreferences("appcookie",MODE_PRIVATE).edit();
				ed.putString("laravel_session", "laravel_session="+laravel_session_value).putString("PHPSESSID", "PHPSESSID="+phpsessid_value).commit();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code==0) {
						JSONObject jsonobj = obj.optJSONObject("data");
						String uid = jsonobj.optString("uid");
						String nickname = jsonobj.optString("nickname");
						String headimgurl = jsonobj.optString("headimgurl");
						String sid = jsonobj.optString("sid");
						String wapsid = jsonobj.optString("wapsid");
						SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Integer.valueOf throws NumberFormatException on a non-numeric uid. The
						// broad catch below absorbs it before commit, so no user fields are saved
						// and the reload is skipped.
						editor.putInt("uid", Integer.valueOf(uid));
						editor.putString("nickname", nickname);
						editor.putString("headimgurl", headimgurl);
						editor.putString("sid", sid);
						editor.putString("wapsid", wapsid);
						editor.commit();
						laravel_session = getSharedPreferences("appcookie",MODE_PRIVATE).getString("laravel_session", "");
						php = getSharedPreferences("appcookie",MODE_PRIVATE).getString("PHPSESSID", "");
						serverid = getSharedPreferences("servercookie",MODE_PRIVATE).getString("SERVERID", "");
						CookieSyncManager.createInstance(StepsActivity.this.getApplicationContext());  
						CookieManager cookieManager = CookieManager.getInstance();  
						cookieManager.setAcceptCookie(true);
						cookieManager.setCookie(url_first, php);//cookies是在HttpClient中获得的cookie  
						cookieManager.setCookie(url_first, laravel_session);//cookies是在HttpClient中获得的cookie  
						cookieManager.setCookie(url_first, "SERVERID="+serverid);//cookies是在HttpClient中获得的cookie  
						CookieSyncManager.getInstance().sync(); 
						mWebView.loadUrl(url_first);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Re-authenticates over HTTPS with the saved phone number and password, signing
	 * name#password#timestamp plus a fixed suffix with MD5. Response cookies are stored as in
	 * loginForWeiXin. On code 0, the mellavo preferences are cleared and refilled by inputData,
	 * which keeps the credentials for the next automatic login, and the WebView reloads url_first
	 * with the new cookies.
	 */
	private void login(final String phonenum,final String pwd){
		HttpUtils httpUtils = new HttpUtils();
		String url="https://m.app.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", phonenum);
		params.addBodyParameter("password", pwd);
		long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		String str=phonenum+"#"+pwd+"#"+String.valueOf(time)+"#YOUR_SIGN_SALT";
		String md5authcode = MD5Util.MD5(str);
		params.addBodyParameter("sign", md5authcode);
		params.addHeader("COOKIE", "SERVERID="+getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", ""));
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				String result = arg0.result;
				String laravel_session_value = null;
				String phpsessid_value = null;
				String serverid_value = null;
				Header[] headers = arg0.getAllHeaders();
				if (headers!=null&&headers.length>0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {
							String laravel_session = headers[i].getValue();
							laravel_session_value = laravel_session.trim().substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							String phpsessid = headers[i].getValue();
							phpsessid_value = phpsessid.trim().substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							String serverid = headers[i].getValue();
							serverid_value = serverid.trim().substring(9);
						}
					}
				}
				SharedPreferences.Editor serverEditor = getSharedPreferences("servercookie",MODE_PRIVATE).edit();
				serverEditor.putString("SERVERID", serverid_value).commit();
				SharedPreferences.Editor ed = getSharedPreferences("appcookie",MODE_PRIVATE).edit();
				ed.putString("laravel_session", "laravel_session="+laravel_session_value).putString("PHPSESSID", "PHPSESSID="+phpsessid_value).commit();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code==0) {
						JSONObject jsonobj = obj.optJSONObject("data");
						String sid = jsonobj.optString("sid");
						int uid = jsonobj.optInt("uid");
						String headimgurl = jsonobj.optString("headimgurl");
						String nickname = jsonobj.optString("nickname");
						SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Clearing first drops every other mellavo key, so only the values
						// inputData writes remain.
						editor.clear();
						editor.commit();
						inputData(sid, uid, nickname, headimgurl, phonenum, pwd,jsonobj.optString("wapsid"));
						if (!TextUtils.isEmpty(url_first)) {
							laravel_session = getSharedPreferences("appcookie",MODE_PRIVATE).getString("laravel_session", "");
							php = getSharedPreferences("appcookie",MODE_PRIVATE).getString("PHPSESSID", "");
							serverid = getSharedPreferences("servercookie",MODE_PRIVATE).getString("SERVERID", "");
							CookieSyncManager.createInstance(StepsActivity.this.getApplicationContext());  
							CookieManager cookieManager = CookieManager.getInstance();  
							cookieManager.setAcceptCookie(true);
							cookieManager.setCookie(url_first, php);//cookies是在HttpClient中获得的cookie  
							cookieManager.setCookie(url_first, laravel_session);//cookies是在HttpClient中获得的cookie  
							cookieManager.setCookie(url_first, "SERVERID="+serverid);//cookies是在HttpClient中获得的cookie  
							CookieSyncManager.getInstance().sync(); 
							mWebView.loadUrl(url_first);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	/*
	 * 保存数据
	 */
	private void inputData(String sid,int uid,String nickname,String headimgurl,String phonenum, String pwd,String wapsid){
		// Writes the login result and the credentials used in a single commit.
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("sid", sid);
		editor.putInt("uid", uid);
		editor.putString("nickname", nickname);
		editor.putString("headimgurl", headimgurl);
		editor.putString("phonenum", phonenum);
		editor.putString("pwd", pwd);
		editor.putString("wapsid", wapsid);
		editor.commit();
	}
	
	/**
	 * Builds a new share popup on each call, replacing pop and the five button fields. Copy puts
	 * the url on the clipboard and closes the popup. The Sina button appends the link to the text
	 * and reports success through listener. QQ and the two WeiXin targets pass the link as the
	 * target url and set no callback. Callers set the animation and show the popup afterwards.
	 */
	private void initPop(final String url,final String title,final String content,final String img){
		popView = LayoutInflater.from(this).inflate(R.layout.popupwindow, null);  
		pop = new PopupWindow(popView,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);  
		pop.setFocusable(true);
		// A background drawable is set so that touches outside the popup can dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		qq= (TextView) popView.findViewById(R.id.pop_qq);
		weixin= (TextView) popView.findViewById(R.id.pop_weixin);
		circle= (TextView) popView.findViewById(R.id.pop_circle);
		sina= (TextView) popView.findViewById(R.id.pop_sina);
		copy= (TextView) popView.findViewById(R.id.pop_copy);
		copy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cmb.setText(url);
				pop.dismiss();
				T.showShort(StepsActivity.this, "链接已复制到手机剪贴板");
			}
		});
		sina.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ShareAction(StepsActivity.this).setPlatform(SHARE_MEDIA.SINA)
				.withTitle(title)
				.withText(content+"网址链接 "+url)
				.withMedia(new UMImage(StepsActivity.this,img))
				.setCallback(listener)
				.share();
			}
		});
		
		qq.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ShareAction(StepsActivity.this).setPlatform(SHARE_MEDIA.QQ)
				.withTitle(title)
				.withText(content)
				.withMedia(new UMImage(StepsActivity.this,img))
				.withTargetUrl(url)
				.share();
			}
		});
		weixin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ShareAction(StepsActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
				.withTitle(title)
				.withText(content)
				.withMedia(new UMImage(StepsActivity.this,img))
				.withTargetUrl(url)
				.share();
			}
		});
		circle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new ShareAction(StepsActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
				.withTitle(title)
				.withText(content)
				.withMedia(new UMImage(StepsActivity.this,img))
				.withTargetUrl(url)
				.share();
			}
		});
	}
	/**
	 * Only a successful share shows a toast; errors and cancellations produce no message.
	 */
	UMShareListener listener=new UMShareListener() {
		
		@Override
		public void onResult(SHARE_MEDIA arg0) {
			T.showShort(StepsActivity.this, "分享成功啦");
		}
		
		@Override
		public void onError(SHARE_MEDIA arg0, Throwable arg1) {
		}
		
		@Override
		public void onCancel(SHARE_MEDIA arg0) {
		}
	};
	/**
	 * Same rule as the title back arrow: page history first, then MainActivity on the tab chosen
	 * by type.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}else {
			if (type==0) {
				Intent intent=new Intent(StepsActivity.this,MainActivity.class);
				intent.putExtra("type", R.id.main_home);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
			}else {
				Intent intent=new Intent(StepsActivity.this,MainActivity.class);
				intent.putExtra("type", R.id.main_mine);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to UMShareAPI so that share flows which return through another
		// activity can finish.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);  
	}
	
	/**
	 * Bridge exposed as fmlong. getShare only stores the four share fields that the title bar
	 * button later uses.
	 */
	private class JSInterfaceForSteps{
		@JavascriptInterface
		public void getShare(String url,String title,String description,String imgUrl){
			shareImgurl=imgUrl;
			shareInfo=description;
			shareTitle=title;
			shareUrl=url;
		}
	}
	
	/**
	 * Bridge exposed as long. share opens the popup immediately, posting to the UI thread because
	 * bridge calls arrive on a WebView background thread and views may only be changed on the UI
	 * thread.
	 */
	private class JSInterfaceForShare{
		@JavascriptInterface
		public void share(final String url,final String title,final String description,final String imgUrl){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					initPop(url, title, description, imgUrl);
					pop.setAnimationStyle(R.style.popWindow_animation);
					pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
				}
			});
		}
	}
}
