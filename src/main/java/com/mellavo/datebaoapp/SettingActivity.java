/*
 * Shows the settings screen, sends its rows to other screens, and shows a logout button only while
 * a session id is stored. init() reads that id into sid, and onCreate gets the push registration
 * id into device_token before init runs; logout() uses both. Logout runs from a confirm dialog to
 * a signed POST. A reply with code 0 clears the "mellavo", "appcookie" and "servercookie"
 * preferences and the WebView session cookies, sends a "logout" broadcast and opens MainActivity.
 * The SERVERID cookie is read from "servercookie" and updated from the reply headers.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.umeng.message.PushAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements OnClickListener {

	private ImageView back;
	private TextView title;
	private RelativeLayout suggestion;
	private RelativeLayout about;
	private Button logout;
	/**
	 * Session id from the "mellavo" preferences, or "" when none is stored; it decides whether the
	 * logout button shows, and it is posted and signed in logout().
	 */
	private String sid;
	private AlertDialog dialog;
	private PushAgent mPushAgent;
	/**
	 * Push registration id, read once in onCreate; logout() posts it and puts it in the signature.
	 */
	private String device_token;
	private SystemBarTintManager tintManager;
	private RelativeLayout player;
	private RelativeLayout zizhi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();
		// Read before init() so the value is in place before any logout click.
		device_token = mPushAgent.getRegistrationId();
		init();
	}
	private void init(){
		back = (ImageView)this.findViewById(R.id.title_left);
		title = (TextView)this.findViewById(R.id.title_txt);
		title.setText("设置");
		suggestion = (RelativeLayout)this.findViewById(R.id.setting_suggestion);
		about = (RelativeLayout)this.findViewById(R.id.setting_about);
		logout = (Button)this.findViewById(R.id.setting_logout);
		player = (RelativeLayout)this.findViewById(R.id.setting_player);
		zizhi = (RelativeLayout)this.findViewById(R.id.setting_zizhi);
		SharedPreferences sp = getSharedPreferences("mellavo", MODE_PRIVATE);
		sid = sp.getString("sid", "");
		// INVISIBLE rather than GONE, so the button keeps its space in the layout when no session
		// exists.
		if (!TextUtils.isEmpty(sid)) {
			logout.setVisibility(View.VISIBLE);
		} else {
			logout.setVisibility(View.INVISIBLE);
		}
		
		logout.setOnClickListener(this);
		back.setOnClickListener(this);
		suggestion.setOnClickListener(this);
		about.setOnClickListener(this);
		player.setOnClickListener(this);
		zizhi.setOnClickListener(this);
	}
	/**
	 * The annotation covers overridePendingTransition, which comes after finish() in several
	 * branches.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Back arrow: reopens MainActivity with "type" set to the main_mine id, then finishes this
		// screen so it leaves the back stack.
		case R.id.title_left:
			intent = new Intent(SettingActivity.this,MainActivity.class);
			intent.putExtra("type", R.id.main_mine);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
			break;
		case R.id.setting_suggestion:
			suggest();
			break;
		case R.id.setting_about:
			intent = new Intent(SettingActivity.this,AboutActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			break;
		case R.id.setting_logout:
			// The content view is set on the window after show(), because the dialog builds its
			// own layout the first time it is shown.
			dialog = new AlertDialog.Builder(this).create();
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.dialog_exit);
			window.findViewById(R.id.dialog_exit_no).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			window.findViewById(R.id.dialog_exit_yes).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog is not dismissed here; logout() only changes the screen if the
					// request succeeds.
					logout();
					
				}
			});
			break;
		// Player and qualification screens don't call finish(), so Back from them returns here.
		case R.id.setting_player:
			Intent player = new Intent(SettingActivity.this,PlayerActivity.class);
			startActivity(player);
			break;
		case R.id.setting_zizhi:
			Intent zizhi = new Intent(SettingActivity.this,ZizhiActivity.class);
			zizhi.putExtra("url", "http://m.service.example/home/" + "zizhi");
			startActivity(zizhi);
			break;
		default:
			break;
		}
	}
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private void suggest(){
		Intent intent = new Intent(SettingActivity.this, SuggestionActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}
	/**
	 * Sends the signed logout request; a reply with code 0 clears all local session state on the
	 * UI thread.
	 */
	private void logout() {
		String url = "http://m.service.example/api2/account/logout";
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		SharedPreferences sp = getSharedPreferences("servercookie", MODE_PRIVATE);
		// Empty when no SERVERID was saved, which gives the header "SERVERID=".
		String cookie = sp.getString("SERVERID", "");
		params.addHeader("COOKIE", "SERVERID=" + cookie);
		params.addBodyParameter("sid", sid);
		long timestamp = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(timestamp));
		params.addBodyParameter("android_devicetoken", device_token);
		// Signature text is token#sid#timestamp followed by a fixed trailing constant, then hashed
		// with MD5. For example, token "t1", sid "s9" and timestamp 1000 start the text with
		// "t1#s9#1000#".
		String str = device_token + "#" + sid + "#"
				+ String.valueOf(timestamp) + "#" + "SIGN_SALT_PLACEHOLDER";
		String sign = MD5Util.MD5(str);
		params.addBodyParameter("sign", sign);
		httpUtils.send(HttpMethod.POST, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String msg) {
						// On failure only a toast appears; the session and the button stay as they
						// were.
						T.showShort(SettingActivity.this, "网络连接错误");
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						String result = info.result;
						Log.e("long", result);
						// Any header whose value contains SERVERID replaces the stored cookie.
						// This runs before the code check, so it also happens when logout is
						// refused.
						Header[] headers = info.getAllHeaders();
						if (headers != null && headers.length > 0) {
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getValue().contains("SERVERID")) {
									// keep the value after "SERVERID="
									String str = headers[i].getValue()
											.substring(9);
									SharedPreferences sp = getSharedPreferences(
											"servercookie", MODE_PRIVATE);
									sp.edit().putString("SERVERID", str)
											.commit();
								}
							}
						}

						JSONObject object;
						try {
							object = new JSONObject(result);
							// optInt gives 0 when "code" is missing, so such a reply also takes
							// the logout branch.
							int code = object.optInt("code");
							if (code == 0) {
								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								notificationManager.cancelAll();
								SharedPreferences sp = getSharedPreferences(
										"mellavo", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								// Clears every key in "mellavo", sid included.
								editor.clear();
								editor.commit();
								SharedPreferences cookie = getSharedPreferences(
										"appcookie", MODE_PRIVATE);
								SharedPreferences.Editor sp_cookie = cookie.edit();
								sp_cookie.clear().commit();
								Intent intent_logout = new Intent();
								intent_logout.setAction("logout");
								// Other components that listen for the "logout" action react to
								// this.
								sendBroadcast(intent_logout);
								// Cleared after the header loop, so the SERVERID saved moments
								// earlier is removed too.
								getSharedPreferences("servercookie", MODE_PRIVATE).edit()
										.clear().commit();
								// createInstance must come before CookieSyncManager.getInstance()
								// below.
								CookieSyncManager
										.createInstance(getApplicationContext());
								CookieManager cookiemanager = CookieManager
										.getInstance();
								cookiemanager.setAcceptCookie(true);
								cookiemanager.removeSessionCookie();
								CookieSyncManager.getInstance().sync();
								// This activity stays alive, so the button is hidden by hand
								// before MainActivity opens.
								logout.setVisibility(View.INVISIBLE);
								Intent intent = new Intent(SettingActivity.this,MainActivity.class);
								intent.putExtra("type", R.id.main_mine);
								startActivity(intent);
							}
						} catch (JSONException e) {
							// A reply that is not JSON is only printed; nothing is cleared.
							e.printStackTrace();
						}

					}
				});

	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than Back get the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		// Back does the same as the title arrow: it opens MainActivity on the main_mine tab.
		Intent intent = new Intent(SettingActivity.this,MainActivity.class);
		intent.putExtra("type", R.id.main_mine);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
		return super.onKeyDown(keyCode, event);
	}
}
