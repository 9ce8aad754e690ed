/*
 * Handles the resetpwd step from RegisterActivity: the user types an SMS code, and reset() posts
 * the mobile, code and password with a timestamp and MD5 signature to the change-password
 * endpoint. The number and password arrive as intent extras and are reused unchanged in each
 * request. Both requests send the SERVERID cookie saved in the "servercookie" preferences, and a
 * reply can write a new value back. A 60-second TimeCount, started on creation and again after
 * each retry, keeps the retry button locked while it runs. A successful reset stores the profile
 * and opens MainActivity.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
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
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册密码界面
 */
public class RegisterResetActivity extends BaseActivity implements View.OnClickListener{

	private EditText mCode;
	private Button mResetButton, mRetryButton;
	private TextView title,mPhoneNum;
	private ImageView mBack;
	private SystemBarTintManager tintManager;
	/**
	 * num, sid and pwd come from the launching intent, and code is read from the input box when
	 * reset() runs; num, pwd and code go into the reset request and its signature.
	 */
	private String num,sid,code,pwd;
	private TimeCount mTimeCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_reset);
		Intent intent=getIntent();
		if(intent!=null){
			num=intent.getStringExtra("num");
			sid=intent.getStringExtra("sid");
			pwd=intent.getStringExtra("pwd");
		}
		initView();
		initAction();
	}
	private void initAction() {
		mResetButton.setOnClickListener(this);
		mRetryButton.setOnClickListener(this);
		mBack.setOnClickListener(this);
	}
	private void initView() {
		mCode=(EditText) findViewById(R.id.register_reset_edit);
		mResetButton=(Button) findViewById(R.id.register_reset_reset);
		mRetryButton=(Button) findViewById(R.id.register_reset_retry);
		mBack=(ImageView) findViewById(R.id.title_left);
		title=(TextView) findViewById(R.id.title_txt);
		title.setText("重新验证密码");
		// 60000 ms in 1000 ms steps: the retry button stays unclickable and shows the remaining
		// seconds until onFinish re-enables it.
		mTimeCount=new TimeCount(60000, 1000);
		mTimeCount.start();
	}
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_reset_reset:
			reset();
			break;
		case R.id.register_reset_retry:
			// retry() only sends the request; restarting the timer here locks the button for
			// another 60 seconds.
			retry();
			mTimeCount.start();
			break;
		case R.id.title_left:
			// RegisterActivity is reopened without extras, so its type falls back to -1.
			Intent intent=new Intent(this, RegisterActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		}
	}
	
	
	private void retry() {
		// The grey background set here is turned green again only by TimeCount.onFinish.
		mRetryButton.setBackgroundResource(R.color.grey);
		String url="http://m.insurer.example/api2/account/smspwdcode";
		HttpUtils utils=new HttpUtils();
		RequestParams params=new RequestParams();
		// With no stored SERVERID the empty default is used, so the header becomes a bare
		// SERVERID=.
		SharedPreferences sharedPreferences=getSharedPreferences("servercookie", Activity.MODE_PRIVATE);
		String id=sharedPreferences.getString("SERVERID", "");
		params.addHeader("COOKIE", "SERVERID="+id);

		params.addBodyParameter("mobile", num);
		long time=System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		// The signed text is the number and timestamp joined by #, then the fixed suffix; for time
		// 12345 it is 13800000000#12345# plus the suffix.
		String str=num+"#"+String.valueOf(time)+"#SIGN_SALT_PLACEHOLDER";
		String sign=MD5Util.MD5(str);
		params.addBodyParameter("sign", sign);
		utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String result=info.result;
				Header[] headers=info.getAllHeaders();
				// Only SERVERID is refreshed here, cut after its 9-character SERVERID= prefix
				// without trimming; the response body is not read.
				for(int i=0; i<headers.length; i++){
					if(headers[i].getValue().contains("SERVERID")){
						String id2=headers[i].getValue().substring(9);
						SharedPreferences sharedPreferences=getSharedPreferences("servercookie", Activity.MODE_PRIVATE);
						sharedPreferences.edit().putString("SERVERID", id2).commit();
					}
				}
				
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				T.showShort(RegisterResetActivity.this, "网络连接错误");
			}
		});
		
	}
	private void reset() {
		// An empty code returns with no request and no message.
		code=mCode.getText().toString();
		if(!TextUtils.isEmpty(mCode.getText())){
			String url="https://m.insurer.example/api2/account/changepwd";
			HttpUtils utils=new HttpUtils();
			RequestParams params=new RequestParams();
			SharedPreferences sharedPreferences=getSharedPreferences("servercookie", Activity.MODE_PRIVATE);
			String id=sharedPreferences.getString("SERVERID", "");
			params.addHeader("COOKIE", "SERVERID="+id);

			params.addBodyParameter("mobile", num);
			params.addBodyParameter("smscode", code);
			params.addBodyParameter("password", pwd);
			long time=System.currentTimeMillis();
			params.addBodyParameter("timestamp", String.valueOf(time));
			// Fields are joined in the order mobile, password, SMS code, timestamp, then the
			// suffix. For example, code 4321 at time 12345 gives 13800000000#abc123#4321#12345#
			// plus the suffix.
			String str=num+"#"+pwd+"#"+code+"#"+String.valueOf(time)+"#SIGN_SALT_PLACEHOLDER";
			String sign=MD5Util.MD5(str);
			params.addBodyParameter("sign", sign);
			utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					T.showShort(RegisterResetActivity.this, "网络连接错误");
				}

				@TargetApi(Build.VERSION_CODES.ECLAIR)
				@Override
				public void onSuccess(ResponseInfo<String> info) {
					String result=info.result;
					String sessionId=null;
					String sessionId2=null;
					String serverId=null;
					Header[] headers=info.getAllHeaders();
					// Same cookie extraction as RegisterActivity: offsets 16, 10 and 9 strip
					// laravel_session=, PHPSESSID= and SERVERID=. The results overwrite the values
					// in the same preference files.
					if(headers != null && headers.length > 0){
						for(int i=0; i<headers.length; i++){
							if(headers[i].getValue().contains("laravel_session")){
								sessionId=headers[i].getValue().trim().substring(16);
							}
							if(headers[i].getValue().contains("PHPSESSID")){
								sessionId2=headers[i].getValue().trim().substring(10);
							}
							if(headers[i].getValue().contains("SERVERID")){
								serverId=headers[i].getValue().trim().substring(9);
							}
						}
					}
					SharedPreferences serverIdSp=getSharedPreferences("servercookie", Context.MODE_PRIVATE);
					serverIdSp.edit().putString("SERVERID", serverId).commit();
					
					SharedPreferences cookiesp=getSharedPreferences("appcookie", Context.MODE_PRIVATE);
					cookiesp
					.edit()
					.putString(
							"laravel_session",
							"laravel_session=" + sessionId)
					.putString("PHPSESSID", "PHPSESSID=" + sessionId2)
					.commit();
					
					
					try {
						
						JSONObject jObject = new JSONObject(result);
						// Code 0 saves the account the same way as RegisterActivity's login step
						// and zeroes the times counter. Here the broadcast action is login rather
						// than register_login, and MainActivity is opened on main_mine.
						if(jObject.optInt("code") == 0){
							JSONObject data = jObject.optJSONObject("data");
							int uid = data.optInt("uid");
							String nickname = data.optString("nickname");
							String headimgurl=data.optString("headimgurl");
							String sid = data.optString("sid");
							
							SharedPreferences rSp=getSharedPreferences("mellavo", Activity.MODE_PRIVATE);
							Editor editor=rSp.edit();
							editor.putInt("uid", uid);
							editor.putString("nickname", nickname);
							editor.putString("headimgurl", headimgurl);
							editor.putString("sid", sid);
							editor.putString("wapsid", data.optString("wapsid"));
							editor.putString("phonenum", num);
							editor.putString("pwd", pwd);
							editor.commit();
							getSharedPreferences("logintype", Activity.MODE_PRIVATE).edit().putInt("times", 0).commit();
							Intent intent_br = new Intent();  
							intent_br.setAction("login");  
							RegisterResetActivity.this.sendBroadcast(intent_br);  
							Intent intent=new Intent(RegisterResetActivity.this, MainActivity.class);
							intent.putExtra("type", R.id.main_mine);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						}else{
							// Any non-zero code shows the server's message; there is no per-code
							// handling here.
							T.showShort(RegisterResetActivity.this, jObject.optString("message"));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			});
		}
	}
	
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onBackPressed() {
		// Back always opens a fresh RegisterActivity without extras, the same as the title arrow.
		Intent intent=new Intent(this, RegisterActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
	
	/**
	 * Counts down the retry lock; as an inner class it updates mRetryButton directly.
	 */
	private class TimeCount extends CountDownTimer{

		private TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			mRetryButton.setClickable(false);
			// Shows whole seconds left by integer division, so 42500 ms shows 42.
			mRetryButton.setText(millisUntilFinished / 1000 + "秒后重新获取");
		}

		@Override
		public void onFinish() {
			// Only here does the button become clickable and green again; retry() greys it and
			// onTick disables it.
			mRetryButton.setText("重新验证");
			mRetryButton.setClickable(true);
			mRetryButton.setBackgroundResource(R.color.green);
		}
	}
}
