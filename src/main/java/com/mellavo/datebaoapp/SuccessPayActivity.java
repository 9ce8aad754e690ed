/*
 * Shows the payment result page in a WebView loaded from MellavoApplication.success_url and lets
 * that page drive native actions. Script in the page calls success.pindanShare, which builds a
 * bottom popup of share targets through initPop and shows it on the UI thread. Each target hands
 * the page's url, title, description and image to an Umeng ShareAction. MyWebViewClient turns tel:
 * links into a confirmed call, and it reloads pages on certain hosts with client parameters
 * appended. Back navigation walks the WebView history before closing, and onActivityResult passes
 * results on to UMShareAPI.
 */
package com.mellavo.datebaoapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.T;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

//支付成功后的页面
@SuppressLint("SetJavaScriptEnabled")
public class SuccessPayActivity extends BaseActivity {
	private ImageView back; // 标题左侧回退按钮
	private WebView web; // 支付成功网页展示
	/**
	 * pop, popView and the share TextViews are rebuilt on each pindanShare call and stay null
	 * until the page first asks to share.
	 */
	private PopupWindow pop;
	private View popView;
	private TextView qq; // 分享到qq
	private TextView weixin; // 分享到微信
	private TextView circle; // 分享到朋友圈
	private TextView sina; // 分享到新浪微博
	private TextView copy; // 复制
	private TextView title;
	private View parent;
	/**
	 * Shared share callback that only the SINA button attaches, so the success toast appears for
	 * that target alone; errors and cancels are ignored.
	 */
	UMShareListener listener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			T.showShort(SuccessPayActivity.this, "分享成功啦");
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_succes_pay_wx);
		parent = findViewById(R.id.success_pay);
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("支付结果");
		back = (ImageView) findViewById(R.id.title_left);
		// The title arrow acts like the back key: it steps back one page in the WebView history
		// first and closes only when there is no history left. web is assigned below, but a click
		// can only arrive after onCreate has returned.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (web.canGoBack()) {
					web.goBack();
				} else {
					finish();
				}
			}
		});
		web = (WebView) findViewById(R.id.success_web);
		web.getSettings().setJavaScriptEnabled(true);
		// Page script reaches JSInterfaceForSuccess under the name "success", e.g.
		// success.pindanShare(url, title, desc, img); JavaScript must be enabled for that call to
		// run.
		web.addJavascriptInterface(new JSInterfaceForSuccess(), "success");
		// LOAD_NO_CACHE makes every load go to the network, so the result page is never shown from
		// the cache.
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		web.setWebChromeClient(new MyChromeClient());
		web.setWebViewClient(new MyWebViewClient());
		Log.e("long", MellavoApplication.success_url);
		web.loadUrl(MellavoApplication.success_url);
	}

	// 初始化popupwindow
	private void initPop(final String url, final String title, final String desc,
			final String img) {
		// Each call inflates a fresh layout and rebinds every button, so the captured url, title,
		// desc and img are always those from the latest page request.
		popView = LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
		pop = new PopupWindow(popView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		// Together with setOutsideTouchable, a non-null background lets outside touches and the
		// back key dismiss the popup.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);

		qq = (TextView) popView.findViewById(R.id.pop_qq);
		weixin = (TextView) popView.findViewById(R.id.pop_weixin);
		circle = (TextView) popView.findViewById(R.id.pop_circle);
		sina = (TextView) popView.findViewById(R.id.pop_sina);
		copy = (TextView) popView.findViewById(R.id.pop_copy);
		copy.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Only the url goes to the clipboard, through the older text-based
				// ClipboardManager API; the popup closes before the toast.
				ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				c.setText(url);
				pop.dismiss();
				T.showShort(SuccessPayActivity.this, "链接已复制到手机剪贴板");
			}
		});
		sina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SINA has no target url, so the link is put inside the text as desc + "网址链接 " +
				// url; it is the only target with the listener attached.
				new ShareAction(SuccessPayActivity.this).setPlatform(SHARE_MEDIA.SINA)
						.withTitle(title).withText(desc + "网址链接 " + url)
						.withMedia(new UMImage(SuccessPayActivity.this, img))
						.setCallback(listener).share();
			}
		});
		qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// QQ, WEIXIN and WEIXIN_CIRCLE carry the link as the target url with desc as text;
				// none registers a callback, and the popup stays open after sharing.
				new ShareAction(SuccessPayActivity.this).setPlatform(SHARE_MEDIA.QQ)
						.withTitle(title).withText(desc)
						.withMedia(new UMImage(SuccessPayActivity.this, img))
						.withTargetUrl(url).share();
			}
		});
		weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(SuccessPayActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
						.withTitle(title).withText(desc)
						.withMedia(new UMImage(SuccessPayActivity.this, img))
						.withTargetUrl(url).share();
			}
		});
		circle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareAction(SuccessPayActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
						.withTitle(title).withText(desc)
						.withMedia(new UMImage(SuccessPayActivity.this, img))
						.withTargetUrl(url).share();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (web.canGoBack()) {
			web.goBack();
		} else {
			finish();
		}
	}

	public class JSInterfaceForSuccess {
		@JavascriptInterface
		public void pindanShare(final String weixin_url, final String weixin_title,
				final String weixin_desc, final String weixin_img) {
			// Building and showing the popup touches views, so this work is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initPop(weixin_url, weixin_title, weixin_desc, weixin_img);
					// The animation style is set before showAtLocation so it applies to this
					// showing; the popup is anchored to the bottom of the root view.
					pop.setAnimationStyle(R.style.popWindow_animation);
					pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
				}
			});
		}
	}

	// 设置url拦截
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			// Returning true keeps the WebView from loading the tel: URL itself; every other URL
			// returns false and loads normally.
			boolean flag = false;
			if (url.startsWith("tel:")) {
				new AlertDialog.Builder(SuccessPayActivity.this)
						.setTitle("提示")
						.setMessage("点击确认拨打客服电话")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// ACTION_CALL starts the call directly once the user confirms,
								// which needs the CALL_PHONE permission; the cancel button does
								// nothing.
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
								startActivity(intent);
							}
						}).setNegativeButton("取消", null).create().show();
				flag = true;
			}
			return flag;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// An empty url skips every rewrite and also the call to super.onPageStarted.
			if (!TextUtils.isEmpty(url)) {
				// Pages on this host, except those with one of the excluded markers, get android
				// client parameters and are reloaded. The marker check prevents a loop: the
				// reloaded URL contains "client_type=android&pk_campaign=from_android", so its own
				// onPageStarted skips this branch.
				if (url.contains("m.insure.example") && !url.contains("notice") && !url.contains("alipay.com")
						&& !url.contains("pay/return") && !url.contains("client_type=android&pk_campaign=from_android")) {
					// For example ".../a?x=1" becomes ".../a?x=1&client_type=android&...", and
					// ".../a" becomes ".../a?client_type=android&...", except on the
					// /pay/unionpayreturn path.
					if (url.contains("?")) {// 如果已经有了？
						url = url + "&client_type=android&pk_campaign=from_android&client_version=2.4.3";
					} else {
						if (!url.contains("/pay/unionpayreturn")) {
							url = url + "?client_type=android&pk_campaign=from_android&client_version=2.4.3";
						}
					}
					// A URL still without "?" (only the unionpayreturn case) is left unchanged and
					// not reloaded.
					if (url.contains("?")) view.loadUrl(url);
				}
				// Same rewrite for this host but with client_type=ios and client_version 2.4.2;
				// its marker also uses client_type=ios, so the reload is not rewritten again.
				if (url.contains("m.insurance.example") && !url.contains("notice") && !url.contains("alipay.com")
						&& !url.contains("pay/return") && !url.contains("client_type=ios&pk_campaign=from_android")) {
					if (url.contains("?")) {// 如果已经有了？
						url = url + "&client_type=ios&pk_campaign=from_android&client_version=2.4.2";
					} else {
						if (!url.contains("/pay/unionpayreturn")) {
							url = url + "?client_type=ios&pk_campaign=from_android&client_version=2.4.2";
						}
					}
					if (url.contains("?")) view.loadUrl(url);
				}
				// This host gets the same android parameters and the same loop guard as the first
				// one.
				if (url.contains("group.insure.example") && !url.contains("notice") && !url.contains("alipay.com")
						&& !url.contains("pay/return") && !url.contains("client_type=android&pk_campaign=from_android")) {
					if (url.contains("?")) {// 如果已经有了？
						url = url + "&client_type=android&pk_campaign=from_android&client_version=2.4.3";
					} else {
						if (!url.contains("/pay/unionpayreturn")) {
							url = url + "?client_type=android&pk_campaign=from_android&client_version=2.4.3";
						}
					}
					if (url.contains("?")) view.loadUrl(url);
				}

				// When a branch changed url, super receives the rewritten value.
				super.onPageStarted(view, url, favicon);
			}
		}
	}

	// 监听返回页面的关闭动作
	private class MyChromeClient extends WebChromeClient {
		/**
		 * Both overrides only delegate to the default WebChromeClient behaviour.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Umeng needs the activity results returned by the target apps to finish a share and to
		// fire callbacks such as listener.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

}
