/*
 * Hosts a web page in a full-screen WebView with a title bar whose back arrow acts as the back
 * key. onCreate runs the subclass's init first, then wires the title views, then configures the
 * WebView and hands url to the subclass's loadUrl. The page client confirms tel: links before
 * dialing, sends login pages to LoginActivity after clearing cookies, and reloads shop pages with
 * Android client parameters added. A loading dialog is shown when each page starts and dismissed
 * when it finishes.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.view.MyDialog;

@SuppressLint("SetJavaScriptEnabled")
public abstract class BaseWebViewActivity2 extends BaseActivity{
	protected Context context;
	protected TextView title,right;
	protected ImageView back;
	protected String url;
	protected MyDialog mDialog;
	protected WebView mWebView;
	/**
	 * Sent to LoginActivity as the "type" extra when a page redirects to login.
	 */
	protected int pageNum;
	/**
	 * Picks which WeChat flag is appended to payment-selection URLs.
	 */
	protected boolean isWXInstalled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_web);
		// init runs before buildWeb, which reads context for the dialog and passes url to loadUrl,
		// so a subclass must assign both inside init.
		init();
		initTitle();
		buildWeb();
	}

	public void initTitle() {
		title = (TextView)findViewById(R.id.title_txt);
		back = (ImageView) findViewById(R.id.title_left);
		right=(TextView) findViewById(R.id.title_right);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	public void buildWeb() {
		mWebView = (WebView) findViewById(R.id.base_web);
		mDialog = MyDialog.createDialog(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.setWebChromeClient(new MyChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Below KitKat, images stay off during loading; onPageFinished turns them back on once the
		// page is done.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebView.getSettings().setLoadsImagesAutomatically(true);
		} else {
			mWebView.getSettings().setLoadsImagesAutomatically(false);
		}
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

			// Returning true consumes the long press, so the WebView's own long-press handling
			// never runs.
			public boolean onLongClick(View v) {
				return true;
			}
		});
		loadUrl(url);
	}

	public abstract void init();
	protected abstract void loadUrl(String url);

	private class MyChromeClient extends WebChromeClient {// 主要辅助WebView处理Javascript的对话框、网站图标、网站标题、加载进度等

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

	};

	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean flag=false;
			if (url.startsWith("tel:")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示").setMessage("点击确认拨打客服电话");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL dials straight away, so the dialer starts only after the
						// user confirms.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
						startActivity(intent);
					}
				});
				builder.setNegativeButton("取消", null).create().show();
				flag=true;
				return flag;
			}
			return flag;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mDialog.show();
			// The login page is never shown in the WebView; loading stops, native login opens, and
			// all cookies are removed so the old session is dropped.
			if (url.contains("/account/login")) {
				view.stopLoading();
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("type", pageNum);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				CookieSyncManager.createInstance(context.getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();
			} else {
				if (!TextUtils.isEmpty(url) ) {
					// The check for the client_type marker keeps a reloaded URL from being tagged
					// and reloaded again, since the first pass adds that marker.
					if (url.contains("m.insureshop.example") && !url.contains("notice") && !url.contains("alipay.com") && !url.contains("pay/return") && !url.contains("client_type=android&pk_campaign=from_android") && !url.contains("pay.insureshop.example")) {
						// For example, a page with no query string and no unionpayreturn path gets
						// "?client_type=android..." added and is reloaded once; on that second
						// start the marker is present and the block is skipped.
						if(url.contains("?")){
							url+="&client_type=android&pk_campaign=from_android&client_version=2.4.2";
						} else if(!url.contains("/pay/unionpayreturn")){
							url+="?client_type=android&pk_campaign=from_android&client_version=2.4.2";
						}
						// A unionpayreturn URL without "?" gets nothing added, still has no "?",
						// and so is not reloaded.
						if (url.contains("?")) mWebView.loadUrl(url);
					}
					if (url.contains("m.insureshop-cover.example") && !url.contains("notice") && !url.contains("alipay.com") && !url.contains("pay/return") && !url.contains("client_type=android&pk_campaign=from_android") ) {
						if(url.contains("?")){
							url+="&client_type=android&pk_campaign=from_android&client_version=2.4.2";
						} else if(!url.contains("/pay/unionpayreturn")){
							url+="?client_type=android&pk_campaign=from_android&client_version=2.4.2";
						}
						//支付页面的链接加上个参数，判断是否安装微信
						if(url.contains("/order/selectpay")){
							if(isWXInstalled){
								url+="&is_install_weChat=1";
								Log.e("long", url);
							}else{
								url+="&is_insatll_wechat=0";
								Log.e("long", url);
							}
						}
						if (url.contains("?")) mWebView.loadUrl(url);
					}
				}
			}
		}
		@Override
			public void onPageFinished(WebView view, String url) {
				// Only true here if buildWeb turned images off for older Android versions.
				if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
					mWebView.getSettings().setLoadsImagesAutomatically(true);
				}
				mDialog.dismiss();
			}

	}
}
