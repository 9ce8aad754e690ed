/*
 * Lets a user reset a password by phone. The send-code button posts the number to an SMS endpoint
 * and locks itself for sixty seconds through the inner countdown timer. The confirm button checks
 * the form, then posts the number, new password and code with an MD5 signature; on a zero result
 * code it stores the returned account data and opens the main screen. Both requests read the
 * SERVERID value from the "servercookie" preferences into a COOKIE header and write back the value
 * the server returns, so sending the code first lets the reset request carry that server id. The
 * back arrow and the system back key both return to the login screen.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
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
import android.widget.Button;
import android.widget.CheckBox;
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
 * 重置密码界面
 *
 */
public class ResetPwdActivity extends BaseActivity implements
		OnClickListener {
	
	private EditText mPhoneNum;
	/**
	 * Sixty-second countdown created in initView and started by sendSMS; its ticks keep the
	 * send-code button disabled and its finish re-enables it.
	 */
	private TimeCount mTimeCount;
	/**
	 * Snapshots of the form taken when a button is pressed; the reset request reads these rather
	 * than the live fields, though the success callback rereads the password from mPwd before
	 * storing it.
	 */
	private String code;
	private String num;
	private String pwd;
	private String repwd;
	private ImageView mBack;
	private TextView title;
	private CheckBox box;
	private TextView color;
	private EditText mCode;
	private EditText mPwd;
	private EditText mRePwd;
	private Button mSure;
	private Button mSendCode;
	private SystemBarTintManager tintManager;
	/**
	 * Progress dialog shown while the reset request runs; both callbacks dismiss it, and it is
	 * cancelable, so the user can close it before a reply arrives.
	 */
	private ProgressDialog dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd);
		
		initView();
		initAction();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.title_left);
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("重置密码");
		mPhoneNum = (EditText) findViewById(R.id.resetpwd_num);
		mCode = (EditText) findViewById(R.id.resetpwd_code);
		mPwd = (EditText) findViewById(R.id.resetpwd_newpwd);
		mRePwd = (EditText) findViewById(R.id.resetpwd_renewpwd);
		mSure = (Button) findViewById(R.id.resetpwd_sure);
		mSendCode = (Button) findViewById(R.id.resetpwd_retry);
		
		// 60000 ms in total with a 1000 ms interval, so the label counts down in whole seconds,
		// e.g. 42300 ms left shows 42s.
		mTimeCount = new TimeCount(60000, 1000);
	}
	
	private void initAction() {
		mBack.setOnClickListener(this);
		mSure.setOnClickListener(this);
		mSendCode.setOnClickListener(this);
		
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			// Opens the login screen and finishes this one; overridePendingTransition comes after
			// startActivity and finish so the slide replaces the default animation.
			Intent intent = new Intent(ResetPwdActivity.this,LoginActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
			
		case R.id.resetpwd_sure:	
			resetPwd();
			break;
			
		case R.id.resetpwd_retry:
			sendSMS();
			
			break;
		default:
			break;
		
		}
	}

	/**
	 * 校验输入并提交重置密码请求
	 */
	private void resetPwd() {
		// Each check below repeats the conditions of the ones before it, so at most one message is
		// shown per press, in the order phone, code, password, repeated password.
		code = mCode.getText().toString();
		pwd = mPwd.getText().toString();
		repwd = mRePwd.getText().toString();
		num = mPhoneNum.getText().toString();
		if (TextUtils.isEmpty(mPhoneNum.getText().toString())) {
			T.showShort(ResetPwdActivity.this, "手机号码不能为空");
		}
		if (!TextUtils.isEmpty(mPhoneNum.getText().toString()) &&  
				TextUtils.isEmpty(mCode.getText().toString())) {
			T.showShort(ResetPwdActivity.this, "验证码不能为空");
		}
		if (!TextUtils.isEmpty(mPhoneNum.getText().toString()) &&  
				!TextUtils.isEmpty(mCode.getText().toString()) &&
				mCode.getText().toString().length() != 6) {
			// The code must be exactly six characters, e.g. "12345" gives this message and
			// "123456" passes on to the password checks.
			T.showShort(ResetPwdActivity.this, "验证码不正确");
		}
		if (!TextUtils.isEmpty(mPhoneNum.getText().toString()) &&  
				!TextUtils.isEmpty(mCode.getText().toString()) &&
				mCode.getText().toString().length() == 6 &&
				TextUtils.isEmpty(mPwd.getText().toString())) {
			T.showShort(ResetPwdActivity.this, "密码不能为空");
		}
		if (!TextUtils.isEmpty(mPhoneNum.getText().toString()) &&  
				!TextUtils.isEmpty(mCode.getText().toString()) &&
				mCode.getText().toString().length() == 6 &&
				!TextUtils.isEmpty(mPwd.getText().toString()) &&
				mPwd.getText().toString().length() < 6) {
			// A password of five characters or fewer is rejected here; the later checks express
			// the same rule as length > 5.
			T.showShort(ResetPwdActivity.this, "密码不合格");
			
		}
		if (!TextUtils.isEmpty(mPhoneNum.getText().toString()) &&  
				!TextUtils.isEmpty(mCode.getText().toString()) &&
				mCode.getText().toString().length() == 6 &&
				!TextUtils.isEmpty(mPwd.getText().toString()) &&
				mPwd.getText().toString().length() > 5 &&
				TextUtils.isEmpty(mRePwd.getText().toString())) {
			T.showShort(ResetPwdActivity.this, "请重新输入密码");
			
		}
		if (!TextUtils.isEmpty(mPhoneNum.getText().toString()) &&  
				!TextUtils.isEmpty(mCode.getText().toString()) &&
				mCode.getText().toString().length() == 6 &&
				!TextUtils.isEmpty(mPwd.getText().toString()) &&
				mPwd.getText().toString().length() > 5 &&
				!TextUtils.isEmpty(mRePwd.getText().toString()) &&
				!mPwd.getText().toString().equals(mRePwd.getText().toString())) {
			T.showShort(ResetPwdActivity.this, "两次密码输入不一致，请确认");
		
		}
		// Only this branch sends the request, and it also requires the phone number to have
		// exactly 11 characters; a number of another length passes the checks above with no
		// message and nothing is sent.
		if (mPhoneNum.getText().toString().length() == 11 &&
				!TextUtils.isEmpty(mPhoneNum.getText().toString()) &&  
				!TextUtils.isEmpty(mCode.getText().toString()) &&
				mCode.getText().toString().length() == 6 &&
				!TextUtils.isEmpty(mPwd.getText().toString()) &&
				!TextUtils.isEmpty(mRePwd.getText().toString()) &&
				mPwd.getText().toString().equals(mRePwd.getText().toString()) &&
				mPwd.getText().toString().length() > 5 &&
				mRePwd.getText().toString().length() > 5 
				) {
			dialog = ProgressDialog.show(ResetPwdActivity.this, null, "请稍候",true,true);
			String url = "https://m.app.example/api2/account/changepwd";
			HttpUtils utils = new HttpUtils();
			
			RequestParams params = new RequestParams();
			// Reads the server id saved from an earlier response; with none saved the header is
			// sent as "SERVERID=" with an empty value.
			String cookie = getSharedPreferences("servercookie", Context.MODE_PRIVATE).getString("SERVERID", "");
			 params.addHeader("COOKIE", "SERVERID="+cookie);
			 
			params.addBodyParameter("mobile", num);
			params.addBodyParameter("password", pwd);
			params.addBodyParameter("smscode", code);
			
			// The same timestamp goes into the body and into the signature, so both must come from
			// this one variable.
			long time = System.currentTimeMillis();
			params.addBodyParameter("timestamp", String.valueOf(time));
			
			// Mobile, password, code and timestamp are joined by '#' with the fixed suffix and
			// hashed with MD5Util; changing the order or separator changes the signature.
			String sign = num+"#"+pwd+"#"+code+"#"+time+"#SIGN_SECRET_PLACEHOLDER";
			sign = MD5Util.MD5(sign);
			
			params.addBodyParameter("sign", sign);
			
			utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@TargetApi(Build.VERSION_CODES.ECLAIR)
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The dialog is dismissed before any parsing, so it closes even if the body is
					// not valid JSON.
					dialog.dismiss();
					String result = responseInfo.result;
					String laravel_session = null;
					String PHPSESSID = null;
					String SERVERID = null;
					Header[] headers = responseInfo.getAllHeaders();
					if (headers != null && headers.length>0) {
						// Every header value is searched for the three cookie names; a later
						// header that matches the same name overwrites an earlier one.
						for (int i = 0; i < headers.length; i++) {
							if (headers[i].getValue().contains("laravel_session")){
								// substring(16) drops the 16 characters of "laravel_session=",
								// just as 10 and 9 drop "PHPSESSID=" and "SERVERID="; this relies
								// on the header value beginning with the cookie name.
								laravel_session = headers[i].getValue().trim().substring(16);
							}
							if (headers[i].getValue().contains("PHPSESSID")){
								PHPSESSID = headers[i].getValue().trim().substring(10);
							}
							if (headers[i].getValue().contains("SERVERID")){
								SERVERID = headers[i].getValue().trim().substring(9);
							}
						}
					}
					
					// The cookies are saved before the result code is checked, and a name not
					// found leaves its variable null; the appcookie entries are stored with the
					// name and '=' put back in front.
					getSharedPreferences("servercookie", Context.MODE_PRIVATE).edit().putString("SERVERID", SERVERID).commit();
					getSharedPreferences("appcookie", Context.MODE_PRIVATE).edit().putString("laravel_session", "laravel_session=" + laravel_session).
					             putString("PHPSESSID", "PHPSESSID=" + PHPSESSID).commit();
					
					
					JSONObject obj;
					try {
						obj = new JSONObject(result);
						// Only a result code of 0 is success; any other code is reported to the
						// user as a wrong verification code.
						int code = obj.optInt("code");
						if (code == 0) {
							
							JSONObject o = obj.optJSONObject("data");
							
							int uid = o.optInt("uid");
							String nickname = o.optString("nickname");
							String headimgurl = o.optString("headimgurl");
							String sid = o.optString("sid");

							SharedPreferences sp = ResetPwdActivity.this
									.getSharedPreferences("mellavo",
											Context.MODE_PRIVATE);
							Editor edit = sp.edit();
							edit.putInt("uid", uid);
							edit.putString("nickname", nickname);
							edit.putString("headimgurl", headimgurl);
							edit.putString("sid", sid);
							edit.putString("phonenum", num);
							// Saves the new password as typed in the field and the number used in
							// the request, alongside the account fields taken from data.
							edit.putString("pwd", mPwd.getText().toString());
							edit.putString("wapsid", o.optString("wapsid"));
							edit.commit();
							// Resets the times counter in the logintype preferences to 0 after a
							// successful reset.
							getSharedPreferences("logintype", MODE_PRIVATE).edit().putInt("times", 0).commit();
							
							
							Intent intent = new Intent(ResetPwdActivity.this,
									MainActivity.class);
							// Passes the main_mine view id to MainActivity under the key "type".
							intent.putExtra("type", R.id.main_mine);
							startActivity(intent);
							ResetPwdActivity.this.finish();
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						
						} else {
							T.showShort(ResetPwdActivity.this, "验证码不正确");
						}
					} catch (JSONException e) {
						// A body that is not valid JSON is only logged; the user gets no message
						// and stays on this screen.
						e.printStackTrace();
					}
	
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					dialog.dismiss();
					// On a transport failure the dialog closes and a generic network error is
					// shown; the form keeps its input for another try.
					T.showShort(ResetPwdActivity.this, "网络连接错误");
				}
			});

		}

		
	}

	/**
	 * 发送重置密码的短信验证码
	 */
	private void sendSMS() {
		num = (mPhoneNum.getText().toString());
		// Only emptiness is checked here; unlike resetPwd there is no length check before the code
		// request is sent.
		if (!TextUtils.isEmpty(mPhoneNum.getText())) {
			//点击发送验证码后，发送按钮不可用，并启动计时器
			mSendCode.setClickable(false);
			mSendCode.setBackgroundColor(getResources().getColor(R.color.grey));
			mTimeCount.start();
			// The button stays disabled for the whole countdown even if this request fails,
			// because only TimeCount.onFinish re-enables it.
			String url = "http://m.app.example/api2/account/smspwdcode";
			HttpUtils utils = new HttpUtils();
			
			RequestParams params = new RequestParams();
			String cookie = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
			params.addHeader("COOKIE", "SERVERID="+cookie);
			params.addBodyParameter("mobile", num );
			
			long time = System.currentTimeMillis();
			params.addBodyParameter("timestamp", String.valueOf(time));
			
			// The number and timestamp are joined by '#' with the fixed suffix and hashed with
			// MD5Util.
			String sign =  num+"#"+time+"#SIGN_SECRET_PLACEHOLDER";
			sign = MD5Util.MD5(sign);
			params.addBodyParameter("sign", sign );
			
			utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					T.showShort(ResetPwdActivity.this, "网络连接错误");
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result = responseInfo.result;
					//保存ServerId到Cookie里
					Header[] headers = responseInfo.getAllHeaders();
					// Keeps the server id from the reply so the later reset request sends the same
					// SERVERID; the response body is not examined.
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("SERVERID")) {
							// Unlike resetPwd, the value is not trimmed before its first 9
							// characters are cut off.
							String cookie = headers[i].getValue().substring(9);
							SharedPreferences preferences = getSharedPreferences("servercookie", MODE_PRIVATE);
							 preferences.edit().putString("SERVERID", cookie).commit();//获取sever返回的serverid								
						}
					}
					
				}
			});
		}
		else {
			//当手机号为空时，弹出用户提示信息
			T.showShort(ResetPwdActivity.this, "手机号码不能为空");
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// The system back key behaves like the title back arrow: it opens the login screen,
		// finishes this one and slides right.
		Intent intent = new Intent(ResetPwdActivity.this,LoginActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
	
	/**计时器*/
	private class TimeCount extends CountDownTimer{

		private TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickability is set again on each tick, so the button stays disabled for the full 60
			// seconds.
			mSendCode.setClickable(false);
			mSendCode.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
			
		}

		@Override
		public void onFinish() {
			// Restores the button with new text and a green background once the countdown ends.
			mSendCode.setText("重新验证");
			mSendCode.setClickable(true);
			mSendCode.setBackgroundResource(R.color.green);
		}
		
	}
	
	

}
