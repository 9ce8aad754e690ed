/*
 * Collects a phone number and password, checks them locally and posts them with a timestamp and
 * MD5 signature to the account register endpoint. The reply's cookies are saved to the
 * "servercookie" and "appcookie" preference files for later requests. The reply's data.step then
 * picks the next screen: SMS verification, the password-reset screen, or a direct login that saves
 * the profile and broadcasts "register_login". The "type" extra read at creation decides where
 * back navigation and a finished login go. A click on the next button copies both fields into num
 * and pwd before regist() runs, because the request and the following screens use those copies.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.MatchUtils;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

	private EditText mPhoneNumber, mPwd;
	private Button mNextButton;
	private CheckBox box;
	private ImageView mBack;
	private TextView title, hint, color;
	private SystemBarTintManager tintManager;
	/**
	 * Snapshots of the two inputs taken on the next click; the signature and the extras handed to
	 * the following screen read these, not the live fields.
	 */
	private String num,pwd;
	/**
	 * Launch mode from the "type" extra, -1 when absent. Only the value 1 is singled out: it sends
	 * back navigation and a completed login to ExclusiveActivity instead of LoginActivity or
	 * MainActivity.
	 */
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		type=getIntent().getIntExtra("type", -1);
		initView();
		initAction();
	}
	private void initAction() {
		mBack.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		color.setOnClickListener(this);
		// Shows the password rule while the password box has focus and clears the text on blur;
		// the hint view stays visible, so the validation messages in regist() reuse it.
		mPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					hint.setText("密码为6~16位的数字或字母");
					hint.setVisibility(View.VISIBLE);
				}else{
					hint.setText("");
				}
			}
		});
	}
	private void initView() {
		mPhoneNumber=(EditText) findViewById(R.id.register_info_tel_num);
		mPwd=(EditText) findViewById(R.id.register_info_pwd_num);
		mNextButton=(Button) findViewById(R.id.register_next);
		box=(CheckBox) findViewById(R.id.register_check_box);
		mBack=(ImageView) findViewById(R.id.title_left);
		title=(TextView) findViewById(R.id.title_txt);
		title.setText("注册");
		hint=(TextView) findViewById(R.id.register_info_hint);
		color=(TextView) findViewById(R.id.register_check_txt_color);
		// The terms box starts ticked, so regist() only rejects for it after the user unticks it.
		box.setChecked(true);
	}
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			// A type of 1 returns to ExclusiveActivity; any other value, including the -1 default,
			// returns to LoginActivity. This is the same rule as onBackPressed.
			if(type==1){
				Intent intent=new Intent(this, ExclusiveActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}else{
				Intent intent=new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			}
			break;
		case R.id.register_check_txt_color:
			// Both branches open the agreement page in ApplicationWebViewActivity without
			// finishing this screen; only the type 1 branch forwards type=1.
			if(type==1){
				Intent i = new Intent(this,ApplicationWebViewActivity.class);
				i.putExtra("url", "http://m.insurer.example/account/agreement");
				i.putExtra("type", 1);
				startActivity(i);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}else{
				Intent i = new Intent(this,ApplicationWebViewActivity.class);
				i.putExtra("url", "http://m.insurer.example/account/agreement");
				startActivity(i);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
			break;
		case R.id.register_next:
			// num and pwd must be set here before regist(), which validates the EditTexts directly
			// but builds the request from these copies.
			num=mPhoneNumber.getText().toString();
			pwd=mPwd.getText().toString();
			regist();
			break;
		}
	}
	

	private void regist() {
		// The request is sent only when both fields are non-empty, the password has at least six
		// characters and the terms box is ticked; otherwise the else branch below picks one
		// message.
		if(!TextUtils.isEmpty(mPhoneNumber.getText())&&!TextUtils.isEmpty(mPwd.getText())&&
				mPwd.getText().length()>5&&box.isChecked()){
			String url="https://m.insurer.example/api2/account/register1";
			HttpUtils utils=new HttpUtils();
			RequestParams params=new RequestParams();
			params.addBodyParameter("mobile", num);
			params.addBodyParameter("password", pwd);
			long time=System.currentTimeMillis();
			params.addBodyParameter("timestamp", String.valueOf(time));
			// request signature: MD5 of the fields joined with '#' plus the salt
			String str=num+"#"+pwd+"#"+String.valueOf(time)+"#SIGN_SALT_PLACEHOLDER";
			String sign=MD5Util.MD5(str);
			params.addBodyParameter("sign", sign);
			
			// The callback runs after the request completes; onFailure only shows a network-error
			// toast, and all reply handling is in onSuccess.
			utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

				@Override
				@TargetApi(Build.VERSION_CODES.ECLAIR)
				public void onSuccess(ResponseInfo<String> info) {
					String result=info.result;
					Header[] headers=info.getAllHeaders();
					String sessionId=null;
					String sessionId2=null;
					String serverId=null;
					// Each header value is searched for three cookie names. The offsets 16, 10 and
					// 9 are the lengths of laravel_session=, PHPSESSID= and SERVERID=, so
					// SERVERID=ab12; path=/ yields ab12; path=/. They assume the value starts with
					// that name, and a later matching header overwrites an earlier one.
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
					// SERVERID is stored without its name, and RegisterResetActivity prepends
					// SERVERID= when it builds its Cookie header. If no header matched, null is
					// put, which removes the key, so readers fall back to their default.
					SharedPreferences serverIdSp=getSharedPreferences("servercookie", Context.MODE_PRIVATE);
					serverIdSp.edit().putString("SERVERID", serverId).commit();
					
					// Unlike SERVERID, the two session cookies are stored as complete name=value
					// pairs.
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
						// Code 0 branches on data.step; a step other than the three handled
						// strings leaves the user on this screen with no message.
						if(jObject.optInt("code") == 0){
							JSONObject jObject2= jObject.optJSONObject("data");
							String step = jObject2.optString("step");
							// Step regsiter hands sid, num and pwd to SMSActivity and closes this
							// screen.
							if("regsiter".equals(step)){
								Intent intent = new Intent(RegisterActivity.this,SMSActivity.class);
								String sid = jObject2.optString("sid");
								intent.putExtra("sid", sid);
								intent.putExtra("num", num);
								intent.putExtra("pwd", pwd);
								startActivity(intent);
								RegisterActivity.this.finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}else if("resetpwd".equals(step)){
								Intent intent = new Intent(RegisterActivity.this,RegisterResetActivity.class);
								String sid = jObject2.optString("sid");
								intent.putExtra("sid", sid);
								intent.putExtra("num", num);
								intent.putExtra("pwd", pwd);
								startActivity(intent);
								RegisterActivity.this.finish();
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
							}else if("login".equals(step)){
								String uid = jObject2.optString("uid");
								String sid = jObject2.optString("sid");
								SharedPreferences rSp=getSharedPreferences("mellavo", Activity.MODE_PRIVATE);
								Editor editor=rSp.edit();
								editor.putInt("uid", jObject2.optInt("uid"));
								editor.putString("nickname", jObject2.optString("nickname"));
								editor.putString("sid", jObject2.optString("sid"));
								editor.putString("phonenum", num);
								editor.putString("pwd", pwd);
								editor.putString("wapsid", jObject2.optString("wapsid"));
								editor.putString("headimgurl", jObject2.optString("headimgurl"));
								editor.commit();
								getSharedPreferences("logintype", MODE_PRIVATE).edit().putInt("times", 0).commit();
								Intent intent_br = new Intent();  
								intent_br.setAction("register_login");  
								sendBroadcast(intent_br);  
								// Type 1 returns to ExclusiveActivity with no transition
								// animation; any other value opens MainActivity with type set to
								// the main_mine id.
								if(type==1){
									Intent intent=new Intent(RegisterActivity.this, ExclusiveActivity.class);
									startActivity(intent);
									finish();
								}else{
									Intent intent=new Intent(RegisterActivity.this, MainActivity.class);
									intent.putExtra("type", R.id.main_mine);
									startActivity(intent);
									finish();
									overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								}
								
							}
							
							
						}else if(jObject.optInt("code")==3){
							T.showShort(RegisterActivity.this, jObject.optString("message"));
						}else if(jObject.optInt("code")==13){
							T.showShort(RegisterActivity.this, jObject.optString("message"));
						}else if(jObject.optInt("code")==1){
							T.showShort(RegisterActivity.this, "请输入正确的手机号");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					T.showShort(RegisterActivity.this, "网络连接错误");
				}
			});
		}else{
			// Messages are checked in order: empty password with a number given, empty number,
			// password shorter than six, unticked terms, then a number MatchUtils.isMobile
			// rejects. Field errors go to the hint view in hint_color; the rest are toasts.
			if(TextUtils.isEmpty(mPwd.getText())&&!TextUtils.isEmpty(mPhoneNumber.getText())){
				hint.setText("密码不能为空");
				hint.setVisibility(View.VISIBLE);
				hint.setTextColor(getResources().getColor(R.color.hint_color));
			}else if(TextUtils.isEmpty(mPhoneNumber.getText())){
				hint.setText("手机号码不能为空");
				hint.setVisibility(View.VISIBLE);
				hint.setTextColor(getResources().getColor(R.color.hint_color));
			}else if(!TextUtils.isEmpty(mPwd.getText())&&!TextUtils.isEmpty(mPhoneNumber.getText())&&mPwd.getText().length()<6){
				hint.setText("密码不合格");
				hint.setVisibility(View.VISIBLE);
				hint.setTextColor(getResources().getColor(R.color.hint_color));
			}else if(!box.isChecked()){
				T.showShort(RegisterActivity.this, "请勾选同意示例保条款选项");
			}else if(box.isChecked()&&!TextUtils.isEmpty(mPwd.getText())&&!TextUtils.isEmpty(mPhoneNumber.getText())
					&&!MatchUtils.isMobile(mPhoneNumber.getText().toString())){
				T.showShort(RegisterActivity.this, "请输入正确的手机号码");
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(type==1){
			Intent intent=new Intent(this, ExclusiveActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}else{
			Intent intent=new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		}
		
	}
}
