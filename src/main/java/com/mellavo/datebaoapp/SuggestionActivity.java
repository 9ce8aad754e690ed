/*
 * Collects feedback text, posts it to the suggestion API and then returns to SettingActivity.
 * submit sends the text with a timestamp, platform, version code and an MD5 signature over those
 * same values, carrying the SERVERID cookie kept in the "servercookie" preferences. A successful
 * response stores any new SERVERID back there for later requests from other screens. The title
 * arrow and the back key both open SettingActivity and finish this screen with a slide animation.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavo.datebaoapp.utils.AppUtils;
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

public class SuggestionActivity extends BaseActivity implements View.OnClickListener {
	private TextView title; // 标题
	private ImageView back; // 关闭页面按钮
	private EditText content; // 意见编辑文本
	private Button sub; // 提交按钮
	private SystemBarTintManager tintManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		init();
	}

	// 初始化控件
	private void init() {
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("意见反馈");
		back = (ImageView) findViewById(R.id.title_left);
		content = (EditText) findViewById(R.id.suggest_edit_txt);
		sub = (Button) findViewById(R.id.suggest_submit);
		sub.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			// SettingActivity is started explicitly instead of relying on the back stack, and then
			// this screen finishes.
			Intent intent = new Intent(SuggestionActivity.this, SettingActivity.class);
			startActivity(intent);
			finish();
			// Called right after finish so the slide transition replaces the default one.
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		case R.id.suggest_submit:
			submit();
			break;
		}
	}

	// 提交请求，服务器请求失败做了提示！
	private void submit() {
		String text = content.getText().toString();
		// Only empty text is rejected; text made only of whitespace is still sent.
		if (TextUtils.isEmpty(text)) {
			T.showShort(this, "内容不能为空");
		} else {
			String url = "http://m.insure.example/api2/util/suggestion";
			HttpUtils utils = new HttpUtils();
			RequestParams params = new RequestParams();

			// Falls back to an empty value, so the header reads "SERVERID=" when nothing is stored
			// yet.
			String serverid = getSharedPreferences("servercookie", MODE_PRIVATE).getString("SERVERID", "");
			params.addHeader("COOKIE", "SERVERID=" + serverid);

			long time = System.currentTimeMillis();
			params.addBodyParameter("timestamp", String.valueOf(time));
			params.addBodyParameter("suggestion", text);
			params.addBodyParameter("type", "android");
			params.addBodyParameter("version", String.valueOf(AppUtils.getVersionCode(this)));
			// The signature joins suggestion, timestamp, "android", version code and a fixed
			// suffix with "#". For text "hi", time 1700 and version 5 it is "hi#1700#android#5#"
			// followed by the suffix, then MD5 hashes it; the values must match the body
			// parameters above.
			String sign = text + "#" + String.valueOf(time) + "#" + "android" + "#" + String.valueOf(AppUtils.getVersionCode(this)) + "#SIGN_SALT_PLACEHOLDER";
			sign = MD5Util.MD5(sign);
			params.addBodyParameter("sign", sign);

			utils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> response) {
					String result = response.result;
					// 从响应头中取出SERVERID
					Header[] headers = response.getAllHeaders();
					for (int i = 0; i < headers.length; i++) {
						// Any header whose value contains SERVERID is used; substring(9) drops the
						// nine characters of "SERVERID=", so "SERVERID=abc" stores "abc".
						if (headers[i].getValue().contains("SERVERID")) {
							String serverid = headers[i].getValue().substring(9);
							// 保存到名为servercookie的SharedPreferences里
							getSharedPreferences("servercookie", MODE_PRIVATE).edit().putString("SERVERID", serverid).commit();
						}
					}

					JSONObject obj;
					try {
						obj = new JSONObject(result);
						// optInt yields 0 when "code" is missing, so a body without a code is also
						// handled as success.
						if (obj.optInt("code") == 0) {
							T.showShort(SuggestionActivity.this, "感谢您的反馈！");
							Intent intent = new Intent(SuggestionActivity.this, SettingActivity.class);
							startActivity(intent);
							finish();
						} else {
							T.showShort(SuggestionActivity.this, obj.optString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(HttpException error, String message) {
					T.showShort(SuggestionActivity.this, "网络连接错误");
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(SuggestionActivity.this, SettingActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}
}
