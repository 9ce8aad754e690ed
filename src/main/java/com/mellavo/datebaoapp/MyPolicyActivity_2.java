/*
 * Shows the 我的保单 web page only once a session is confirmed. init() sets up the view, reads the
 * sid, SERVERID and laravel_session saved by LoginActivity, and asks IsLogin whether they are
 * still valid. If they are, the stored cookies are synced into the WebView and the page loads. If
 * not, it first logs in again by the stored "times" mode.
 */
package com.mellavo.datebaoapp;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.utils.CookieUtils;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.SPUtils;

/**
 * 我的保单
 */
public class MyPolicyActivity_2 extends BaseWebActivity {
	
	private ImageView back; 
	private TextView title;
	private String sid;
	private String serverid;
	private String laravel_session;
	private String url;

	@Override
	protected void init() {
		// The layout must be set before findViewById and before createView, which wires
		// R.id.title_left from it.
		setContentView(R.layout.activity_mypolicy_2);
		context = this;
		back = (ImageView) findViewById(R.id.title_left);
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("我的保单");
		mWebView = (WebView) findViewById(R.id.mypolicy_2_webview);
		createView();
		
		sid = SPUtils.getSP(this).getString("sid", "");
		serverid = SPUtils.getServeridSP(this).getString("SERVERID", "");
		laravel_session = SPUtils.getCookieSP(this).getString("laravel_session", "");
		url = "http://m.policyapp.example/wxpersonal/mypolicy";
		
		IsLogin.getInstance().isLoginForWeb(this, sid, serverid, laravel_session, new LoginCallback() {
			
			@Override
			public void unLogin() {
				// A value of 1 logs in again through loginForWeiXin and 0, as set by
				// LoginActivity, through loginForCustom. Any other value, including the default
				// -1, loads nothing.
				int tiems = SPUtils.getLoginTypeSP(MyPolicyActivity_2.this).getInt("times", -1);
				if (tiems==1) {
					IsLogin.getInstance().loginForWeiXin(MyPolicyActivity_2.this, new LoginForDo() {
						
						@Override
						public void doAfter() {
							// Cookies are synced before loadUrl so that the first request already
							// carries the session.
							CookieUtils.syncCookie(MyPolicyActivity_2.this, url, mWebView);
							mWebView.loadUrl(url);
						}
					});
				} else if (tiems==0) {
					IsLogin.getInstance().loginForCustom(MyPolicyActivity_2.this, new LoginForDo() {
						
						@Override
						public void doAfter() {
							CookieUtils.syncCookie(MyPolicyActivity_2.this, url, mWebView);
							mWebView.loadUrl(url);
						}
					});
				}
			}
			
			@Override
			public void login() {
				CookieUtils.syncCookie(MyPolicyActivity_2.this, url, mWebView);
				mWebView.loadUrl(url);
			}
		});
	}
	
}
