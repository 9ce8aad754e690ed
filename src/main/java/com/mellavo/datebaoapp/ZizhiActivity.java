/*
 * Shows a web page whose address arrives in the intent extra "url", under a fixed
 * company-qualification title. The back button and the back key both finish the screen at once
 * without walking the web history. Its web client handles tel: links and the progress dialog the
 * same way as the verification screen. On each page start it also appends client query parameters
 * to pages from three hosts and reloads them.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.view.MyDialog;

public class ZizhiActivity extends BaseActivity {

	private WebView mWebView;
	private TextView title;
	private ImageView back;
	private String url;
	private int type;
	private MyDialog dialog;
	private SystemBarTintManager tintManager;

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zizhi);
		
		type = getIntent().getIntExtra("type", -1);
		
		back = (ImageView)findViewById(R.id.title_left);
		title = (TextView)findViewById(R.id.title_txt);
		title.setText("公司资质");
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		dialog = MyDialog.createDialog(this);
		// A missing or empty extra leaves the view blank; loadUrl is skipped and the progress
		// dialog never appears.
		url = getIntent().getStringExtra("url");
		mWebView = (WebView)findViewById(R.id.zizhi_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.setWebChromeClient(new MyChromeClient());  
		mWebView.setWebViewClient(new MyWebViewClient());
		if(!TextUtils.isEmpty(url)){
			mWebView.loadUrl(url);
		}
		
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onBackPressed() {
			// Unlike the verification screen, web history is ignored here.
			finish();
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
			if(url.startsWith("tel:")){
				new AlertDialog.Builder(ZizhiActivity.this).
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
			dialog.show();
			// For the first host, a page such as ".../a" becomes
			// ".../a?client_type=android&pk_campaign=from_android&client_version=2.4.2" and is
			// loaded again. When that reload starts, the marker check finds the parameters already
			// present and does not load again. Pages containing "notice", "alipay.com" or
			// "pay/return" are left untouched.
			if(!TextUtils.isEmpty(url)){
				//为本站页面追加客户端参数后重新加载
				if(url.contains("m.insureone.example")&&!url.contains("notice")&&!url.contains("alipay.com")&&!url.contains("pay/return")){
					if(!url.contains("client_type=android&pk_campaign=from_android")){
						if(url.contains("?")){
							url = url+"&client_type=android&pk_campaign=from_android&client_version=2.4.2";
						}else{
							if(!url.contains("/pay/unionpayreturn")){
								url = url+"?client_type=android&pk_campaign=from_android&client_version=2.4.2";
							}
						}
						// A "/pay/unionpayreturn" address without a query is not extended, so it
						// still has no '?' and is not reloaded.
						if (url.contains("?")) view.loadUrl(url);
					}
				}
				// The second host gets an ios client_type marker and no version parameter; apart
				// from that it follows the same append-and-reload steps.
				if(url.contains("http://203.0.113.71:8008")&&!url.contains("notice")&&!url.contains("alipay.com")&&!url.contains("pay/return")){
					if(!url.contains("client_type=ios&pk_campaign=from_android")){
						if(url.contains("?")){
							url = url+"&client_type=ios&pk_campaign=from_android";
						}else{
							if(!url.contains("/pay/unionpayreturn")){
								url = url+"?client_type=ios&pk_campaign=from_android";
							}
						}
						if (url.contains("?")) view.loadUrl(url);
					}
				}
				// Same rule as the first host, but checked against the third host.
				if(url.contains("m.insuretwo.example")&&!url.contains("notice")&&!url.contains("alipay.com")&&!url.contains("pay/return")){
					if(!url.contains("client_type=android&pk_campaign=from_android")){
						if(url.contains("?")){
							url = url+"&client_type=android&pk_campaign=from_android&client_version=2.4.2";
						}else{
							if(!url.contains("/pay/unionpayreturn")){
								url = url+"?client_type=android&pk_campaign=from_android&client_version=2.4.2";
							}
						}
						if (url.contains("?")) view.loadUrl(url);
					}
				}
			}
			// The superclass receives the possibly extended URL string rather than the one the
			// WebView reported.
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dialog.dismiss();
		}

	}
	
}
