/*
 * Runs a withdrawal screen. It shows the amount the user can withdraw, lets them enter or review a
 * payee bank account, and sends a withdrawal request. On start it checks the stored session
 * through IsLogin, logging in again by the saved login type if needed, then loads the cash amount
 * and any saved bank details. Pressing the withdraw button takes one of two paths, chosen by
 * has_bank. With no saved bank info it validates the form, creates the bank info, then applies for
 * withdrawal. With saved bank info it sends the application alone. Every request reads the
 * SERVERID cookie from the "servercookie" preferences and stores any SERVERID the response sends
 * back, and the session id comes from the "mellavo" preferences.
 */
package com.mellavo.datebaoapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavo.datebaoapp.callback.LoginCallback;
import com.mellavo.datebaoapp.callback.LoginForDo;
import com.mellavo.datebaoapp.utils.IsLogin;
import com.mellavo.datebaoapp.utils.MD5Util;
import com.mellavo.datebaoapp.utils.MatchUtils;
import com.mellavo.datebaoapp.utils.SystemBarTintManager;
import com.mellavo.datebaoapp.utils.T;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TiXian extends BaseActivity implements OnClickListener {
	private SystemBarTintManager tintManager;
	private ImageView back, img;
	private TextView title, txt_jilu, count, bank_name, sugg;
	private View parent;
	private EditText name, tele, cardID;
	private Button btn_tixian;
	private PopupWindow pop;
	private RelativeLayout kaihuhang;
	/**
	 * Fixed list of bank names shown in the bank picker; a picked row's position indexes straight
	 * into this array, so the adapter and the click handler both depend on its order.
	 */
	private String[] banks = { "中国工商银行", "中国农业银行", "中国银行", "中国建设银行", "交通银行",
			"中信银行", "中国光大银行", "华夏银行", "中国民生银行", "广发银行", "平安银行", "招商银行",
			"上海浦东发展银行" };
	/**
	 * Builder, dialog, inflated view, list and adapter for the bank picker, all created once in
	 * initPop and reused on every open.
	 */
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private View view;
	private ListView popListview;
	private PopAdapter popAdapter;
	/**
	 * Created with the activity so submit can post a delayed message; the handler holds only a
	 * weak reference back to this screen.
	 */
	private MyHandler handler = new MyHandler(this);

	/**
	 * Views are looked up before data loading starts, because the network callbacks write into
	 * those fields. The bank dialog is built last; it is only shown on a later tap.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tixian);
		initView();
		getData();
		initPop();
	}

	/**
	 * @category 初始化银行选择对话框
	 */
	private void initPop() {
		// Builds the bank picker as an AlertDialog around the pop_bank layout. Cancelable,
		// including by touching outside, so the user can close it without choosing.
		view = LayoutInflater.from(this).inflate(R.layout.pop_bank, null);
		builder = new Builder(this);
		builder.setView(view);
		dialog = builder.create();
		dialog.setTitle(null);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		popListview = (ListView) view.findViewById(R.id.pop_bank_list);
		popAdapter = new PopAdapter();
		popListview.setAdapter(popAdapter);
		popListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Copies the tapped bank name into the form; position 2 puts banks[2] into
				// bank_name.
				bank_name.setText(banks[position]);
				dialog.dismiss();
			}
		});
	}

	/**
	 * @category 获取数据
	 */
	private void getData() {
		// Loading is gated on the login check so the cash and bank requests carry a current sid.
		checkLoginForGetCash();
	}

	/**
	 * @category 检查登录状态
	 */
	private void checkLoginForGetCash() {
		// Reads the stored sid and SERVERID and asks IsLogin whether the session is live. login()
		// loads data at once. unLogin() logs in again first, then loads the same data from
		// doAfter.
		SharedPreferences sp = getSharedPreferences("mellavo",
				Activity.MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		SharedPreferences sp1 = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		String serverid = sp1.getString("SERVERID", "");
		IsLogin.getInstance().isLogin(this, sid, serverid, new LoginCallback() {
			@Override
			public void unLogin() {
				//获取登录类型
				SharedPreferences sp = getSharedPreferences("logintype",
						Activity.MODE_PRIVATE);
				// Login type saved at the last sign-in. The default -1 is used when none was
				// stored.
				int type = sp.getInt("times", -1);
				// Type 0 re-logs in with the custom account and type 1 through WeiXin. Any other
				// value, including the default -1, starts no login and loads nothing.
				if (type == 0) {
					IsLogin.getInstance().loginForCustom(TiXian.this, new LoginForDo() {
								@Override
								public void doAfter() {
									getCash();
									getBankInfo();
								}
							});
				} else if (type == 1) {
					IsLogin.getInstance().loginForWeiXin(TiXian.this, new LoginForDo() {
								@Override
								public void doAfter() {
									getCash();
									getBankInfo();
								}
							});
				}
			}

			@Override
			public void login() {
				// Session still valid: fetch the withdrawable amount and the saved bank info in
				// parallel, as independent requests.
				getCash();
				getBankInfo();
			}
		});
	}

	/**
	 * @category 在获取数据时登录
	 * @param phoneNum
	 * @param pwd
	 */
	private void loginForGetCash(final String phoneNum, final String pwd) {
		// Posts the phone number and password to the auth endpoint with a signed timestamp. On
		// code 0 it replaces the stored profile and then reloads the cash amount and bank info.
		HttpUtils utils = new HttpUtils();
		String url = "https://m.insurer.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", phoneNum);
		params.addBodyParameter("password", pwd);
		long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		// The signature is the MD5 of phone#password#timestamp plus a fixed suffix, sent alongside
		// the same timestamp so the server can rebuild it.
		StringBuilder builder = new StringBuilder();
		builder.append(phoneNum).append("#").append(pwd).append("#")
				.append(String.valueOf(time)).append("#SIGN_SALT_PLACEHOLDER");
		String str = builder.toString();
		String sign = MD5Util.MD5(str);
		params.addBodyParameter("sign", sign);
		SharedPreferences sp = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + sp.getString("SERVERID", ""));
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Header[] headers = responseInfo.getAllHeaders();
				// Both stay null when no matching header arrives, and are then saved as
				// "laravel_session=null" and "PHPSESSID=null".
				String session = null;
				String php = null;
				responseInfo.getHeaders("Set-Cookie");
				// Each header value is matched by substring, and the prefix is cut off by its
				// length. "laravel_session=" is 16 characters, "PHPSESSID=" is 10 and "SERVERID="
				// is 9. Whatever follows the prefix, including any cookie attributes, is kept.
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {
							// 获取 laravel_session
							session = headers[i].getValue().trim()
									.substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							// 获取 PHPSESSID
							php = headers[i].getValue().trim().substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							// 获取 SERVERID
							getSharedPreferences("servercookie", MODE_PRIVATE).edit()
									.putString("SERVERID", headers[i].getValue().trim().substring(9));
						}
					}
				}
				// The two session cookies go to the separate "appcookie" store with their names
				// re-attached, ready to be sent as cookie strings.
				getSharedPreferences("appcookie", MODE_PRIVATE).edit()
						.putString("laravel_session", "laravel_session=" + session)
						.putString("PHPSESSID", "PHPSESSID=" + php)
						.commit();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject ob = obj.optJSONObject("data");
						String sid = ob.optString("sid");
						int uid = ob.optInt("uid");
						String headimgurl = ob.optString("headimgurl");
						String nickname = ob.optString("nickname");
						SharedPreferences sp = getSharedPreferences(
								"mellavo", Activity.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						// The profile store is emptied before inputData writes the new login, so
						// keys the new response lacks do not survive from the old one.
						edit.clear();
						edit.commit();
						inputData(sid, uid, nickname, headimgurl, phoneNum,
								pwd, ob.optString("wapsid"));
						// With the fresh sid saved, the same two loads as on a valid session run.
						getCash();
						getBankInfo();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});

	}

	/**
	 * @category 输入数据入本地
	 * @param sid
	 * @param uid
	 * @param nickname
	 * @param headimgurl
	 * @param phoneNum
	 * @param pwd
	 * @param wapsid
	 */
	private void inputData(String sid, int uid, String nickname,
			String headimgurl, String phoneNum, String pwd, String wapsid) {
		// 获取SharedPreferences对象
		Context ctx = TiXian.this;
		// Writes the login result and the credentials used into the "mellavo" store that every
		// request here reads its sid from.
		SharedPreferences sp = ctx.getSharedPreferences("mellavo",
				ctx.MODE_PRIVATE);
		// 存入数据
		Editor editor = sp.edit();
		editor.putString("sid", sid);
		editor.putInt("uid", uid);
		editor.putString("nickname", nickname);
		editor.putString("headimgurl", headimgurl);
		editor.putString("phonenum", phoneNum);
		editor.putString("pwd", pwd);
		editor.putString("wapsid", wapsid);
		editor.commit();
	}

	/**
	 * @category 获取银行信息
	 */
	private void getBankInfo() {
		// Fetches the saved bank account for the current sid. When one exists it fills the form
		// and locks it, so the withdraw button then takes the submit-only path.
		SharedPreferences sp = getSharedPreferences("mellavo",
				Activity.MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		String url = "http://m.insurer.example/api2/recommend/get_bankinfo?sid="
				+ sid;
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		SharedPreferences sp1 = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + sp1.getString("SERVERID", ""));
		utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Header[] headers = responseInfo.getAllHeaders();
				// Every header containing SERVERID overwrites the stored value with its text after
				// the 9-character "SERVERID=" prefix.
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("SERVERID")) {
							String serverid = headers[i].getValue().substring(
									9);
							getSharedPreferences("servercookie", MODE_PRIVATE)
									.edit().putString("SERVERID", serverid)
									.commit();
						}
					}
				}
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject object = obj.optJSONObject("data");
						// Sets the field that tixian branches on: 1 when bank info exists, 0 when
						// it does not.
						has_bank = object.optInt("has_bank"); // 1：有银行信息 0：无银行信息
						// With saved info the form becomes read-only. The three text fields are
						// disabled, the bank row no longer opens the picker, and img is hidden.
						if (has_bank == 1) {
							JSONObject o = object.optJSONObject("info");
							name.setText(o.optString("name"));
							bank_name.setText(o.optString("bank"));
							tele.setText(o.optString("mobile"));
							cardID.setText(o.optString("bank_card_no"));
							img.setVisibility(View.GONE);
							name.setEnabled(false);
							tele.setEnabled(false);
							cardID.setEnabled(false);
							kaihuhang.setClickable(false);
							kaihuhang.setEnabled(false);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				T.showShort(TiXian.this, "网络连接错误");
			}
		});
	}

	/**
	 * @category 获取可提现金额
	 */
	private void getCash() {
		// Fetches the withdrawable amount for the current sid and shows it in count. A zero amount
		// greys the withdraw button and stops it taking clicks.
		SharedPreferences sp = getSharedPreferences("mellavo",
				Activity.MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		String url = "http://m.insurer.example/api2/recommend/cash_money?sid=" + sid;
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		SharedPreferences sp1 = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + sp1.getString("SERVERID", ""));
		utils.send(HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				T.showShort(TiXian.this, "网络连接错误");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Header[] headers = responseInfo.getAllHeaders();
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("SERVERID")) {
							String serverid = headers[i].getValue().substring(
									9);
							getSharedPreferences("servercookie", MODE_PRIVATE)
									.edit().putString("SERVERID", serverid)
									.commit();
						}
					}
				}
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						// optInt gives 0 when data is missing or not a number, so a response
						// without an amount shows "0" and also disables the button.
						count.setText(obj.optInt("data") + "");
						// Only a zero amount disables the button; a positive one leaves it in its
						// current state.
						if (obj.optInt("data") == 0) {
							btn_tixian.setClickable(false);
							btn_tixian.setBackgroundResource(R.drawable.grey_btn);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * @category 获取界面对象及绑定点击事件
	 */
	private void initView() {
		// Finds every view the class uses and sets up the title bar, whose right side shows the
		// withdrawal history link.
		title = (TextView) findViewById(R.id.title_txt);
		title.setText("提现");
		back = (ImageView) findViewById(R.id.title_left);
		txt_jilu = (TextView) findViewById(R.id.title_right);
		txt_jilu.setVisibility(View.VISIBLE);
		txt_jilu.setText("提现记录");

		parent = (View) findViewById(R.id.tixian);
		count = (TextView) findViewById(R.id.tixian_rl_count);
		name = (EditText) findViewById(R.id.tixian_name_content);
		tele = (EditText) findViewById(R.id.tixian_tele_content);
		cardID = (EditText) findViewById(R.id.tixian_cardID_content);
		bank_name = (TextView) findViewById(R.id.tixian_bank_content_txt);
		btn_tixian = (Button) findViewById(R.id.tixian_btn);
		sugg = (TextView) findViewById(R.id.tixian_suggestion);
		img = (ImageView) findViewById(R.id.tixian_left);
		kaihuhang = (RelativeLayout) findViewById(R.id.tixian_kaihuhang);

		back.setOnClickListener(this);
		txt_jilu.setOnClickListener(this);
		btn_tixian.setOnClickListener(this);
		kaihuhang.setOnClickListener(this);
		// This listener replaces the one set on the line above, so taps on the bank row open the
		// picker dialog and never reach onClick.
		kaihuhang.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
	}

	/**
	 * Handles the withdraw button, the back arrow and the history link; other ids fall through the
	 * switch and do nothing.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tixian_btn:// 提现
			tixian();
			break;
		// Closes the screen with the same slide animation used for the hardware back key.
		case R.id.title_left:// 返回
			this.finish();
			overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
			break;
		// Opens the history screen and closes this one, so back from history does not return here.
		case R.id.title_right:// 跳转到提现记录
			Intent intent1 = new Intent(this, TiXianJiLu.class);
			startActivity(intent1);
			finish();
			break;
		}
	}

	/**
	 * Stays 0 until getBankInfo reports saved info. A tap before that response arrives takes the
	 * bank-entry path.
	 */
	private int has_bank;

	/**
	 * @category 提现
	 */
	private void tixian() {
		// 0 means the form must be validated and saved before applying; 1 means only the
		// withdrawal application is sent.
		if (has_bank == 0) {
			// 检查登录状态
			checkLoginForSendBankInfo();// 录入银行信息
		} else if (has_bank == 1) {
			// 检查登录状态
			checkLoginForSubmit();// 发送提现申请
		}

	}

	/**
	 * @category 检查登录状态
	 */
	private void checkLoginForSubmit() {
		// Same session check as on start, ending in a withdrawal application. After a re-login the
		// amount is refreshed before applying; with a live session only the application is sent.
		SharedPreferences sp = getSharedPreferences("mellavo",
				Activity.MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		SharedPreferences sp1 = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		String serverid = sp1.getString("SERVERID", "");
		IsLogin.getInstance().isLogin(TiXian.this, sid, serverid, new LoginCallback() {
					@Override
					public void unLogin() {
						SharedPreferences sp = getSharedPreferences("logintype",
								Activity.MODE_PRIVATE);
						int type = sp.getInt("times", -1);
						if (type == 0) {
							IsLogin.getInstance().loginForCustom(TiXian.this,
									new LoginForDo() {
										@Override
										public void doAfter() {
											getCash();
											commit();
										}
									});
						} else if (type == 1) {
							IsLogin.getInstance().loginForWeiXin(TiXian.this,
									new LoginForDo() {
										@Override
										public void doAfter() {
											getCash();
											commit();
										}
									});
						}
					}

					@Override
					public void login() {
						// Session valid: send the application straight away; the amount shown is
						// not reloaded.
						commit();
					}
				});
	}

	/**
	 * @category 在提现时登录
	 * @param phoneNum
	 * @param pwd
	 */
	private void loginForCommit(final String phoneNum, final String pwd) {
		// Same signed login as loginForGetCash, but a successful login is followed by a cash
		// refresh and a withdrawal application instead of the bank-info load.
		HttpUtils utils = new HttpUtils();
		String url = "https://m.insurer.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", phoneNum);
		params.addBodyParameter("password", pwd);
		long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		StringBuilder builder = new StringBuilder();
		builder.append(phoneNum).append("#").append(pwd).append("#")
				.append(String.valueOf(time)).append("#SIGN_SALT_PLACEHOLDER");
		String str = builder.toString();
		String sign = MD5Util.MD5(str);
		params.addBodyParameter("sign", sign);
		SharedPreferences sp = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + sp.getString("SERVERID", ""));
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Header[] headers = responseInfo.getAllHeaders();
				String session = null;
				String php = null;
				responseInfo.getHeaders("Set-Cookie");
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {
							// 获取 laravel_session
							session = headers[i].getValue().trim()
									.substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							// 获取 PHPSESSID
							php = headers[i].getValue().trim().substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							// 获取 SERVERID
							getSharedPreferences("servercookie", MODE_PRIVATE).edit()
									.putString("SERVERID", headers[i].getValue().trim().substring(9));
						}
					}
				}
				getSharedPreferences("appcookie", MODE_PRIVATE).edit()
						.putString("laravel_session", "laravel_session=" + session)
						.putString("PHPSESSID", "PHPSESSID=" + php)
						.commit();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject ob = obj.optJSONObject("data");
						String sid = ob.optString("sid");
						int uid = ob.optInt("uid");
						String headimgurl = ob.optString("headimgurl");
						String nickname = ob.optString("nickname");
						// 保存返回的数据入本地
						SharedPreferences sp = getSharedPreferences("mellavo",Activity.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.clear();
						edit.commit();
						inputData(sid, uid, nickname, headimgurl, phoneNum,
								pwd, ob.optString("wapsid"));
						getCash();
						commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});

	}

	/**
	 * @category 发送提现申请
	 */
	private void commit() {
		// Sends a withdrawal application for the stored sid. On code 0 it shows the suggestion
		// text; otherwise it toasts the server message. Unlike submit, it schedules no reset of
		// the form.
		String url = "http://m.insurer.example/api2/recommend/cash_apply";
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		SharedPreferences sp1 = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + sp1.getString("SERVERID", ""));
		SharedPreferences sp = getSharedPreferences("mellavo",
				Activity.MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		long time = System.currentTimeMillis();
		params.addBodyParameter("sid", sid);
		params.addBodyParameter("timestamp", String.valueOf(time));
		// The application signature is the MD5 of sid#timestamp plus the fixed suffix.
		StringBuilder builder = new StringBuilder();
		builder.append(sid).append("#").append(String.valueOf(time))
				.append("#SIGN_SALT_PLACEHOLDER");
		String str = builder.toString();
		String sign = MD5Util.MD5(str);
		params.addBodyParameter("sign", sign);
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Header[] headers = responseInfo.getAllHeaders();
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("SERVERID")) {
							String serverid = headers[i].getValue().substring(
									9);
							getSharedPreferences("servercookie", MODE_PRIVATE)
									.edit().putString("SERVERID", serverid)
									.commit();
						}
					}
				}
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					// Any non-zero code counts as a refusal, and the server's message field is
					// shown as given.
					if (code == 0) {
						sugg.setVisibility(View.VISIBLE);
					} else {
						T.showShort(TiXian.this, obj.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				T.showShort(TiXian.this, "网络连接错误");
			}
		});
	}

	/**
	 * @category 检查登录状态
	 */
	private void checkLoginForSendBankInfo() {
		// Session check before saving bank details. A re-login refreshes the amount and then
		// validates and sends the form; a live session goes straight to the form.
		SharedPreferences sp = getSharedPreferences("mellavo",
				Activity.MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		SharedPreferences sp1 = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		String serverid = sp1.getString("SERVERID", "");
		String url = "http://m.insurer.example/api2/account/islogin?sid=" + sid;
		IsLogin.getInstance().isLogin(TiXian.this, sid, serverid, new LoginCallback() {
					@Override
					public void unLogin() {
						SharedPreferences sp = getSharedPreferences("logintype",
								Activity.MODE_PRIVATE);
						int type = sp.getInt("times", -1);
						if (type == 0) {
							IsLogin.getInstance().loginForCustom(TiXian.this,
									new LoginForDo() {
										@Override
										public void doAfter() {
											getCash();
											sendBankInfo();
										}
									});
						} else if (type == 1) {
							IsLogin.getInstance().loginForWeiXin(TiXian.this,
									new LoginForDo() {
										@Override
										public void doAfter() {
											getCash();
											sendBankInfo();
										}
									});
						}
					}

					@Override
					public void login() {
						// Session valid: validate the form and, if it passes, save the bank info.
						sendBankInfo();
					}
				});

	}

	/**
	 * @category 在录入银行信息时登录
	 * @param phoneNum
	 * @param pwd
	 */
	private void loginForSendBankInfo(final String phoneNum, final String pwd) {
		// Same signed login as loginForGetCash, but success continues with a cash refresh and
		// sendBankInfo.
		HttpUtils utils = new HttpUtils();
		String url = "https://m.insurer.example/api2/account/auth";
		RequestParams params = new RequestParams();
		params.addBodyParameter("name", phoneNum);
		params.addBodyParameter("password", pwd);
		long time = System.currentTimeMillis();
		params.addBodyParameter("timestamp", String.valueOf(time));
		StringBuilder builder = new StringBuilder();
		builder.append(phoneNum).append("#").append(pwd).append("#")
				.append(String.valueOf(time)).append("#SIGN_SALT_PLACEHOLDER");
		String str = builder.toString();
		String sign = MD5Util.MD5(str);
		params.addBodyParameter("sign", sign);
		SharedPreferences sp = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + sp.getString("SERVERID", ""));
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Header[] headers = responseInfo.getAllHeaders();
				String session = null;
				String php = null;
				responseInfo.getHeaders("Set-Cookie");
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("laravel_session")) {
							// 获取 laravel_session
							session = headers[i].getValue().trim()
									.substring(16);
						}
						if (headers[i].getValue().contains("PHPSESSID")) {
							// 获取 PHPSESSID
							php = headers[i].getValue().trim().substring(10);
						}
						if (headers[i].getValue().contains("SERVERID")) {
							// 获取 SERVERID
							getSharedPreferences("servercookie", MODE_PRIVATE).edit()
									.putString("SERVERID", headers[i].getValue().trim().substring(9));
						}
					}
				}
				getSharedPreferences("appcookie", MODE_PRIVATE).edit()
						.putString("laravel_session", "laravel_session=" + session)
						.putString("PHPSESSID", "PHPSESSID=" + php)
						.commit();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					if (code == 0) {
						JSONObject ob = obj.optJSONObject("data");
						String sid = ob.optString("sid");
						int uid = ob.optInt("uid");
						String headimgurl = ob.optString("headimgurl");
						String nickname = ob.optString("nickname");
						SharedPreferences sp = getSharedPreferences(
								"mellavo", Activity.MODE_PRIVATE);
						SharedPreferences.Editor edit = sp.edit();
						edit.clear();
						edit.commit();
						inputData(sid, uid, nickname, headimgurl, phoneNum,
								pwd, ob.optString("wapsid"));
						getCash();
						sendBankInfo();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});

	}

	/**
	 * @category 发送银行信息
	 */
	private void sendBankInfo() {
		// Validates the four form values in a fixed order: name, phone presence, phone format,
		// bank, card presence, then card format. Each later check repeats all earlier conditions
		// as passed, so at most one error toast appears. For example, an empty name with a bad
		// phone shows only the name message.
		String txt_name = name.getText().toString();
		String txt_bank = bank_name.getText().toString();
		String txt_tele = tele.getText().toString();
		String txt_cardID = cardID.getText().toString();
		// TextUtils.isEmpty treats an empty field as missing; a field holding only spaces passes
		// this check.
		if (TextUtils.isEmpty(txt_name)) {
			T.showShort(this, "姓名不能为空");
		}
		if (!TextUtils.isEmpty(txt_name) && TextUtils.isEmpty(txt_tele)) {
			T.showShort(this, "手机号码不能为空");
		}
		if (!TextUtils.isEmpty(txt_name) && !TextUtils.isEmpty(txt_tele)
				&& !MatchUtils.isMobileNO(txt_tele)) {
			T.showShort(this, "手机号码格式不正确");
		}
		if (!TextUtils.isEmpty(txt_name) && !TextUtils.isEmpty(txt_tele)
				&& MatchUtils.isMobileNO(txt_tele) && TextUtils.isEmpty(txt_bank)) {
			T.showShort(this, "开户银行不能为空");
		}
		if (!TextUtils.isEmpty(txt_name) && !TextUtils.isEmpty(txt_tele)
				&& MatchUtils.isMobileNO(txt_tele) && !TextUtils.isEmpty(txt_bank)
				&& TextUtils.isEmpty(txt_cardID)) {
			T.showShort(this, "银行卡号不能为空");
		}
		if (!TextUtils.isEmpty(txt_name) && !TextUtils.isEmpty(txt_tele)
				&& MatchUtils.isMobileNO(txt_tele) && !TextUtils.isEmpty(txt_bank)
				&& !TextUtils.isEmpty(txt_cardID)
				&& !MatchUtils.isBankCard(txt_cardID)) {
			T.showShort(this, "银行卡号格式不正确");
		}
		// Reached only when all six checks pass; only then is the create_bankinfo request built.
		if (!TextUtils.isEmpty(txt_name) && !TextUtils.isEmpty(txt_tele)
				&& MatchUtils.isMobileNO(txt_tele) && !TextUtils.isEmpty(txt_bank)
				&& !TextUtils.isEmpty(txt_cardID)
				&& MatchUtils.isBankCard(txt_cardID)) {
			String url = "http://m.insurer.example/api2/recommend/create_bankinfo";
			HttpUtils utils = new HttpUtils();
			RequestParams params = new RequestParams();
			SharedPreferences sp1 = getSharedPreferences("servercookie",
					Activity.MODE_PRIVATE);
			params.addHeader("COOKIE",
					"SERVERID=" + sp1.getString("SERVERID", ""));
			SharedPreferences sp = getSharedPreferences("mellavo",
					Activity.MODE_PRIVATE);
			String sid = sp.getString("sid", "");
			long time = System.currentTimeMillis();
			params.addBodyParameter("sid", sid);
			params.addBodyParameter("mobile", txt_tele);
			params.addBodyParameter("bank", txt_bank);
			params.addBodyParameter("bank_card", txt_cardID);
			params.addBodyParameter("name", txt_name);
			params.addBodyParameter("timestamp", String.valueOf(time));
			// The signature covers bank#card#phone#name#sid#timestamp in that order plus the fixed
			// suffix. The server must join the fields in the same order for it to match.
			StringBuilder builder = new StringBuilder();
			builder.append(txt_bank).append("#").append(txt_cardID)
					.append("#").append(txt_tele).append("#").append(txt_name)
					.append("#").append(sid).append("#")
					.append(String.valueOf(time)).append("#SIGN_SALT_PLACEHOLDER");
			String str = builder.toString();
			String sign = MD5Util.MD5(str);
			params.addBodyParameter("sign", sign);
			utils.send(HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String result = responseInfo.result;
							Header[] headers = responseInfo.getAllHeaders();
							if (headers != null && headers.length > 0) {
								for (int i = 0; i < headers.length; i++) {
									if (headers[i].getValue().contains(
											"SERVERID")) {
										String serverid = headers[i].getValue()
												.substring(9);
										getSharedPreferences("servercookie",
												MODE_PRIVATE).edit()
												.putString("SERVERID", serverid)
												.commit();
									}
								}
							}
							try {
								JSONObject obj = new JSONObject(result);
								int code = obj.optInt("code");
								// Bank info saved: the withdrawal is applied for right away
								// through submit, which also locks the form afterwards.
								if (code == 0) {
									submit();
								} else {
									T.showShort(TiXian.this, obj.optString("message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							T.showShort(TiXian.this, "网络连接错误");
						}
					});
		}
	}

	/**
	 * Sends the same signed withdrawal application as commit. On success it shows the suggestion
	 * text and, one second later, has the handler reset the screen to a withdrawn state.
	 */
	private void submit() {
		String url = "http://m.insurer.example/api2/recommend/cash_apply";
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams();
		SharedPreferences sp1 = getSharedPreferences("servercookie",
				Activity.MODE_PRIVATE);
		params.addHeader("COOKIE", "SERVERID=" + sp1.getString("SERVERID", ""));
		SharedPreferences sp = getSharedPreferences("mellavo",
				Activity.MODE_PRIVATE);
		String sid = sp.getString("sid", "");
		long time = System.currentTimeMillis();
		params.addBodyParameter("sid", sid);
		params.addBodyParameter("timestamp", String.valueOf(time));
		StringBuilder builder = new StringBuilder();
		builder.append(sid).append("#").append(String.valueOf(time))
				.append("#SIGN_SALT_PLACEHOLDER");
		String str = builder.toString();
		String sign = MD5Util.MD5(str);
		params.addBodyParameter("sign", sign);
		utils.send(HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Header[] headers = responseInfo.getAllHeaders();
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						if (headers[i].getValue().contains("SERVERID")) {
							String serverid = headers[i].getValue().substring(
									9);
							getSharedPreferences("servercookie", MODE_PRIVATE)
									.edit().putString("SERVERID", serverid)
									.commit();
						}
					}
				}
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.optInt("code");
					// The delay is 1000 ms; the handler then hides the suggestion and locks the
					// form. Message 0 is the only one MyHandler acts on.
					if (code == 0) {
						sugg.setVisibility(View.VISIBLE);
						Message message = new Message();
						message.what = 0;
						handler.sendEmptyMessageDelayed(0, 1000);
					} else {
						T.showShort(TiXian.this, obj.optString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				T.showShort(TiXian.this, "网络连接错误");
			}
		});
	}

	/**
	 * 监听返回键
	 */
	@Override
	public void onBackPressed() {
		// Finishes with the slide-out animation instead of the default transition.
		this.finish();
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
	}

	/**
	 * Feeds the banks array into the picker list, one text row per bank, with the item id equal to
	 * its position.
	 */
	private class PopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return banks.length;
		}

		@Override
		public Object getItem(int position) {
			return banks[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Kept as a field and reassigned for each row, so it only points at the row currently
		 * being bound.
		 */
		private ViewHolder holder;

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// New rows are inflated and get a holder stored as their tag; recycled rows reuse the
			// holder found in the tag, which avoids another findViewById.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(TiXian.this).inflate(R.layout.pop_bank_item,null);
				holder.name = (TextView) view.findViewById(R.id.pop_bank_item_txt);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.name.setText(banks[position]);
			return view;
		}

		private class ViewHolder {
			private TextView name;
		}
	}



	/**
	 * Static, holding the activity through a WeakReference, so a pending delayed message does not
	 * keep a closed screen in memory.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<TiXian> mActivity;

		private MyHandler(TiXian activity) {
			mActivity = new WeakReference<TiXian>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The screen may have been collected during the delay; the message is then dropped.
			if (mActivity == null || mActivity.get() == null) {
				return;
			}
			TiXian activity = mActivity.get();
			// Puts the screen into its after-withdrawal state. The amount reads "0", the button is
			// greyed and unclickable, and the bank form is locked as it is when saved info exists.
			if (msg.what == 0) {
				activity.sugg.setVisibility(View.GONE);
				activity.btn_tixian.setClickable(false);
				activity.btn_tixian.setBackgroundResource(R.drawable.grey_btn);
				activity.count.setText("0");
				activity.name.setEnabled(false);
				activity.tele.setEnabled(false);
				activity.cardID.setEnabled(false);
				activity.kaihuhang.setClickable(false);
				activity.kaihuhang.setEnabled(false);
				activity.img.setVisibility(View.GONE);
			}
		}
	}
}
