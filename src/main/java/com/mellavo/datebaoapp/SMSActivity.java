/*
 * Second step of registration: it takes a sid, phone number and password from the launching
 * Intent, shows the number, and starts a sixty-second countdown that keeps the resend button
 * disabled. Resend posts the number to the registration SMS endpoint and restarts the countdown.
 * Register posts the sid and the entered code; on result code 0 it saves the session cookies and
 * account data, broadcasts a "login" action and opens the main screen. Every request sends the
 * stored SERVERID cookie and saves the value returned. Back returns to RegisterActivity.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证类
 * 
 */
public class SMSActivity extends BaseActivity implements OnClickListener {

	/**短信验证码*/
	private EditText mSMSCode;
	/**
	 * Display-only view of the number from the Intent; it is never read back.
	 */
	private TextView mPhoneNum;
	/**手机号码*/
	private String num;
	/**验证码*/
	private String code;
	private TextView mFail;
	/**注册按键*/
	private Button mRegistButton;
	/** 获得验证码按键*/
	private Button mSendCodeButton;
	/** 获得验证码倒计时 */
	private TimeCount mTimeCount;
	private ImageView back;
	private TextView title;
	/**
	 * The sid is sent with the code and signed; pwd is never sent and is only saved to the
	 * preferences after registration succeeds.
	 */
	private String sid;
	private String pwd;
	private SystemBarTintManager tintManager;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);

		// 获取传入的sid、手机号码和密码
		Intent intent = getIntent();
		// getStringExtra returns null for any extra the caller did not supply.
		sid = intent.getStringExtra("sid");
		num = intent.getStringExtra("num");
		pwd = intent.getStringExtra("pwd");
		
		initView();
		initAction();
		
	}

	/** 初始化监听 */
	private void initAction() {
		mRegistButton.setOnClickListener(this);
		mSendCodeButton.setOnClickListener(this);
		back.setOnClickListener(this);
		mPhoneNum.setText(num);
	}

	/** 初始化界面 */
	private void initView() {
		mPhoneNum = (TextView) findViewById(R.id.sms_txt1_txt);
		mSMSCode = (EditText) findViewById(R.id.sms_edit);
		
		mFail = (TextView) findViewById(R.id.sms_txt3);
		mRegistButton = (Button) findViewById(R.id.sms_regist);
		mSendCodeButton = (Button) findViewById(R.id.sms_sendsms);
		back = (ImageView) findViewById(R.id.title_left);
		title = (TextView) findViewById(R.id.title_txt);
		
		title.setText("注册");

		// 在这个地方禁用重获验证码按钮
		mSendCodeButton.setClickable(false);

		// Started at once, so the resend button counts down from 60 seconds as soon as the screen
		// opens.
		mTimeCount = new TimeCount(60000, 1000);
		mTimeCount.start();
		
	}

	/** 点击事件监听 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sms_sendsms:
			// retry sends its request asynchronously and returns at once, so the countdown
			// restarts without waiting for a reply.
			retry();
			
			// 重新启动倒计时
			mTimeCount.start();
			break;
			
		case R.id.sms_regist:
			
			regist();
			
			break;
		case R.id.title_left:
			Intent intent  = new Intent(SMSActivity.this,RegisterActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		default:
			break;
		}
	}

	/**
	 * 重新发送注册验证码
	 */
	private void retry() {
		// Greys the button; TimeCount.onFinish later sets the title_color background back.
		mSendCodeButton.setBackgroundResource(R.color.grey);
		String url = "http://m.app.example/api2/account/smsregcode";
		HttpUtils utils = new HttpUtils();

		RequestParams params = new RequestParams();
		String cookie = getSharedPreferences("servercookie", MODE_PRIVATE)
				.getString("SERVERID", "");
		params.addHeader("COOKIE", "SERVERID=" + cookie);

		params.addBodyParameter("mobile", num);

		long timestamp = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(timestamp));

		// The number and timestamp are joined by '#' with the fixed suffix and hashed with
		// MD5Util; the same timestamp also goes in the body.
		String sign = num + "#" + String.valueOf(timestamp) + "#SIGN_SECRET_PLACEHOLDER";
		sign = MD5Util.MD5(sign);

		params.addBodyParameter("sign", sign);

		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// 保存ServerId到Cookie里
				Header[] headers = responseInfo.getAllHeaders();
				// Only SERVERID is kept and the body is not read; the first 9 characters,
				// "SERVERID=", are cut off the matching header value.
				for (int i = 0; i < headers.length; i++) {
					if (headers[i].getValue().contains("SERVERID")) {
						String cookie = headers[i].getValue().substring(9);
						SharedPreferences preferences = getSharedPreferences(
								"servercookie", MODE_PRIVATE);
						preferences.edit().putString("SERVERID", cookie)
								.commit();
					}
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure the countdown already restarted in onClick keeps running, so resend
				// stays locked until it ends.
				T.showShort(SMSActivity.this, "网络连接错误");
			}
		});
		
	}

	/**
	 * 立即注册
	 */
	private void regist() {
		code = (mSMSCode.getText().toString());
		// Only an empty code is rejected; no length check is made before sending.
		if (!TextUtils.isEmpty(mSMSCode.getText())) {

			String url = "http://m.app.example/api2/account/register2";
			HttpUtils utils = new HttpUtils();

			RequestParams params = new RequestParams();
			String cookie = getSharedPreferences("servercookie", MODE_PRIVATE)
					.getString("SERVERID", "");
			params.addHeader("COOKIE", "SERVERID=" + cookie);

			params.addBodyParameter("sid", sid);
			params.addBodyParameter("smscode", code);

			long timestamp = System.currentTimeMillis();
			params.addBodyParameter("timestamp", String.valueOf(timestamp));

			// The sid, code and timestamp are joined by '#' with the fixed suffix and then hashed
			// with MD5Util.
			String sign = sid + "#" + code + "#" + String.valueOf(timestamp)
					+ "#SIGN_SECRET_PLACEHOLDER";
			sign = MD5Util.MD5(sign);

			params.addBodyParameter("sign", sign);

			utils.send(HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							T.showShort(SMSActivity.this, "网络连接错误");
						}

						@TargetApi(Build.VERSION_CODES.ECLAIR)
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							// 获得cookie值
							String laravel_session = null;
							String PHPSESSID = null;
							String SERVERID = null;
							Header[] headers = responseInfo.getAllHeaders();
							// The fixed offsets 16, 10 and 9 skip "laravel_session=", "PHPSESSID="
							// and "SERVERID=" at the start of each matching header value; a later
							// match overwrites an earlier one.
							for (int i = 0; i < headers.length; i++) {
								if (headers[i].getValue().contains(
										"laravel_session")) {
									laravel_session = headers[i].getValue()
											.trim().substring(16);
								}
								if (headers[i].getValue().contains("PHPSESSID")) {
									PHPSESSID = headers[i].getValue().trim()
											.substring(10);
								}
								if (headers[i].getValue().contains("SERVERID")) {
									SERVERID = headers[i].getValue().trim()
											.substring(9);
								}
							}

							// Stored before the body is checked, so the cookies are kept even when
							// registration fails.
							getSharedPreferences("servercookie",
									Context.MODE_PRIVATE)
									.edit()
									.putString("SERVERID", SERVERID)
									.commit();
							getSharedPreferences("appcookie",
									Context.MODE_PRIVATE)
									.edit()
									.putString("laravel_session",
											"laravel_session=" + laravel_session)
									.putString("PHPSESSID",
											"PHPSESSID=" + PHPSESSID).commit();

							JSONObject obj;
							try {
								obj = new JSONObject(result);
								int code = obj.optInt("code");

								// Only code 0 counts as success; any other code shows a wrong-code
								// message and leaves the user here.
								if (code == 0) {
									JSONObject o = obj.optJSONObject("data");
									
									int uid = o.optInt("uid");
									String nickname = o.optString("nickname");
									String headimgurl = o
											.optString("headimgurl");
									
									SharedPreferences sp = SMSActivity.this
											.getSharedPreferences("mellavo",
													Context.MODE_PRIVATE);
									Editor edit = sp.edit();
									edit.putString("sid", sid);
									edit.putInt("uid", uid);
									edit.putString("nickname", nickname);
									edit.putString("headimgurl", headimgurl);
									edit.putString("phonenum", num);
									// The saved password comes from the launching Intent, not from
									// any field on this screen.
									edit.putString("pwd", pwd);
									edit.putString("wapsid", o.optString("wapsid"));
									
									edit.commit();
									
									Intent intent_br=new Intent();
									// The broadcast carries only the bare action "login", with no
									// extras.
									intent_br.setAction("login");
									sendBroadcast(intent_br);
									
									View view = getWindow().peekDecorView();//获取窗口的顶层视图

									if (view != null) {

										InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);//获取输入法管理器

										inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);//隐藏软键盘

									}
									
									// Resets the times counter in logintype to 0 after
									// registering.
									getSharedPreferences("logintype", Context.MODE_PRIVATE).edit().putInt("times", 0).commit();
									
									Intent intent = new Intent(SMSActivity.this,MainActivity.class);
									intent.putExtra("type", R.id.main_mine);
									startActivity(intent);
									SMSActivity.this.finish();
									overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

								} else {
									T.showShort(SMSActivity.this, "验证码输入错误");
								}

							} catch (JSONException e) {
								// A body that is not valid JSON is only logged, with no message to
								// the user.
								e.printStackTrace();
							}
						}
					});
		} else {
			T.showShort(SMSActivity.this, "验证码不能为空");
		}
		
	}
	
	/**点击回退按键时返回到注册界面*/
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onBackPressed() {
		// The back key mirrors the title arrow and returns to RegisterActivity with a right slide;
		// the extras this screen received are not passed back.
		Intent intent  = new Intent(SMSActivity.this,RegisterActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	/** 获得验证码倒计时类 */
	private class TimeCount extends CountDownTimer {

		private TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Ends the countdown: new label, clickable again, and a title_color background in
			// place of the grey set by retry.
			mSendCodeButton.setText("重新验证");
			mSendCodeButton.setClickable(true);
			mSendCodeButton.setBackgroundResource(R.color.title_color);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Set again every second so the button stays disabled; the label shows whole seconds
			// left, e.g. 42300 ms gives 42.
			mSendCodeButton.setClickable(false);
			mSendCodeButton.setText(millisUntilFinished / 1000 + "秒后重新获取");
		}
	}
}
