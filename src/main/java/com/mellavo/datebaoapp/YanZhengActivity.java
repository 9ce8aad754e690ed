/*
 * Shows a fixed policy-verification web page in a WebView and keeps link navigation inside it.
 * Both the title-bar back button and the back key step back through the page history, and return
 * to the main screen's mine tab only when no history is left. A tel: link opens a confirmation
 * dialog before a call is started. isLogin checks the stored sid with the server and reloads the
 * page with the returned wapsid. If the check says the user is logged out, it may call login,
 * which signs in again with the stored credentials, rewrites the "mellavo" preferences through
 * inputData and then reloads the page.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.MyDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class YanZhengActivity extends BaseActivity{

	private WebView mWebView;
	private ImageView back;
	private TextView title;
	private MyDialog dialog;
	/**
	 * Relative path carrying the server-supplied wapsid; it is built in isLogin or login and then
	 * loaded into the web view.
	 */
	private String url_yanzheng;
	private SystemBarTintManager tintManager;
	
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yanzheng);
		
		title = (TextView)findViewById(R.id.title_txt);
		title.setText("保单验真");
		back = (ImageView)findViewById(R.id.title_left);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			@TargetApi(Build.VERSION_CODES.ECLAIR)
			public void onClick(View v) {
				// Same rule as onBackPressed: web history is used first. Only then does the screen
				// open MainActivity with "type" set to the mine tab's id and finish itself.
				if(mWebView.canGoBack()){
					mWebView.goBack();
				}else{
					Intent intent = new Intent(YanZhengActivity.this, MainActivity.class);
					intent.putExtra("type", R.id.main_mine);
					startActivity(intent);
					YanZhengActivity.this.finish();
					overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
				}
			}
		});
		
		// The dialog must exist before loading starts at the end of onCreate, because
		// MyWebViewClient.onPageStarted calls dialog.show() on the first page.
		dialog = MyDialog.createDialog(YanZhengActivity.this);
		
		mWebView = (WebView)findViewById(R.id.yanzheng_activity_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.setWebChromeClient(new MyChromeClient());  
		// Without this client, followed links would not go through the tel: check or the progress
		// dialog.
		mWebView.setWebViewClient(new MyWebViewClient());
		String url = "http://m.insureone.example/app/baodanyanzheng";
		mWebView.loadUrl(url);
	}
	
	/**
	 * Sends nothing when no sid is stored, so a user who has never logged in only sees the page
	 * loaded in onCreate.
	 */
	private void isLogin(){
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		String wapsid = sp.getString("wapsid", "");
		String url = "http://m.insureone.example/api2/account/islogin?sid="+sid;
		if(!TextUtils.isEmpty(sid)){
			HttpUtils utils = new HttpUtils();
			utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String result) {
					T.showShort(YanZhengActivity.this, result);
				}

				@Override
				public void onSuccess(ResponseInfo<String> result) {
					String srt = result.result;
					try {
						JSONObject obj = new JSONObject(srt);
						// optInt yields 0 for a missing key, so a response without "code" also
						// takes this branch.
						int code = obj.optInt("code");
						if(code==0){
							JSONObject data = obj.optJSONObject("data");
							int is_login = data.optInt("is_login");
							// When is_login is 1, the page is reloaded with the server's wapsid.
							// When it is 0, a silent re-login happens only if "times" in
							// "logintype" is exactly 0 (an unset value reads as -1) and both phone
							// number and password are stored.
							if(is_login==1){
								url_yanzheng = "/app/baodanyanzheng?wapsid="+data.optString("wapsid");
								if(!TextUtils.isEmpty(url_yanzheng)){
									mWebView.loadUrl(url_yanzheng);
								}
							}else if(is_login==0){
								SharedPreferences sharedPreferences = getSharedPreferences("logintype", MODE_PRIVATE);
								int times = sharedPreferences.getInt("times", -1);
								if(times==0){
									SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
									String name = sp.getString("phonenum", "");
									String pwd = sp.getString("pwd", "");
									if(!TextUtils.isEmpty(name)&&!TextUtils.isEmpty(pwd)){
										login(name, pwd);
									}
								}
								
							}
						}
					} catch (JSONException e) {
						// A malformed response is only logged, and the page already shown stays as
						// it is.
						e.printStackTrace();
					}
				}
			});
		}
		
	}

	/**
	 * Posts name, password and a millisecond timestamp, plus a sign that is the MD5 of the same
	 * three values and a fixed key joined by '#'. For example, name "a", password "b" and
	 * timestamp 1000 give "a#b#1000#" followed by the key. The timestamp string is created once so
	 * the body and the signature carry the same value.
	 */
	private void login(final String name, final String pwd) {
		HttpUtils utils = new HttpUtils();
		String url = "https://m.insureone.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", name);
		params.addBodyParameter("password", pwd);
		long nowdate = System.currentTimeMillis();
		String timestamp = String.valueOf(nowdate);
		params.addBodyParameter("timestamp", timestamp);
		String src = name + "#" + pwd + "#" + timestamp + "#" + "SIGN_SECRET_PLACEHOLDER";
		String sign = MD5Util.MD5(src);
		params.addBodyParameter("sign", sign);
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				String str = result.result;
				try {
					JSONObject obj = new JSONObject(str);
					int code = obj.optInt("code");
					if(code==0){
						JSONObject data = obj.optJSONObject("data");
						String sid = data.optString("sid");
						int uid = data.optInt("uid");
						String headimgurl = data.optString("headimgurl");
						String nickname = data.optString("nickname");
						SharedPreferences preferences = getSharedPreferences("mellavo", MODE_PRIVATE);
						SharedPreferences.Editor edit = preferences.edit();
						// Clearing the file drops every key in "mellavo", not just the ones
						// inputData writes back, so any other value stored there is lost after a
						// successful login.
						edit.clear();
						edit.commit();
						inputData(sid, uid, nickname, headimgurl, name,pwd,data.optString("wapsid"));
						url_yanzheng = "/app/baodanyanzheng?wapsid="+data.optString("wapsid");
						if(!TextUtils.isEmpty(url_yanzheng)){
							mWebView.loadUrl(url_yanzheng);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A failed login is silent: no message is shown and the current page stays.
			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}
		});
	} 

	/**
	 * 保存数据
	 */
	private void inputData(String sid, int uid, String nickname,
			String headUrl, String name, String pwd,String wapsid) {
		// Writes the same keys that isLogin and login read back (sid, phonenum, pwd, wapsid) in a
		// single synchronous commit.
		SharedPreferences preferences = getSharedPreferences("mellavo", MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("sid", sid);
		edit.putInt("uid", uid);
		edit.putString("nickname", nickname);
		edit.putString("headimgurl", headUrl);
		edit.putString("phonenum", name);
		edit.putString("pwd", pwd);
		edit.putString("wapsid", wapsid);
		edit.commit();
		
	}
	
	@Override
	public void onBackPressed() {
		if(mWebView.canGoBack()){
			mWebView.goBack();
		}else{
			Intent intent = new Intent(YanZhengActivity.this, MainActivity.class);
			intent.putExtra("type", R.id.main_mine);
			startActivity(intent);
			YanZhengActivity.this.finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
	}
	
	/**
	 * Both overrides only delegate to the superclass, so page progress and window closing behave
	 * as in the default client.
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
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Returning true at the end stops the WebView from handling the URL itself. A tel:
			// link only shows a dialog; "确定" starts ACTION_CALL with that same URI and "取消" does
			// nothing. Any other URL is loaded explicitly into this same view.
			if(url.startsWith("tel:")){
				new AlertDialog.Builder(YanZhengActivity.this).
                setTitle("提示").setMessage("点击确认拨打客服电话").
                setPositiveButton("确定",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                    	startActivity(intent);
                    }
                }).
                setNegativeButton("取消",null).create().show();
			}else{
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shown on every page start, including redirects, and dismissed in onPageFinished.
			dialog.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dialog.dismiss();
		}

	}
	
}
