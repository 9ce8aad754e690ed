/*
 * Logs in with phone and password: login() checks the fields, posts them with a timestamp and
 * signature, and on code 0 stores the returned cookies and account fields in SPUtils preferences,
 * broadcasts "login" and leaves through goBack(true). The "type" extra, read once in onCreate,
 * decides where goBack lands and is forwarded by the register link. Back and the title arrow call
 * goBack(false).
 */
package com.mellavo.datebaoapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.SPUtils;
import com.mellavo.datebaoapp.utils.T;
import com.mellavo.datebaoapp.view.MyDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面: the "type" extra names the screen that sent the user here (15 also brings its "url").
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText mPhoneNum, mPwd;
	private Button mLogin;
	private TextView title, mRegister, mForget;
	private ImageView mBack;
	private MyDialog dialog;
	/**
	 * This is -1 when the sender passed no "type", and goBack then opens the Mine tab.
	 */
	private int type;
	/**
	 * Only read for type 15, where it is handed on to WeatherWebActivity.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		type = getIntent().getIntExtra("type", -1);
		url = getIntent().getStringExtra("url");
		mBack = (ImageView) findViewById(R.id.title_left);
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("登录");
		mPhoneNum = (EditText) findViewById(R.id.login_num);
		mPwd = (EditText) findViewById(R.id.login_pwd);
		mLogin = (Button) findViewById(R.id.login_login);
		mRegister = (TextView) findViewById(R.id.login_register);
		mForget = (TextView) findViewById(R.id.login_forget);
		dialog = MyDialog.createDialog(this);
		mBack.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		mForget.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		case R.id.login_login:
			login();
			break;
		// Forwards the same type to RegisterActivity. This screen finishes, so it is not left on
		// the back stack.
		case R.id.login_register:
			Intent register = new Intent(this, RegisterActivity.class);
			register.putExtra("type", type);
			startActivity(register);
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		// Unlike the register link, no type is passed on here.
		case R.id.login_forget:
			startActivity(new Intent(this, ResetPwdActivity.class));
			finish();
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		}
	}

	private void login() {
		// The phone number is trimmed, but the password is sent as typed, spaces included.
		final String name = mPhoneNum.getText().toString().trim();
		final String pwd = mPwd.getText().toString();
		if (TextUtils.isEmpty(name)) {
			T.showShort(this, "手机号码不能为空");
			return;
		}
		if (TextUtils.isEmpty(pwd)) {
			T.showShort(this, "密码不能为空");
			return;
		}
		// The dialog is dismissed in both callbacks, before any early return on a non-zero code.
		dialog.show();
		RequestParams params = new RequestParams();
		// Sends back the SERVERID saved by an earlier login. Before any login this is "SERVERID="
		// with an empty value.
		params.addHeader("COOKIE", "SERVERID=" + SPUtils.getServeridSP(this).getString("SERVERID", ""));
		params.addBodyParameter("name", name);
		params.addBodyParameter("password", pwd);
		long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		// The sign is MD5Util.MD5 over name, password and this same millisecond timestamp joined
		// by "#", with a fixed constant last. Name n, password p and time 1000 give "n#p#1000#"
		// followed by the constant.
		params.addBodyParameter("sign", MD5Util.MD5(name + "#" + pwd + "#" + time + "#YOUR_SIGN_SALT"));
		new HttpUtils().send(HttpMethod.POST, "https://m.app.example/api2/account/auth", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				dialog.dismiss();
				String laravel_session = null, PHPSESSID = null, SERVERID = null;
				Header[] headers = info.getAllHeaders();
				// Each matching header value must start with the cookie name, since the prefix is
				// cut by length: "laravel_session=" is 16 chars, "PHPSESSID=" 10 and "SERVERID="
				// 9. So "SERVERID=ab12; path=/" yields "ab12; path=/". A later matching header
				// overwrites an earlier one.
				for (int i = 0; headers != null && i < headers.length; i++) {
					if (headers[i].getValue().contains("laravel_session")) {
						laravel_session = headers[i].getValue().trim().substring(16);
					}
					if (headers[i].getValue().contains("PHPSESSID")) {
						PHPSESSID = headers[i].getValue().trim().substring(10);
					}
					if (headers[i].getValue().contains("SERVERID")) {
						SERVERID = headers[i].getValue().trim().substring(9);
					}
				}
				try {
					JSONObject obj = new JSONObject(info.result);
					// Nothing is stored unless code is 0. Otherwise the server message is shown
					// and the user stays here.
					if (obj.optInt("code") != 0) {
						T.showShort(LoginActivity.this, obj.optString("message"));
						return;
					}
					JSONObject data = obj.optJSONObject("data");
					// A value absent from the headers stays null, so SERVERID is stored as null
					// and a cookie string becomes, for example, "PHPSESSID=null".
					SPUtils.getServeridSP(LoginActivity.this).edit().putString("SERVERID", SERVERID).commit();
					SPUtils.getCookieSP(LoginActivity.this).edit().putString("laravel_session", "laravel_session=" + laravel_session)
							.putString("PHPSESSID", "PHPSESSID=" + PHPSESSID).commit();
					// Other screens read these keys: MyPolicyActivity_2 uses sid, and
					// HealthServiceActivity and PindanActivity use wapsid.
					SPUtils.getSP(LoginActivity.this).edit().putString("sid", data.optString("sid"))
							.putInt("uid", data.optInt("uid")).putString("nickname", data.optString("nickname"))
							.putString("headimgurl", data.optString("headimgurl")).putString("phonenum", name)
							.putString("pwd", pwd).putString("wapsid", data.optString("wapsid")).commit();
					// A times value of 0 makes MyPolicyActivity_2 log in again through
					// IsLogin.loginForCustom when the session has lapsed.
					SPUtils.getLoginTypeSP(LoginActivity.this).edit().putInt("times", 0).commit();
					sendBroadcast(new Intent("login"));
					goBack(true);
				} catch (JSONException e) {
					// On unparseable JSON the dialog is already gone and the screen simply stays.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				dialog.dismiss();
				T.showShort(LoginActivity.this, "网络连接错误");
			}
		});
	}

	@Override
	public void onBackPressed() {
		goBack(false);
	}

	/**
	 * Back to the screen that sent the user: those still open under this one (0 Home, 11 comments,
	 * 14 claims, 28 article) just show again; the others are opened anew, or the Mine tab.
	 */
	private void goBack(boolean loggedIn) {
		// Types 13, 15 and 17 reach their screens only after a successful login. After a cancelled
		// login they fall through to the Mine tab, so back from type 15 opens MainActivity on
		// R.id.main_mine. Types 1 and 4 go to ExclusiveActivity either way.
		Intent intent = null;
		if (type == 1 || type == 4) {
			intent = new Intent(this, ExclusiveActivity.class);
		} else if (loggedIn && type == 13) {
			intent = new Intent(this, JifenActivity.class);
		} else if (loggedIn && type == 15) {
			intent = new Intent(this, WeatherWebActivity.class);
			intent.putExtra("url", url);
		} else if (loggedIn && type == 17) {
			intent = new Intent(this, StepsActivity.class);
		} else if (type != 0 && type != 11 && type != 14 && type != 28) {
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("type", R.id.main_mine);
		}
		if (intent != null) {
			startActivity(intent);
		}
		// Finished in every case, so the login screen never stays on the stack.
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
}
